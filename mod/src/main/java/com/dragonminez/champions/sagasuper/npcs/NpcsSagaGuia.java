package com.dragonminez.champions.sagasuper.npcs;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosSavedData;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;
import com.dragonminez.champions.planetabills.PlanetaBillsConfig;
import com.dragonminez.champions.planetabills.PlanetaBillsManifesto;
import com.dragonminez.champions.planetabills.PlanetaBillsRegras;
import com.dragonminez.champions.planetabills.PlanetaBillsServico;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// Destino da bussola para as missoes da saga Super: aponta o proximo NPC instalado,
// o NPC do Planeta Bills ou o planeta de Champions onde ele esta.
public final class NpcsSagaGuia {

    private NpcsSagaGuia() {}

    // Destino que o rastreador aponta: dimensao + bloco + nome PRONTO (chave de traducao).
    public record Alvo(String dimensao, int x, int y, int z, String rotulo) {}

    // Ponto candidato para a seta (sem nome - quem montar leva ao cliente).
    public record Ponto(String dimensao, double x, double y, double z, String chave) {}

    // Nome de um destino de placement, pronto para mandar ao CLIENTE resolver pelo lang:
    // chave simples -> entity.dragonminez.questnpc.<chave>; chave com
    // entidade explicita ("entity:minecraft:villager") -> entity.minecraft.villager.
    public static String rotulo(String chave) {
        // Examples: "entity:minecraft:villager" -> "entity.minecraft.villager", and "entity:foo"
        // (no namespace) -> "foo". A key that normalizes to null gives "".
        String ch = NpcsSagaTabela.normalizar(chave);
        if (ch == null) return "";
        if (ch.startsWith("entity:")) {
            String resto = ch.substring("entity:".length());
            int ns = resto.indexOf(':');
            return ns < 0 ? resto : "entity." + resto.substring(0, ns) + "." + resto.substring(ns + 1);
        }
        return "entity.dragonminez.questnpc." + ch;
    }

    // Candidatos para a bussola: transforma os alvos pendentes da tabela em pontos
    // ja instalados. Sem paralelo, so o primeiro pendente conta.
    public static List<Ponto> candidatos(NpcsSagaConfig cfg, List<NpcsSagaTabela.Alvo> alvos,
            boolean[] prontos, boolean paralelo, BiPredicate<String, String> mesmoMundo) {
        List<Ponto> pontos = new ArrayList<>();
        // Front disabled, guide off or missing input gives an empty list, never null.
        if (cfg == null || !cfg.ativo || !cfg.guiar || alvos == null || prontos == null) return pontos;
        // Bounded by both sizes, so a shorter prontos simply cuts the scan.
        for (int i = 0; i < alvos.size() && i < prontos.length; i++) {
            if (prontos[i]) continue;
            NpcsSagaTabela.Alvo alvo = alvos.get(i);
            NpcsSagaPlacements.Instalado achado = alvo == null ? null
                    : NpcsSagaPlacements.ondeInstalado(cfg, alvo.dimensao(), alvo.chave(), mesmoMundo);
            // If nothing is found in the target's own dimension, any dimension is searched (null
            // skips the filter).
            if (achado == null && alvo != null && alvo.dimensao() != null) {
                achado = NpcsSagaPlacements.ondeInstalado(cfg, null, alvo.chave(), mesmoMundo);
            }
            // alvo is not null here, because achado is only set when alvo exists.
            if (achado != null) pontos.add(new Ponto(achado.lugar().dimensao,
                    achado.npc().x, achado.npc().y, achado.npc().z, alvo.chave()));
            // Without parallel objectives, the first pending one decides even if it has no
            // installed NPC. Later objectives are never pointed to.
            if (!paralelo) break;
        }
        return pontos;
    }

