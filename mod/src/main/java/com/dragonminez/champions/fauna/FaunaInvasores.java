package com.dragonminez.champions.fauna;

import com.dragonminez.champions.cosmos.ChampionsCosmosSavedData;
import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.cosmos.CosmosPlanetFactions;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;

/**
 * Fauna HOSTIL usada como invasora. A espécie é escolhida pela PALETA de fauna do planeta, então
 * cada planeta manda invasores do próprio bioma.
 */
public final class FaunaInvasores {
    private FaunaInvasores() {
    }

    /**
     * Os mesmos fatores base da fauna comum.
     */
    public static double fatorVida(FaunaEntity e) {
        return FaunaEntity.fatorVida(e.especie());
    }

    public static double fatorDano(FaunaEntity e) {
        return FaunaEntity.fatorDano(e.especie());
    }

    /**
     * Entidade conforme o SUFIXO do sistema: {@code "@fauna"} (uma criatura do bioma, não pacífica),
     * {@code "@boss"} (o CHEFE nativo da paleta) ou {@code "@faction"} (um soldado DA FACÇÃO nativa
     * do planeta — sorteado entre as facções de fato daquele planeta, com a espécie do catálogo
     * DELA, o uniforme {@link FaunaFaccoes#uniforme} e já inscrito na facção). Sem facção, cai na
     * fauna. Null se não há servidor, corpo ou célula registrada para o corpo.
     */
    public static FaunaEntity criar(ServerLevel nivel, String token, String corpo, RandomSource random) {
        // Returns null without a server or a body name, so every caller has to handle null. The
        // token must not be null, because the string switch below throws on null.
        if (nivel.m_7654_() == null || corpo == null) {
            return null;
        }
        ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(nivel.m_7654_().m_129783_()).cell(corpo);
        if (cell == null) {
            return null;
        }
        // Only cells with terrainVersion 7 or higher get a climate. Older cells fall back to the
        // "ROCKY" palette and the "@faction" branch goes straight to fauna.
        CosmosPlanetClimate clima = cell.terrainVersion() >= 7
                ? CosmosPlanetClimate.parse(cell.profile(), cell.seed()) : null;
        String paleta = clima != null ? clima.faunaPalette : "ROCKY";
        boolean gasoso = "GAS_GIANT".equals(paleta);
        switch (token) {
            case "@boss" -> {
                // O chefe NATIVO da paleta — GIGANTE_DE_PEDRA só quando a paleta não tem chefe.
                FaunaEspecie chefe = FaunaSpawner.FaunaTabela.chefeDoMarco(paleta, false, cell.seed());
                // A palette without a boss of its own falls back to GIGANTE_DE_PEDRA, so "@boss"
                // always names a species.
                if (chefe == null) {
                    chefe = FaunaEspecie.GIGANTE_DE_PEDRA;
                }
                return nascer(nivel, chefe, paleta, cell.seed(), random);
            }
            case "@faction" -> {
                // Um NATIVO REAL do planeta: facção sorteada entre as DE FATO dele, espécie do
                // catálogo dela, uniforme e bandeira da facção. Sem clima/facção → cai na fauna.
                if (clima != null) {
                    List<CosmosPlanetFactions.Faccao> faccoes =
                            CosmosPlanetFactions.of(cell.seed(), clima, cell.radius(), cell.terrainVersion());
                    if (!faccoes.isEmpty()) {
                        // One faction is drawn from this planet's list. The list is built from
                        // seed, climate, radius and terrain version, so a given cell always offers
                        // the same factions.
                        CosmosPlanetFactions.Faccao f = faccoes.get(random.m_188503_(faccoes.size()));
                        FaunaEspecie especie = FaunaFaccoes.especie(f.estilo());
                        FaunaEntity membro = FaunaRegistro.tipo(especie).m_20615_(nivel);
                        if (membro == null) {
                            return null;
                        }
                        membro.aplicarVariacao(FaunaFaccoes.uniforme(especie, f, paleta, random));
                        membro.m_6518_(nivel, nivel.m_6436_(membro.m_20183_()), MobSpawnType.EVENT, null, null);
                        // The faction key joins body, cell coordinates and faction index, for
                        // example "X@3,-5#1". The same index on another cell is therefore a
                        // different faction.
                        membro.entrarNaFaccao(corpo + "@" + cell.x() + "," + cell.z() + "#" + f.indice(),
                                null, FaunaFaccoes.rotulo(especie, f));
                        return membro;
                    }
                }
                // O planeta não tem facção → cai na fauna nativa (invasão de bicho mesmo).
                return criar(nivel, "@fauna", corpo, random);
            }
            default -> {
            }
        }
        // Tenta a tabela pra ser fiel ao bicho do bioma (mas SÓ não pacíficos e no solo).
        // Sem acerto, o primeiro caçador agressivo serve.
        for (int tentativa = 0; tentativa < 12; tentativa++) {
            FaunaEspecie e = FaunaSpawner.FaunaTabela.sortear(paleta, gasoso, true, random);
            if (e != null && e.temperamento != FaunaEspecie.Temperamento.PACIFICO && !e.voa) {
                return nascer(nivel, e, paleta, cell.seed(), random);
            }
        }
        // Reached only when all 12 draws fail.
        return nascer(nivel, qualquerCacador(), paleta, cell.seed(), random);
    }

    /**
     * Returns the first aggressive, non-boss, non-flying species in enum order. If none exists, it
     * returns the first constant whatever its traits.
     */
    private static FaunaEspecie qualquerCacador() {
        for (FaunaEspecie e : FaunaEspecie.values()) {
            if (!e.chefe && !e.voa && e.temperamento == FaunaEspecie.Temperamento.AGRESSIVO) {
                return e;
            }
        }
        return FaunaEspecie.values()[0];
    }

    /**
     * Returns null when the type creates no entity. The variation is drawn from palette and seed,
     * and it is applied before the spawn-time call, as in the faction branch.
     */
    private static FaunaEntity nascer(ServerLevel nivel, FaunaEspecie e, String paleta, long semente, RandomSource random) {
        FaunaEntity bicho = FaunaRegistro.tipo(e).m_20615_(nivel);
        if (bicho == null) {
            return null;
        }
        bicho.aplicarVariacao(FaunaVariacao.sortear(e, paleta, semente, random));
        bicho.m_6518_(nivel, nivel.m_6436_(bicho.m_20183_()), MobSpawnType.EVENT, null, null);
        return bicho;
    }
}
