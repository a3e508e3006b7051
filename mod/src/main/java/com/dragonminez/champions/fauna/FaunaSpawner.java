package com.dragonminez.champions.fauna;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosSavedData;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.cosmos.CosmosPlanetFactions;
import com.dragonminez.champions.cosmos.CosmosPlanetTerrain;
import com.dragonminez.champions.cosmos.CosmosSurfaceMode;
import com.dragonminez.champions.cosmos.CosmosVariedPlan;
import com.dragonminez.champions.cosmos.CosmosVariedTerrain;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetPowerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Povoa periodicamente, ao redor de cada jogador na superfície de um planeta explorado, grupos de fauna
 * compatíveis com a paleta local. Também cria chefes nos marcos (covil/ninho) do planeta e membros das
 * facções nos acampamentos, e bloqueia mobs vanilla naturais na dimensão de superfície.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaSpawner {
    // Auto-limpa ao parar o servidor (próxima sessão não herda timers antigos).
    private static final Map<String, Long> PROXIMO_CHEFE = new ConcurrentHashMap<>();
    private static final Map<String, Long> PROXIMO_CAMPO = new ConcurrentHashMap<>();

    private FaunaSpawner() {}

    /** Contexto de um planeta onde o jogador está: dados do corpo + sinal derivado + paleta da fauna. */
    record Planeta(String chave, String corpo, int cx, int cz, int period, int radius,
                   long semente, String paleta, CosmosPlanetClimate clima, int versao) {
        boolean gasoso() { return "GAS_GIANT".equals(paleta); }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent ev) {
        // Acts only at the end of a tick and only on the server side, so each server level is
        // handled once per tick.
        if (ev.phase != TickEvent.Phase.END || !(ev.level instanceof ServerLevel nivel)) return;
        FaunaConfig.Values cfg = FaunaConfig.get();
        // Runs only on ticks that are a multiple of spawnIntervalTicks, which must be positive for
        // the modulo to work.
        if (!cfg.enabled || nivel.m_46467_() % cfg.spawnIntervalTicks != 0L) return;
        for (ServerPlayer jogador : nivel.m_6907_()) {
            if (jogador.m_5833_()) continue;
            Planeta planeta = planetaDe(jogador, nivel);
            if (planeta == null) continue; // não está num planeta explorado → sem fauna
            // Landmark bosses and faction camps exist only on climate planets (terrain version 7
            // or later). They run before the per-player cap, so a full cap never blocks them.
            if (cfg.bossesEnabled && planeta.clima() != null) chefesDosMarcos(nivel, jogador, planeta, cfg);
            if (planeta.clima() != null) faccoes(nivel, jogador, planeta);
            // The cap counts every FaunaEntity in range, including bosses and faction members, so
            // those also use up room for loose groups.
            if (nivel.m_45976_(FaunaEntity.class,
                    jogador.m_20191_().m_82400_(cfg.countRadius)).size() >= cfg.maxPerPlayer) continue;
            grupo(nivel, jogador, planeta, cfg);
        }
    }

    /**
     * Planeta sob o jogador ou {@code null}: fora de um corpo, corpo não pousável ou de dimensão canônica,
     * outra dimensão, ou superfície nunca explorada / não periódica.
     */
    static Planeta planetaDe(ServerPlayer jogador, ServerLevel nivel) {
        String id = ChampionsCosmosService.currentBody(jogador);
        if (id == null || id.isBlank()) return null;
        CosmosBodyDefinition corpo = ChampionsCosmosService.definition(id);
        if (corpo == null || !corpo.landable() || corpo.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
                || !corpo.dimension().equals(nivel.m_46472_().m_135782_().toString())) {
            return null; // não pousável / dimensão canônica / fora da dimensão-planeta atual
        }
        ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosService.surfaceCell(jogador, id);
        if (cell == null || !cell.periodic()) return null; // nunca explorado / legado não-periódico
        int period = CosmosPlanetTerrain.period(cell.radius());
        // From terrain version 7 on, the palette comes from the stored climate. Older cells fall
        // back to the body profile or the visual profile and get no climate.
        if (cell.terrainVersion() >= 7) {
            CosmosPlanetClimate clima = CosmosPlanetClimate.parse(cell.profile(), cell.seed());
            // The key joins the body id and the cell coordinates. Boss and camp cooldowns are
            // keyed from it, so each explored cell has its own timers.
            return new Planeta(id + "@" + cell.x() + "," + cell.z(), id, cell.x(), cell.z(), period,
                    cell.radius(), cell.seed(), clima.faunaPalette, clima, cell.terrainVersion());
        }
        PlanetVisualDefinition visual = ChampionsCosmosService.visualDefinition(id, jogador);
        String paleta = FaunaVariacao.paletaDoPlaneta(
                corpo.surfaceProfile(), visual == null ? null : visual.visualProfile());
        return new Planeta(id + "@" + cell.x() + "," + cell.z(), id, cell.x(), cell.z(), period,
                cell.radius(), cell.seed(), paleta, null, cell.terrainVersion());
    }

    static String paletaLocal(Planeta p, int x, int z) {
        // Without a climate the whole planet has a single palette.
        if (p.clima() == null) return p.paleta();
        CosmosVariedTerrain.Bioma b = CosmosVariedTerrain.sample(p.semente(), p.clima(),
                x - p.cx(), z - p.cz(), p.radius(), p.versao()).bioma();
        String s = switch (b) {
            case PICOS_NEVADOS, PICOS_FRAGMENTADOS -> "ICE";
            case LAGO, OASIS, LAGO_ESPELHADO, RIO, MANGUEZAL, SALGUEIRAL -> "OCEAN";
            // Dry biomes turn a ROCKY planet into DESERT fauna. Other palettes keep their own.
            case SAVANA, ERMO, CANION_ESTRATIFICADO ->
                    "ROCKY".equals(p.paleta()) ? "DESERT" : p.paleta();
            default -> p.paleta();
        };
        return s;
    }

    // ---------- grupos ----------

    private static void grupo(ServerLevel nivel, ServerPlayer jogador, Planeta p, FaunaConfig.Values cfg) {
        double ang = nivel.f_46441_.m_188500_() * Math.PI * 2;
        double dist = 18 + nivel.f_46441_.m_188500_() * 14;
        int x = (int) Math.floor(jogador.m_20185_() + Math.cos(ang) * dist);
        int z = (int) Math.floor(jogador.m_20189_() + Math.sin(ang) * dist);
        if (!dentroDoPlaneta(p, x, z)) return;           // não joga bicho no vazio/esquina do planeta
        if (!nivel.m_7232_(x >> 4, z >> 4)) return;      // só spawna em chunk carregado

        String paleta = paletaLocal(p, x, z);
        // Loose bosses can be drawn only on planets without a climate while bosses are enabled.
        // Climate planets get bosses only at their landmarks.
        boolean semChefeSolto = p.clima() != null || !cfg.bossesEnabled;
        FaunaEspecie e = FaunaTabela.sortear(paleta, p.gasoso(), semChefeSolto, nivel.f_46441_);
        if (e == null) return;
        if (e.chefe && !nivel.m_6443_(FaunaEntity.class, jogador.m_20191_().m_82400_(cfg.bossUniqueRadius),
                b -> b.especie() == e).isEmpty()) return; // não duplica chefe já vivo por perto

        int chao = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A ground height at or just above the minimum build height means the column is empty.
        if (chao <= nivel.m_141937_() + 1) return;       // sem chão no ponto (nasceria no void)
        // Checks the fluid in the top block of the column, not the air above it.
        boolean liquido = !nivel.m_6425_(new BlockPos(x, chao - 1, z)).m_76178_();
        if (liquido && !e.voa) return; // não dropa bicho terrestre na água
        int[] tamanho = FaunaTabela.grupo(e);
        // Draws a size between min and max inclusive. For example {2, 5} gives 2 + a value from 0
        // to 3, so 2 to 5 animals.
        int n = tamanho[0] + nivel.f_46441_.m_188503_(tamanho[1] - tamanho[0] + 1);
        for (int i = 0; i < n; i++) {
            int dx = nivel.f_46441_.m_188503_(5) - 2;
            int dz = nivel.f_46441_.m_188503_(5) - 2;
            // Flyers hover 6 to 15 blocks above the group centre's ground. Walkers use the height
            // of their own column.
            int y = e.voa ? chao + 6 + nivel.f_46441_.m_188503_(10)
                    : nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
            nascer(nivel, e, x + dx + 0.5, y, z + dz + 0.5, paleta, p);
        }
    }

    /**
     * Chefe nos marcos (covil e ninho), respeitando o cooldown de cada marco. Só nasce em chunk carregado
     * e a até 56 blocos do jogador.
     */
    private static void chefesDosMarcos(ServerLevel nivel, ServerPlayer jogador, Planeta p, FaunaConfig.Values cfg) {
        CosmosVariedPlan.Marco[] marcos = {
                CosmosVariedPlan.covil(p.semente(), p.clima(), p.radius(), p.versao()),
                CosmosVariedPlan.ninho(p.semente(), p.clima(), p.radius(), p.versao())
        };
        for (CosmosVariedPlan.Marco m : marcos) {
            if (m == null) continue;
            FaunaEspecie chefe = FaunaTabela.chefeDoMarco(p.paleta(), m.voador(), p.semente());
            if (chefe == null) continue;
            double wx = p.cx() + m.x() + 0.5, wz = p.cz() + m.z() + 0.5;
            // Offsets are wrapped by the period, so the distance test takes the shortest way
            // across the planet's seam.
            double dx = CosmosPlanetTerrain.wrap(jogador.m_20185_() - wx, p.period());
            double dz = CosmosPlanetTerrain.wrap(jogador.m_20189_() - wz, p.period());
            if (dx * dx + dz * dz > 56.0 * 56.0) continue;          // longe demais do jogador
            wx = jogador.m_20185_() - dx;                            // cópia do marco mais próxima do
            wz = jogador.m_20189_() - dz;                            // jogador na superfície periódica
            BlockPos pos = BlockPos.m_274561_(wx, nivel.m_141937_() + m.y(), wz);
            if (!nivel.m_46805_(pos)) continue;                      // só em chunk carregado
            String chave = p.chave() + (m.voador() ? "#ninho" : "#covil");
            long agora = nivel.m_46467_();
            // A landmark that was never used reads 0, so its first boss is never held back by a
            // cooldown.
            if (agora < PROXIMO_CHEFE.getOrDefault(chave, 0L)) continue;     // cooldown do ponto
            if (!nivel.m_6443_(FaunaEntity.class, new AABB(pos).m_82400_(48),
                    b -> b.especie() == chefe).isEmpty()) continue;          // este chefe já vivo no ponto
            // The cooldown starts only when the boss actually entered the world. A failed spawn
            // retries on the next interval.
            if (nascer(nivel, chefe, wx, pos.m_123342_(), wz, p.paleta(), p)) {
                // Minutes become ticks at 1200 per minute, so 10 minutes is 12000 ticks. The cast
                // to long comes before the multiply.
                PROXIMO_CHEFE.put(chave, agora + (long) cfg.bossRespawnMinutes * 1200L);
            }
        }
    }

    /**
     * Acampamentos das facções do planeta: repõe membros enquanto houver menos de 6 por acampamento, com
     * cooldown por ponto. Depois da primeira vez, só nasce onde não há jogador por perto.
     */
    private static void faccoes(ServerLevel nivel, ServerPlayer jogador, Planeta p) {
        for (CosmosPlanetFactions.Faccao f : CosmosPlanetFactions.of(p.semente(), p.clima(), p.radius(), p.versao())) {
            FaunaEspecie especie = FaunaFaccoes.especie(f.estilo());
            // The key is per faction, not per camp. It is both the membership tag given to spawned
            // members and the filter used to count them.
            String chave = p.chave() + "#" + f.indice();
            for (CosmosPlanetFactions.Acampamento a : f.acampamentos()) {
                double dx = CosmosPlanetTerrain.wrap(jogador.m_20185_() - (p.cx() + a.x() + 0.5), p.period());
                double dz = CosmosPlanetTerrain.wrap(jogador.m_20189_() - (p.cz() + a.z() + 0.5), p.period());
                if (dx * dx + dz * dz > 72.0 * 72.0) continue;
                double cx = jogador.m_20185_() - dx, cz = jogador.m_20189_() - dz;
                BlockPos centro = BlockPos.m_274561_(cx, nivel.m_141937_() + a.chao() + 1, cz);
                if (!nivel.m_46805_(centro)) continue;
                String campoChave = chave + "@" + a.x() + "," + a.z();
                long agora = nivel.m_46467_();
                if (agora < PROXIMO_CAMPO.getOrDefault(campoChave, 0L)) continue;
                // Counts members of this faction within 40 blocks of the camp centre, which can
                // include members from a nearby camp of the same faction.
                List<?> vivos = nivel.m_6443_(FaunaEntity.class, new AABB(centro).m_82400_(40.0),
                        b -> chave.equals(b.faccao()));
                if (vivos.size() >= 6) continue;
                FaunaConfig.Values cfg = FaunaConfig.get();
                // Must be read before the put below, which would make it false.
                boolean primeiraVez = !PROXIMO_CAMPO.containsKey(campoChave);
                // The cooldown is set before any member spawns, so it applies even if every
                // attempt below is skipped.
                PROXIMO_CAMPO.put(campoChave, agora + (long) cfg.campRespawnMinutes * 1200L);
                for (int i = 0; i < 2 + nivel.f_46441_.m_188503_(2); i++) {
                    // Picks a spot within 7 blocks of the camp centre on each axis.
                    int x = (int) Math.floor(cx) + nivel.f_46441_.m_188503_(15) - 7;
                    int z = (int) Math.floor(cz) + nivel.f_46441_.m_188503_(15) - 7;
                    if (!nivel.m_7232_(x >> 4, z >> 4)) continue;
                    // Player distance matters only for refills. The first wave may appear in sight
                    // of the player.
                    if (!primeiraVez && nivel.m_45924_(x + 0.5, centro.m_123342_(), z + 0.5,
                            cfg.campSpawnMinPlayerDistance, false) != null) continue;
                    int y = nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    FaunaEntity e = FaunaRegistro.tipo(especie).m_20615_(nivel);
                    if (e == null) continue;
                    e.m_7678_(x + 0.5, y, z + 0.5, nivel.f_46441_.m_188501_() * 360F, 0F);
                    e.aplicarVariacao(FaunaFaccoes.uniforme(especie, f, p.paleta(), nivel.f_46441_));
                    e.m_6518_(nivel, nivel.m_6436_(e.m_20183_()), MobSpawnType.EVENT, null, null);
                    e.entrarNaFaccao(chave, centro, FaunaFaccoes.rotulo(especie, f));
                    poder(e, especie, p, nivel.f_46441_);
                    nivel.m_7967_(e);
                }
            }
        }
    }

    /** Cria um bicho; retorna se entrou no mundo. */
    private static boolean nascer(ServerLevel nivel, FaunaEspecie e, double x, double y, double z, String paleta, Planeta planeta) {
        FaunaEntity bicho = FaunaRegistro.tipo(e).m_20615_(nivel);
        if (bicho == null) return false;
        bicho.m_7678_(x, y, z, nivel.f_46441_.m_188501_() * 360F, 0F);
        bicho.aplicarVariacao(FaunaVariacao.sortear(e, paleta, planeta.semente(), nivel.f_46441_));
        // EVENT spawns are never cancelled by semBichosVanilla, which only acts on NATURAL and
        // CHUNK_GENERATION.
        bicho.m_6518_(nivel, nivel.m_6436_(BlockPos.m_274561_(x, y, z)), MobSpawnType.EVENT, null, null);
        poder(bicho, e, planeta, nivel.f_46441_);
        return nivel.m_7967_(bicho);
    }

    /** Escala vida/dano pelo nível do planeta, com rank de chefe, elite ou normal. */
    static void poder(FaunaEntity bicho, FaunaEspecie e, Planeta planeta, RandomSource random) {
        PlanetPowerConfig cfg = PlanetPower.config();
        // Creatures keep their base stats when scaling is off or the planet has no body id.
        if (!cfg.enabled || !cfg.scaleFauna || planeta.corpo() == null) return;
        int nivel = PlanetPower.level(planeta.corpo());
        // Bosses are always ranked "boss". Others become "elite" with probability eliteChance.
        String rank = e.chefe ? "boss"
                : random.m_188500_() < cfg.eliteChance ? "elite"
                : "normal";
        PlanetPower.Stats stats = PlanetPower.creature(
                nivel, FaunaEntity.fatorVida(e), FaunaEntity.fatorDano(e), rank);
        PlanetPower.tag(bicho, planeta.corpo(), nivel, stats, "fauna", rank);
        bicho.nivelPlaneta(nivel, rank);
    }

    @SubscribeEvent
    public static void parar(ServerStoppedEvent ev) { PROXIMO_CHEFE.clear(); PROXIMO_CAMPO.clear(); }

    /** Dentro do período do planeta, com margem de 4 blocos da borda. */
    private static boolean dentroDoPlaneta(Planeta p, int x, int z) {
        // Keeps a 4-block margin inside half a period. For example, a period of 512 allows up to
        // 252 blocks from the centre on each axis.
        int half = p.period() / 2 - 4;
        return Math.abs(x - p.cx()) <= half && Math.abs(z - p.cz()) <= half;
    }

    /**
     * Na dimensão de superfície dos planetas, cancela spawns naturais e de geração de chunk de entidades
     * que não são do mod. Spawner, ovo e comando não são afetados.
     */
    @SubscribeEvent
    public static void semBichosVanilla(MobSpawnEvent.FinalizeSpawn ev) {
        MobSpawnType tipo = ev.getSpawnType();
        // Spawners, eggs, commands and EVENT spawns pass through untouched.
        if (tipo != MobSpawnType.NATURAL && tipo != MobSpawnType.CHUNK_GENERATION) return;
        if (!FaunaConfig.get().blockVanillaMobsOnPlanets) return;
        if (!(ev.getLevel() instanceof ServerLevel nivel)) return;
        // Applies only in the configured surface dimension, compared by its full id string.
        if (!nivel.m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().surfaceDimension)) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(ev.getEntity().m_6095_());
        if (id != null && "dragonminez".equals(id.m_135827_())) return; // entidades do mod nunca são bloqueadas
        ev.setSpawnCancelled(true);
    }

    // ---------- tabela solta ----------

    /** Catálogo de quem nasce onde. */
    static final class FaunaTabela {
        // Chefes por marco: terrestres no covil, voadores no ninho.
        private static final List<FaunaEspecie> CHEFES_TERRESTRES = List.of(
                FaunaEspecie.COLOSSO, FaunaEspecie.GIGANTE_DE_PEDRA, FaunaEspecie.GOSMA_RAINHA);
        private static final List<FaunaEspecie> CHEFES_VOADORES =
                List.of(FaunaEspecie.AVE_TEMPESTADE, FaunaEspecie.BALEIA_CELESTE);

        private FaunaTabela() {}

        /** A espécie nasce na paleta? Gasoso só recebe voadores flutuantes ou alados. */
        static boolean nasceEm(FaunaEspecie e, String paleta, boolean gasoso) {
            if (gasoso) return e.voa && (e.arquetipo == FaunaEspecie.Arquetipo.FLUTUANTE
                    || e.arquetipo == FaunaEspecie.Arquetipo.ALADO);
            for (String p : e.perfis) if (p.equals(paleta)) return true;
            return false;
        }

        static int peso(FaunaEspecie e) {
            if (e.chefe) return 1;
            return switch (e.temperamento) {
                case PACIFICO -> 10;
                case NEUTRO -> 6;
                default -> 4;
            };
        }

        /** Tamanho de grupo (mín, máx): manada de pacíficos, poucos predadores. */
        static int[] grupo(FaunaEspecie e) {
            if (e.chefe) return new int[]{1, 1};
            return switch (e.temperamento) {
                case PACIFICO -> new int[]{2, 5};
                case NEUTRO -> new int[]{1, 3};
                default -> new int[]{1, 2};
            };
        }

        /** Sorteia uma espécie que nasce na paleta, por peso (chefes excluídos se {@code semChefes}). */
        static FaunaEspecie sortear(String paleta, boolean gasoso, boolean semChefes, RandomSource random) {
            List<FaunaEspecie> opcoes = new ArrayList<>();
            int total = 0;
            for (FaunaEspecie e : FaunaEspecie.values()) {
                if ((!semChefes || !e.chefe) && nasceEm(e, paleta, gasoso)) {
                    opcoes.add(e);
                    total += peso(e);
                }
            }
            if (total == 0) return null;
            // Weighted pick. With weights 10, 6 and 4 the total is 20: r from 0 to 9 picks the
            // first, 10 to 15 the second, 16 to 19 the third.
            int r = random.m_188503_(total);
            for (FaunaEspecie e : opcoes) {
                r -= peso(e);
                if (r < 0) return e;
            }
            return null;
        }

        /** Chefe que guarda o marco, escolhido de forma estável por planeta+marco para criar identidade. */
        static FaunaEspecie chefeDoMarco(String paleta, boolean voador, long semente) {
            boolean gasoso = "GAS_GIANT".equals(paleta);
            List<FaunaEspecie> opcoes = new ArrayList<>();
            for (FaunaEspecie e : voador ? CHEFES_VOADORES : CHEFES_TERRESTRES) {
                // Gas giants pick landmark bosses as if the palette were OCEAN. Passing false
                // skips the flyer-only gas rule, so land bosses can qualify too.
                if (nasceEm(e, gasoso ? "OCEAN" : paleta, false)) opcoes.add(e);
            }
            if (opcoes.isEmpty()) return null;
            // Depends only on the seed and the landmark kind, so the same landmark always gets the
            // same boss. The different offsets let the lair and the nest differ for one seed.
            long h = semente * -7046029254386353131L + (voador ? 81L : 23L);
            // floorMod keeps the index non-negative even when the mixed hash is negative.
            return opcoes.get(Math.floorMod(h ^ (h >>> 31), opcoes.size()));
        }
    }
}