    // Mais perto do jogador (mesmo mundo bem na frente). A altura entra de leve so para
    // separar "no mesmo nivel" de "la em cima": e uma seta 2D.
    public static Ponto maisPerto(List<Ponto> pontos, String dimensao, double x, double y, double z) {
        Ponto melhor = null;
        double menor = Double.MAX_VALUE;
        for (Ponto ponto : pontos) {
            // Another dimension adds 1e12, so any point in the player's dimension wins. Height
            // counts half: a point 30 blocks away and 10 up scores 30 + 5 = 35.
            double dist = (ponto.dimensao() != null && ponto.dimensao().equals(dimensao) ? 0 : 1e12)
                    + Math.hypot(ponto.x() - x, ponto.z() - z) + Math.abs(ponto.y() - y) * 0.5;
            // Ties keep the earlier point. An empty list returns null.
            if (melhor == null || dist < menor) {
                melhor = ponto;
                menor = dist;
            }
        }
        return melhor;
    }

    // Destino do jogador AGORA para esta missao: 1o objetivo ainda pendente; paralelo =
    // mais perto entre os pendentes.
    // nulo = nao ha NPC instalado/ativo para nenhum objetivo: a bussola fica muda.
    public static Alvo alvo(ServerPlayer jogador, PlayerQuestData dados, String missaoId, Quest missao) {
        try {
            if (jogador == null || dados == null || missao == null || !NpcsSagaTabela.missaoDaSaga(missaoId)
                    || !dados.isQuestAccepted(missaoId)) return null;
            NpcsSagaConfig cfg = NpcsSagaConfig.get();
            if (!cfg.ativo || !cfg.guiar) return null;
            int n = missao.getObjectives().size();
            List<NpcsSagaTabela.Alvo> alvos = new ArrayList<>(n);
            boolean[] prontos = new boolean[n];
            for (int i = 0; i < n; i++) {
                // An objective counts as done once its progress reaches the required amount.
                prontos[i] = dados.getObjectiveProgress(missaoId, i)
                        >= missao.getObjectiveRequired(dados, missaoId, i);
                alvos.add(NpcsSagaServico.alvo(missaoId, missao, i, missao.getObjectives().get(i)));
            }
            // Missoes servidas pelo Planeta Bills apontam primeiro para o NPC de la.
            Alvo bills = planeta(jogador, missaoId, missao, alvos, prontos, missao.isParallelObjectives());
            if (bills != null) return bills;
            // Dimension id of the player's level as a string, compared with the placement
            // dimensions.
            String viva = jogador.m_9236_().m_46472_().m_135782_().toString();
            Ponto ponto = maisPerto(candidatos(cfg, alvos, prontos,
                    missao.isParallelObjectives(), NpcsSagaServico::mesmaDim),
                    viva, jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_());
            if (ponto == null) return null;
            // Ponto dentro de uma celula de planeta de Champions: aponta o planeta no espaco.
            Alvo doPlaneta = celulaDoPlaneta(jogador, ponto);
            if (doPlaneta != null) return doPlaneta;
            // Floor to block coordinates: x = -3.5 becomes -4, not -3.
            return new Alvo(ponto.dimensao(),
                    (int) Math.floor(ponto.x()), (int) Math.floor(ponto.y()), (int) Math.floor(ponto.z()),
                    rotulo(ponto.chave()));
        } catch (Throwable ignorado) {
            // a bussola nunca derruba quem a chamou
            return null;
        }
    }

    // Se o ponto estiver dentro da celula de um planeta de Champions (raio + margem),
    // o alvo vira a posicao desse planeta na dimensao do espaco.
    static Alvo celulaDoPlaneta(ServerPlayer jogador, Ponto ponto) {
        try {
            ChampionsCosmosConfig.Values cfg = ChampionsCosmosConfig.get();
            // Only points in the Champions surface dimension can belong to a planet cell.
            if (ponto.dimensao() == null || !ponto.dimensao().equals(cfg.surfaceDimension)) return null;
            String corpo = corpoDaCelula(jogador.f_8924_, ponto.x(), ponto.z());
            if (corpo == null) return null;
            // ja estou na superficie deste planeta: nada a viajar, segue o ponto
            if (jogador.m_9236_().m_46472_().m_135782_().toString().equals(cfg.surfaceDimension)
                    && corpo.equals(ChampionsCosmosService.currentBody(jogador))) return null;
            CosmosBodyDefinition definicao = ChampionsCosmosService.definition(corpo);
            if (definicao == null) return null;
            // A blank or missing translation key falls back to the generated planet name.
            String rotulo = definicao.translationKey() != null && !definicao.translationKey().isBlank()
                    ? definicao.translationKey() : CosmosPlanetNames.of(definicao);
            return new Alvo(cfg.spaceDimension,
                    (int) Math.floor(definicao.x()), (int) Math.floor(definicao.y()),
                    (int) Math.floor(definicao.z()), rotulo);
        } catch (Throwable ignorado) {
            return null;
        }
    }

    // Corpo cuja celula (raio + 64 de margem) contem (x,z); o mais perto vence. Chaves
    // com '@' nunca contam. null = posicao fora de qualquer planeta de Champions.
    static String corpoDaCelula(MinecraftServer server, double x, double z) {
        if (server == null) return null;
        ChampionsCosmosSavedData dados = ChampionsCosmosSavedData.get(server.m_129783_());
        String melhor = null;
        double prox = Double.MAX_VALUE;
        for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> e : dados.cellSnapshot().entrySet()) {
            // Entries with a null key or value are skipped as well.
            if (e.getKey() == null || e.getKey().indexOf('@') >= 0 || e.getValue() == null) continue;
            // Squared distances avoid a square root. With radius 200 the cell reaches 264: dx=200,
            // dz=150 gives 62500 <= 69696, so the point is inside.
            double raio = e.getValue().radius() + 64;
            double dx = x - e.getValue().x();
            double dz = z - e.getValue().z();
            double d2 = dx * dx + dz * dz;
            // Where cells overlap, the nearest centre wins.
            if (d2 <= raio * raio && d2 < prox) {
                prox = d2;
                melhor = e.getKey();
            }
        }
        return melhor;
    }

    // Missoes servidas pelo Planeta Bills: aponta o NPC do manifesto do planeta para o
    // objetivo pendente, se o jogador tem acesso. A escolha usa somente a ordem da tabela.
    static Alvo planeta(ServerPlayer jogador, String missaoId, Quest missao,
            List<NpcsSagaTabela.Alvo> alvos, boolean[] prontos, boolean paralelo) {
        try {
            // Any failure or missing prerequisite returns null, and alvo() then tries installed
            // placements.
            if (!PlanetaBillsServico.viagemPossivel()) return null;
            PlanetaBillsManifesto manifesto = PlanetaBillsServico.manifesto();
            PlanetaBillsRegras regras = PlanetaBillsConfig.get();
            if (manifesto == null || !regras.servidoPeloPlaneta(missaoId)) return null;
            // Missao ja aberta e sem NPC faltando no espaco: nada a apontar no planeta.
            if (regras.abrePara(missaoId) && !PlanetaBillsNpcs.faltaNoEspaco(missaoId, missao)) {
                return null;
            }
            if (PlanetaBillsServico.acessoDe(jogador) != PlanetaBillsRegras.Acesso.OK) {
                return null;
            }
            for (int i = 0; i < alvos.size() && i < prontos.length; i++) {
                if (prontos[i]) continue;
                NpcsSagaTabela.Alvo alvo = alvos.get(i);
                // Only objectives placed in ESPACO are looked up in the planet manifest.
                PlanetaBillsManifesto.Npc npc = alvo != null && alvo.lugar() == NpcsSagaTabela.Lugar.ESPACO
                        ? PlanetaBillsNpcs.npc(manifesto, alvo.chave()) : null;
                if (npc != null) {
                    // Fixed dimension id for the planet, whatever the registry holds.
                    return new Alvo("dragonminez:planeta_bills",
                            (int) Math.floor(npc.x()), (int) Math.floor(npc.y()), (int) Math.floor(npc.z()),
                            rotulo(alvo.chave()));
                }
                // Without parallel objectives, the first pending objective decides. If its NPC is
                // not on the planet, there is no planet target.
                if (!paralelo) return null;
            }
            return null;
        } catch (Throwable ignorado) {
            return null;
        }
    }
}
