/*
 * Runs the server side of the rift for UNIVERSAL boss events. When the event changes phase,
 * aoMudar opens, updates or closes an Ativa record kept in ATIVAS under the event id. Each server
 * tick first advances the background measurement of candidate sites in Lugares.Pool, then
 * simulates every open rift: which players are in the ring zone, anchor charging, crossings of the
 * opening, and throttled view packets. escolherLugar picks a site from that pool, bounded by the
 * Leviathan floor and the world border. Route and waypoint requests arrive through network
 * handlers registered once at server start, and all state is dropped when the server stops.
 */
package com.dragonminez.champions.bosses.fenda;

import com.dbchampions.core.api.ChampionsWaypointApi;
import com.dbchampions.core.api.waypoint.Waypoint;
import com.dbchampions.core.api.waypoint.WaypointOptions;
import com.dbchampions.core.api.waypoint.WaypointPresentation;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFendaVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.ZonaPublica;
import com.dragonminez.champions.bosses.luta.ZonaServico;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.caminho.kits.KitsCaminho;
import com.dragonminez.champions.caminho.visual.KaiVisualRede;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.ChampionsCosmosSavedData;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.fenda.FendaVidro;
import com.dragonminez.champions.leviata.LeviataConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

/** Arquitetura da fenda: zona no espaço, waypoint em tela, táxi do piloto. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FendaServico {

    /**
     * Prefix of every route id. rotaId appends the event id to it, and fechar and
     * reroteiaParaEntrar compare a player's navigation target with that string to tell whether the
     * player's current route still belongs to this rift.
     */
    public static final String PREFIXO = "dragonminez:fenda/";
    /**
     * Body id whose orbit point becomes the exit (saida), and the id that corposFixos marks as
     * Earth.
     */
    private static final String TERRA = "dragonminez:earth";

    /**
     * State of one open rift, created by abrir and removed by fechar. The final fields are fixed
     * at creation. The timestamps are epoch milliseconds, and 0 means "not set yet". Every map and
     * set is keyed by player UUID.
     */
    static final class Ativa {
        final EventoBoss ev;
        final ServerLevel nivel;
        final FendaRegras.Quadro quadro;
        /**
         * Earth exit captured when the rift opened. It is the second point that builds the frame,
         * and statusTexto measures distance from it.
         */
        final double[] saida;
        /**
         * Always 31 when built by abrir. It shapes the contour and is copied into every view
         * packet.
         */
        final int semente;
        final double raioAnel;
        final FendaVidro.Contorno contorno;
        /**
         * inicioMs is when the crack began, and rasgoMs is 5.5 s later. zeroMs is when preparation
         * ends. fimMs is the end after which tick closes an ending rift. selandoMs and colapsoMs
         * keep the first start of the sealing and collapse phases.
         */
        long inicioMs;
        long rasgoMs;
        long zeroMs;
        long fimMs;
        long selandoMs;
        long colapsoMs;
        /**
         * Time of the previous passo. The next passo derives its dt from it.
         */
        long ultimoMs;
        /**
         * Next times a full-level packet (proximoLongeMs) and a nearby-only packet
         * (proximoPertoMs) are due. enviarATodos resets both.
         */
        long proximoLongeMs;
        long proximoPertoMs;
        boolean vitoria;
        boolean aberta;
        boolean encerrando;

        /**
         * Last sampled position per player. A crossing of the opening needs both the previous and
         * the current sample, so a player's first sample in the level never counts as a crossing.
         */
        final Map<UUID, double[]> ultimaPos = new HashMap<>();
        /**
         * Seconds spent inside the ring zone. They accrue only during PREPARO, and vidaExtra
         * compares them against vidaExtraSeg.
         */
        final Map<UUID, Double> tempoAnel = new HashMap<>();
        /**
         * Anchor help credit per player. It grows while the player is near unfilled anchors, is
         * capped, and creditarAncoras pays it once when the fight starts.
         */
        final Map<UUID, Double> creditoAncora = new HashMap<>();
        /**
         * Seat index given to each player by destino. It is kept until logout, so repeated route
         * requests reuse the same seat.
         */
        final Map<UUID, Integer> assentos = new HashMap<>();
        /**
         * Server tick of the last refused crossing, used by aoCruzar to stay silent for 40 ticks.
         */
        final Map<UUID, Long> recusa = new HashMap<>();
        /**
         * Rebuilt from scratch in every passo. The other two sets grow on route or waypoint
         * requests and shrink on logout, route end or dimension change.
         */
        final Set<UUID> noAnel = new HashSet<>();
        final Set<UUID> rotaAtiva = new HashSet<>();
        final Set<UUID> comWaypoint = new HashSet<>();
        /**
         * Fighter count pushed by informarDentro. visao reports the larger of this value and
         * SalaServico.lutadores.
         */
        int dentro;
        /**
         * Ensures the anchor credit is paid only once, even if LUTA is signalled again.
         */
        boolean creditou;
        /**
         * Id of the truce zone, left null when the tregua option is off, so fechar has nothing to
         * close.
         */
        String zonaId;

        Ativa(EventoBoss ev, ServerLevel nivel, double[] centro, double[] saida, int semente,
              double raioAnel) {
            this.ev = ev;
            this.nivel = nivel;
            this.saida = saida;
            this.semente = semente;
            this.raioAnel = raioAnel;
            // The frame comes from the centre and the exit. Every local offset in this class
            // (anchors, seats, entry point, safe point) goes through quadro.pt, and visao sends
            // quadro.c and quadro.f as the centre and fx/fy/fz.
            this.quadro = FendaRegras.quadro(centro, saida);
            // Hole outline derived from the seed. passo accepts a crossing only when the crossing
            // point falls inside it.
            this.contorno = FendaVidro.contorno(semente, 118.0);
        }

        double[] centro() {
            return quadro.c;
        }

        String rotaId() {
            return PREFIXO + ev.id;
        }
    }

    /**
     * One static pool of candidate rift sites for the whole server. It is rebuilt when the world
     * seed, the sector size or the height limits change, and it is measured one procedural sector
     * per server tick.
     */
    static final class Lugares {
        private static Pool pool;

        /**
         * cands, rochas, pronto and vetado are parallel by index. cursor is the candidate being
         * measured, and setorCursor is the next sector within that candidate's square.
         */
        static final class Pool {
            final long semente;
            final int setor;
            final double[] saida;
            final List<double[]> cands = new ArrayList<>();
            final List<int[]> setoresDe = new ArrayList<>();
            final int[] rochas;
            final boolean[] pronto;
            final boolean[] vetado;
            /**
             * Procedural body lists keyed by packed sector coordinates. Neighbouring candidates
             * share sectors, so each sector is generated at most once per pool.
             */
            final java.util.Map<Long, List<CosmosBodyDefinition>> cache = new java.util.HashMap<>();
            final List<FendaRegras.Corpo> corpos;
            final FendaRegras.Limites limites;
            int cursor;
            int setorCursor;

            Pool(long semente, int setor, double[] saida, List<FendaRegras.Corpo> corpos,
                 FendaRegras.Limites limites, double raioTerra, int candidatos) {
                this.semente = semente;
                this.setor = setor;
                this.saida = saida;
                this.corpos = corpos;
                this.limites = limites;
                // Seeded from the world seed mixed with a fixed constant, so the same world always
                // produces the same candidate list.
                Random random = new Random(semente ^ 0x46454E44L);
                double[] terra = terraDe(corpos);
                // sortear may return null, and those draws are dropped. cands can therefore hold
                // fewer than candidatos entries, and the three arrays are sized only after the
                // loop.
                for (int k = 0; k < candidatos; k++) {
                    double[] cand = FendaRegras.sortear(random, saida, terra, raioTerra, limites);
                    if (cand != null) this.cands.add(cand);
                }
                this.rochas = new int[this.cands.size()];
                this.pronto = new boolean[this.cands.size()];
                this.vetado = new boolean[this.cands.size()];
            }

            boolean acabou() {
                return cursor >= cands.size();
            }

            void avancar(MinecraftServer server, double raio) {
                if (acabou()) return;
                double[] cand = cands.get(cursor);
                // Mede um setor procedural por chamada; ao esgotar os setores que alcançam
                // o anel, o candidato fica pronto e o cursor passa ao próximo.
                int x0 = Math.floorDiv((int) Math.floor(cand[0] - raio), setor);
                int x1 = Math.floorDiv((int) Math.floor(cand[0] + raio), setor);
                int z0 = Math.floorDiv((int) Math.floor(cand[2] - raio), setor);
                int z1 = Math.floorDiv((int) Math.floor(cand[2] + raio), setor);
                int total = (x1 - x0 + 1) * (z1 - z0 + 1);
                // The call that finds the sectors used up measures nothing. It only marks the
                // candidate ready and moves to the next one.
                if (setorCursor >= total) {
                    pronto[cursor] = true;
                    cursor++;
                    setorCursor = 0;
                    return;
                }
                // Walks the square row by row: the remainder by the column count gives the x
                // sector, and the quotient gives the z sector.
                int lateral = x1 - x0 + 1;
                int sx = x0 + (setorCursor % lateral);
                int sz = z0 + (setorCursor / lateral);
                setorCursor++;
                // Packs sx into the high 32 bits and sz into the low 32. Masking sz keeps a
                // negative z from filling the high half with sign bits.
                long chave = ((long) sx << 32) ^ (sz & 0xFFFFFFFFL);
                List<CosmosBodyDefinition> list = cache.get(chave);
                if (list == null) {
                    // The persistent ids are read only on a cache miss, so later edits to them do
                    // not reach sectors already cached in this pool.
                    Set<String> persist = ChampionsCosmosSavedData
                            .get(server.m_129783_()).persistentIds();
                    list = ChampionsCosmosRegistry.spacedProcedural(semente, sx, sz, persist);
                    cache.put(chave, list);
                }
                // Each body is measured from the candidate centre. An asteroid only adds to the
                // rock count. Any other kind within raio + atmosphere + 64 vetoes the candidate
                // for good.
                for (CosmosBodyDefinition def : list) {
                    double dx = def.x() - cand[0];
                    double dy = def.y() - cand[1];
                    double dz = def.z() - cand[2];
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (def.kind() == CosmosBodyKind.ASTEROID) {
                        // Rochas não vetam; contadas, viram custo de trânsito na nota.
                        if (dist <= raio + def.collisionRadius()) rochas[cursor]++;
                    } else if (dist <= raio + def.atmosphereRadius() + 64.0) {
                        vetado[cursor] = true;
                    }
                }
            }

            /**
             * Keeps candidates that are not vetoed and that pass disponivel, scores them, and
             * sorts them from best to worst. It then picks uniformly among the best N, where N
             * comes from "melhores" and is held between 1 and the number of valid candidates.
             * Unmeasured candidates are not vetoed yet and only lose 0.25 in score. Returns null
             * when nothing qualifies.
             */
            double[] escolher(Random random, Predicate<double[]> disponivel) {
                List<Integer> validos = new ArrayList<>();
                for (int k = 0; k < cands.size(); k++) {
                    if (!vetado[k] && disponivel.test(cands.get(k))) validos.add(k);
                }
                if (validos.isEmpty()) return null;
                double[] nota = new double[cands.size()];
                for (int k : validos) nota[k] = FendaRegras.nota(cands.get(k), saida, corpos, rochas[k])
                        + (pronto[k] ? 0.0 : -0.25);
                validos.sort(Comparator.comparingDouble(k -> -nota[k]));
                // For example, 12 valid candidates with melhores = 5 pick among the top 5. With 3
                // valid, the pick is among those 3. With melhores = 0, the top candidate is always
                // chosen.
                int twinkle = Math.max(1, Math.min(validos.size(),
                        (int) cfg("melhores", 5.0)));
                return cands.get(validos.get(random.nextInt(twinkle)));
            }
        }

        /**
         * Position of the first body flagged as Earth, or (0, 128, 0) when the registry has none.
         */
        private static double[] terraDe(List<FendaRegras.Corpo> corpos) {
            for (FendaRegras.Corpo corpo : corpos) {
                if (corpo.terra()) return FendaRegras.v(corpo.x(), corpo.y(), corpo.z());
            }
            return FendaRegras.v(0, 128, 0);
        }

        /**
         * The world seed and sector size come from the server. Limits of null mean the height
         * window is empty, and the caller must treat that as "cannot open". saida is used only
         * when a new pool is built, so an existing pool keeps the exit it started with.
         */
        static Pool garantir(MinecraftServer server, double[] saida) {
            long semente = server.m_129783_().m_7328_();
            int setor = ChampionsCosmosService.proceduralSectorSize();
            FendaRegras.Limites limites = limites();
            if (limites == null) return null;
            if (pool == null || pool.semente != semente || pool.setor != setor
                    || !limites.equals(pool.limites)) {
                List<FendaRegras.Corpo> fixos = corposFixos();
                double raioTerra = 0.0;
                // The Earth radius comes from the last body flagged as Earth and stays 0 when none
                // is flagged. The candidate count is clamped to 4..256, with 32 by default.
                for (FendaRegras.Corpo corpo : fixos) {
                    if (corpo.terra()) raioTerra = corpo.raio();
                }
                pool = new Pool(semente, setor, saida, fixos, limites, raioTerra,
                        (int) cfg("candidatos", 32.0, 4.0, 256.0));
            }
            return pool;
        }

        /**
         * Stops while paused or when every candidate is measured. A null limit pauses measurement
         * until esquecerPiso clears the flag, which happens on config reload and at every
         * escolherLugar. Before any pool exists, it uses the live exit and waits while that is
         * unknown.
         */
        static void tick(MinecraftServer server) {
            if (pausado || (pool != null && pool.acabou())) return;
            double[] saida = pool == null ? saida() : pool.saida;
            if (saida == null) return;
            Pool atual = garantir(server, saida);
            if (atual == null) {
                pausado = true;
                return;
            }
            // The measuring radius is the ring zone plus 16. With the defaults, that is 92 × 1.75
            // + 16 = 177.
            atual.avancar(server, raioNoAnel(raioAnelCfg()) + 16.0);
        }

        static void limpar() {
            pool = null;
        }
    }


    /**
     * Insertion-ordered, so code that takes the first value (pedirRota with no event, rastrear,
     * levar) always targets the oldest open rift.
     */
    private static final Map<String, Ativa> ATIVAS = new LinkedHashMap<>();
    /**
     * Stops the listeners and network handlers from being registered twice if the server starts
     * again in the same process.
     */
    private static boolean registrado;

    private FendaServico() {
    }

    /**
     * Reads a number from the "fenda" section of the bosses config, falling back to padrao.
     */
    private static double cfg(String chave, double padrao) {
        return BossesConfig.numero("fenda", chave, padrao);
    }

    /**
     * Clamps the read value. For example, raioAnel = 50 becomes 70 and 500 becomes 400.
     */
    private static double cfg(String chave, double padrao, double min, double max) {
        double valor = cfg(chave, padrao);
        return valor < min ? min : Math.min(valor, max);
    }

    private static boolean cfgB(String chave, boolean padrao) {
        return BossesConfig.logico("fenda", chave, padrao);
    }

    private static double raioAnelCfg() {
        return cfg("raioAnel", 92.0, 70.0, 400.0);
    }

    /** Raio da zona do anel: o raio do anel vezes o fator noAnelK. */
    private static double raioNoAnel(double raioAnel) {
        // With the defaults, a ring of 92 gives a zone of radius 161.
        return raioAnel * cfg("noAnelK", 1.75, 1.0, 4.0);
    }

    /**
     * Clears the cached floor first, so the Leviathan height is read again, and lifts the
     * measuring pause. It returns null and logs a warning when the height window is empty or when
     * no candidate keeps the required margin from the world border.
     */
    public static Vec3 escolherLugar(MinecraftServer server, Random random) {
        if (server == null || random == null) return null;
        double[] saida = saida();
        if (saida == null) return null;
        esquecerPiso();
        Lugares.Pool pool = Lugares.garantir(server, saida);
        if (pool == null) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .warn("[fenda] sem altura para abrir: ch\u00e3o do Leviat\u00e3 {} + zona do anel passa de fenda.yMax; a fenda n\u00e3o abre",
                            String.format(Locale.ROOT, "%.0f", pisoLeviataY()));
            return null;
        }
        ResourceLocation dim = ResourceLocation.m_135820_(dimEspaco());
        ServerLevel nivel = dim == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        // O anel inteiro, mais a margem, precisa caber dentro da borda do mundo.
        double margem = raioNoAnel(raioAnelCfg()) + cfg("margemBorda", 64.0, 0.0, 4096.0);
        // With the defaults, the margin is 161 + 64 = 225. When the space level cannot be found,
        // the border test is skipped and every valid candidate counts as available.
        double[] lugar = pool.escolher(random,
                p -> nivel == null || nivel.m_6857_().m_61941_(p[0], p[2]) >= margem);
        if (lugar == null) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .warn("[fenda] nenhum lugar sorteado fica dentro da borda do mundo de {} (margem {}): a fenda n\u00e3o abre",
                            dimEspaco(), (int) margem);
            return null;
        }
        return new Vec3(lugar[0], lugar[1], lugar[2]);
    }

    public static String dimEspaco() {
        return ChampionsCosmosConfig.get().spaceDimension;
    }

    public static boolean noAnel(EventoBoss ev, ServerPlayer player) {
        // Checks the player's current position live, not the noAnel set from the last passo.
        Ativa a = ev == null ? null : ATIVAS.get(ev.id);
        return a != null && player != null && estaNoAnel(a, player);
    }

    public static int contagemNoAnel(EventoBoss ev) {
        Ativa a = ev == null ? null : ATIVAS.get(ev.id);
        // Both counts come from the last passo. They read 0 when the event has no open rift.
        return a == null ? 0 : a.noAnel.size();
    }

    public static double segundosNoAnel(EventoBoss ev, UUID player) {
        Ativa a = ev == null ? null : ATIVAS.get(ev.id);
        return a == null ? 0.0 : a.tempoAnel.getOrDefault(player, 0.0);
    }

    public static boolean vidaExtra(EventoBoss ev, UUID player) {
        // Compares against vidaExtraSeg, 120 s by default. Ring time only counts during PREPARO,
        // so time spent later does not count toward this.
        return segundosNoAnel(ev, player) >= cfg("vidaExtraSeg", 120.0);
    }

    public static int ancorasCheias(EventoBoss ev) {
        // Counts from the event's own anchor list, so it works even when no Ativa exists for the
        // event.
        if (ev == null) return 0;
        int n = 0;
        for (EventoBoss.Ancora a : ev.ancoras) if (a.cheia) n++;
        return n;
    }

    /** Registra quantos lutadores a sala informa estarem dentro. */
    public static void informarDentro(EventoBoss ev, int dentro) {
        // Ignored when the event has no open rift.
        Ativa a = ev == null ? null : ATIVAS.get(ev.id);
        if (a != null) a.dentro = dentro;
    }

    /** Ponto fora da abertura, abaixo e à frente do anel. */
    public static Vec3 pontoSeguro(EventoBoss ev) {
        Ativa a = ev == null ? null : ATIVAS.get(ev.id);
        // Without an open rift, it falls back to the event centre, or to the origin when there is
        // no event.
        if (a == null) return ev == null ? Vec3.f_82478_ : ev.centro.m_82520_(0, 0, 0);
        // The local offset is (0, −0.4R, 1.3R). With R = 92, that is 36.8 along the second frame
        // axis and 119.6 along the third, measured from the centre.
        double[] p = a.quadro.pt(0, -a.raioAnel * 0.4, a.raioAnel * 1.3);
        return new Vec3(p[0], p[1], p[2]);
    }

    /** Voo sem gasto de Ki para quem está no anel ou em rota para a fenda. */
    public static boolean vooLivre(ServerPlayer player) {
        // Any non-ending rift can grant this. The two config switches separately allow the ring
        // zone and an active route.
        if (!BossesChave.ligada() || ATIVAS.isEmpty() || player == null) return false;
        for (Ativa a : ATIVAS.values()) {
            if (a.encerrando) continue;
            if (cfgB("anelSemKi", true) && a.noAnel.contains(player.m_20148_())) return true;
            if (cfgB("rotaSemKi", true) && a.rotaAtiva.contains(player.m_20148_())) return true;
        }
        return false;
    }

    public static BossFendaVisao visao(EventoBoss ev) {
        Ativa a = ev == null ? null : ATIVAS.get(ev.id);
        return a == null ? null : visao(a, System.currentTimeMillis());
    }

    /** Altura de retirada do Leviatã mais a margem: o chão do centro da fenda. */
    public static double pisoLeviataY() {
        // Computed once and cached until esquecerPiso runs. It equals the Leviathan withdrawal
        // height plus margemLeviata, clamped to 0..4000 with 64 by default.
        Double piso = FendaServico.piso;
        if (piso == null) {
            piso = retiradaLeviata("com.dragonminez.champions.leviata.LeviataForge", configLeviata())
                    + cfg("margemLeviata", 64.0, 0, 4000);
            FendaServico.piso = piso;
        }
        return piso;
    }

    /**
     * Volatile, so a value cleared or set from another thread is seen here.
     */
    private static volatile Double piso;
    /**
     * Set by Lugares.tick when the limits come back null, so measurement stops retrying every
     * tick.
     */
    private static boolean pausado;

    /** Descarta o piso guardado e retoma a medição dos lugares. */
    static void esquecerPiso() {
        piso = null;
        pausado = false;
    }

    /**
     * Returns null when the config directory cannot be resolved. retiradaLeviata then skips the
     * file and uses the defaults.
     */
    private static Path configLeviata() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve("dragonminez/leviata.json");
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Same class name that pisoLeviataY passes as a literal to retiradaLeviata.
     */
    static final String FORGE_LEVIATA = "com.dragonminez.champions.leviata.LeviataForge";

    /** A ordem é: o Leviatã carregado, pela reflexão; depois o arquivo; por último, o padrão. */
    static double retiradaLeviata(String classe, Path arquivo) {
        try {
            Object valor = Class.forName(classe).getMethod("withdrawalY").invoke(null);
            if (valor instanceof Number n && Double.isFinite(n.doubleValue())) return n.doubleValue();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Sem o Leviatã neste jogo não há retirada; segue para o arquivo.
        }
        try {
            if (arquivo != null && Files.isRegularFile(arquivo)) {
                LeviataConfig lida = new Gson()
                        .fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), LeviataConfig.class);
                if (lida != null && lida.triggerY() > -29936.0) {
                    return lida.withdrawalY();
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Arquivo ilegível cai no padrão.
        }
        return LeviataConfig.defaults().withdrawalY();
    }

    /**
     * distMin is held to 300..20000. distMax is at least distMin + 100, so distMin = 1500 with
     * distMax = 1000 gives 1600. yMax is at least yMin + 10. comPiso then fits the window above
     * the Leviathan floor with room for the ring zone, and it may return null.
     */
    static FendaRegras.Limites limites() {
        double distMin = cfg("distMin", 1500.0, 300.0, 20000.0);
        double yMin = cfg("yMin", 0.0, -64, 2000);
        FendaRegras.Limites base = new FendaRegras.Limites(
                distMin,
                Math.max(distMin + 100.0, cfg("distMax", 4000.0)),
                cfg("altitudeMin", 300.0, 0, 5000),
                yMin,
                Math.max(yMin + 10.0, cfg("yMax", 320.0)));
        return FendaRegras.comPiso(base, pisoLeviataY(), raioNoAnel(raioAnelCfg()));
    }

    /**
     * A missing orbit point, or one whose m_82556_ value is below 1.0, gives null. That stops both
     * site picking and rift opening.
     */
    static double[] saida() {
        Vec3 portal = ChampionsCosmosService.pontoDeOrbita(TERRA);
        return portal == null || portal.m_82556_() < 1.0
                ? null : new double[]{portal.f_82479_, portal.f_82480_, portal.f_82481_};
    }

    // Corpos do registro, sem os asteroides.
    static List<FendaRegras.Corpo> corposFixos() {
        List<FendaRegras.Corpo> out = new ArrayList<>();
        for (CosmosBodyDefinition def : ChampionsCosmosRegistry.all()) {
            if (def == null || def.kind() == CosmosBodyKind.ASTEROID) continue;
            // Each body carries the larger of its visual and atmosphere radii and the larger of
            // its collision and entry radii, plus a star flag and an Earth flag matched by id.
            out.add(new FendaRegras.Corpo(def.id(), def.x(), def.y(), def.z(),
                    Math.max(def.visualRadius(), def.atmosphereRadius()),
                    Math.max(def.collisionRadius(), def.entryRadius()),
                    def.kind() == CosmosBodyKind.STAR, TERRA.equals(def.id())));
        }
        return out;
    }

    // ---- simulação ---------------------------------------------------

    private static void aoMudar(EventoBoss ev, BossFase anterior, BossFase fase) {
        if (!BossesChave.ligada() || ev == null || ev.categoria != BossCategoria.UNIVERSAL) return;
        long agora = System.currentTimeMillis();
        Ativa a = ATIVAS.get(ev.id);
        switch (fase) {
            case RACHADURA -> a = abrir(ev, agora);
            case PREPARO -> {
                a = garantir(ev, agora);
                // PREPARO moves the countdown zero to the end of this phase.
                if (a != null) a.zeroMs = ev.faseFimMs;
            }
            case ABERTURA -> {
                a = garantir(ev, agora);
                if (a != null) {
                    // ABERTURA counts from the start of the opening phase and marks the entry as
                    // open.
                    a.zeroMs = ev.faseInicioMs;
                    a.aberta = true;
                }
            }
            case LUTA -> {
                a = garantir(ev, agora);
                if (a != null) {
                    a.aberta = true;
                    // If the countdown zero is still in the future, the fight started early, so
                    // zero is pulled back to the fight's start. The anchor credit is then paid,
                    // and players on a route are sent to the entry point.
                    if (a.zeroMs > agora) a.zeroMs = ev.faseInicioMs;
                    creditarAncoras(a);
                    reroteiaParaEntrar(a);
                }
            }
            case SELANDO, GOLPE_CONJUNTO -> {
                // Both sealing phases keep only the first start time, so moving from SELANDO to
                // GOLPE_CONJUNTO does not reset it.
                if (a != null && a.selandoMs == 0) a.selandoMs = ev.faseInicioMs;
            }
            case COLAPSO -> {
                if (a != null) {
                    // The collapse phase means victory. The rift ends when that phase ends.
                    a.colapsoMs = ev.faseInicioMs;
                    a.vitoria = true;
                    a.fimMs = ev.faseFimMs;
                }
            }
            case FUGA -> {
                // Escape counts as a loss only if no collapse came first. The rift then ends 6 s
                // from now, and tick closes it one second after that.
                if (a != null && a.colapsoMs == 0) {
                    a.colapsoMs = agora;
                    a.vitoria = false;
                    a.fimMs = agora + 6_000L;
                    a.encerrando = true;
                }
            }
            case RASTRO -> {
                if (a != null) {
                    a.fimMs = ev.faseFimMs;
                    a.encerrando = true;
                }
            }
            case ENCERRADO, INATIVO -> {
                // Clearing a means the closed rift gets no extra broadcast, since fechar already
                // sent the final packet.
                if (a != null) fechar(a);
                a = null;
            }
            default -> {
            }
        }
        if (a != null) {
            enviarATodos(a, agora);
        }
    }

    private static Ativa garantir(EventoBoss ev, long agora) {
        Ativa a = ATIVAS.get(ev.id);
        return a != null ? a : abrir(ev, agora);
    }

    /**
     * Returns the existing rift if there is one. It returns null while the space level or the exit
     * is unknown, and aoMudar then sends nothing.
     */
    private static Ativa abrir(EventoBoss ev, long agora) {
        Ativa atual = ATIVAS.get(ev.id);
        if (atual != null) return atual;
        ServerLevel nivel = nivelEspaco(ev);
        double[] saida = saida();
        if (nivel == null || saida == null) {
            return null;
        }
        Vec3 centro = ev.centro;
        double[] c = {centro.f_82479_, centro.f_82480_, centro.f_82481_};
        Ativa a = new Ativa(ev, nivel, c, saida, 31, raioAnelCfg());
        // The start is the crack phase's start when opening during RACHADURA, otherwise now, and
        // now again if the phase start is not positive.
        a.inicioMs = ev.fase == BossFase.RACHADURA ? ev.faseInicioMs : agora;
        if (a.inicioMs <= 0) a.inicioMs = agora;
        a.rasgoMs = a.inicioMs + 5_500L;
        // Zero is the crack end plus the preparation seconds. For example, a crack starting at T
        // with the default 20 s and 480 s gives zeroMs = T + 500 s. In PREPARO, the phase's own
        // end replaces this.
        long rachaFim = ev.fase == BossFase.RACHADURA && ev.faseFimMs > a.inicioMs
                ? ev.faseFimMs : a.inicioMs
                + (long) (BossesConfig.numero("universal", "rachadura_seg", 20.0) * 1000L);
        a.zeroMs = rachaFim + (long) (BossesConfig.numero("universal", "preparo_seg", 480.0) * 1000L);
        if (ev.fase == BossFase.PREPARO && ev.faseFimMs > 0) a.zeroMs = ev.faseFimMs;
        a.ultimoMs = agora;
        // Replaces the event's anchor list: 3 anchors by default, held to 0..8, each placed by
        // FendaRegras.ancora in local coordinates and mapped through the frame.
        ev.ancoras.clear();
        int ancoras = (int) cfg("ancoras", 3.0, 0.0, 8.0);
        for (int i = 0; i < ancoras; i++) {
            double[] local = FendaRegras.ancora(i, ancoras, a.raioAnel);
            double[] w = a.quadro.pt(local[0], local[1], local[2]);
            EventoBoss.Ancora an = new EventoBoss.Ancora();
            an.pos = new Vec3(w[0], w[1], w[2]);
            ev.ancoras.add(an);
        }
        if (cfgB("tregua", true)) {
            // Zona de trégua sobre o anel: queda no lugar de morte.
            ZonaPublica zona = new ZonaPublica("fenda:" + ev.id, nivel.m_46472_(),
                    new Vec3(c[0], c[1], c[2]), raioNoAnel(a.raioAnel));
            zona.tregua = true;
            zona.quedaEmVezDeMorte = true;
            ZonaServico.abrir(zona);
            a.zonaId = zona.id;
        }
        // The rift is registered only after the anchors and the zone exist.
        ATIVAS.put(ev.id, a);
        return a;
    }

    private static ServerLevel nivelEspaco(EventoBoss ev) {
        // Uses the event's own level when its dimension id equals the configured space dimension.
        // Otherwise it looks that dimension up on the server, and it falls back to the event's
        // level, which can be null, when the lookup fails.
        if (ev.nivel != null && ev.nivel.m_46472_().m_135782_().toString().equals(dimEspaco())) {
            return ev.nivel;
        }
        MinecraftServer server = ev.nivel != null ? ev.nivel.m_7654_()
                : ServerLifecycleHooks.getCurrentServer();
        if (server == null) return ev.nivel;
        ResourceLocation dim = ResourceLocation.m_135820_(dimEspaco());
        ServerLevel lv = dim == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        return lv == null ? ev.nivel : lv;
    }

    /**
     * Removes the rift from ATIVAS first. It then closes the truce zone and cancels only the
     * routes whose target is still this rift. It removes the waypoints and sends a last view
     * marked "encerrado" to every player on channel 4.
     */
    private static void fechar(Ativa a) {
        ATIVAS.remove(a.ev.id);
        if (a.zonaId != null) ZonaServico.fechar(a.zonaId);
        for (UUID uuid : a.rotaAtiva) {
            ServerPlayer player = a.nivel.m_7654_().m_6846_().m_11259_(uuid);
            if (player != null && a.rotaId().equals(CosmosNavigationService.target(player))) {
                CosmosNavigationService.cancel(player);
            }
        }
        for (UUID uuid : a.comWaypoint) {
            ServerPlayer player = a.nivel.m_7654_().m_6846_().m_11259_(uuid);
            if (player != null) FendaWaypoint.tirar(player);
        }
        BossFendaVisao ultima = visao(a, System.currentTimeMillis());
        ultima.estado = "encerrado";
        BossesRede.paraTodos(4, BossesRede.json(ultima));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase. Site measurement advances even when no rift is
        // open.
        if (event.phase != TickEvent.Phase.END || !BossesChave.ligada()) return;
        Lugares.tick(event.getServer());
        if (ATIVAS.isEmpty()) return;
        long agora = System.currentTimeMillis();
        // Iterates over a copy, because fechar removes entries from ATIVAS inside the loop.
        for (Ativa a : List.copyOf(ATIVAS.values())) {
            passo(a, agora);
            // An ending rift is closed one second after fimMs. A rift with fimMs still 0 stays
            // open until ENCERRADO or INATIVO.
            if (a.encerrando && a.fimMs > 0 && agora > a.fimMs + 1000L) fechar(a);
        }
    }

    private static boolean estaNoAnel(Ativa a, ServerPlayer player) {
        // Players who fail either state check, or who are in another level, are never in the ring.
        if (!player.m_6084_() || player.m_5833_() || player.m_9236_() != a.nivel) return false;
        double[] c = a.centro();
        double dx = player.m_20185_() - c[0];
        double dy = player.m_20186_() - c[1];
        double dz = player.m_20189_() - c[2];
        double aro = raioNoAnel(a.raioAnel);
        // The sphere test compares squared distances. With the default zone radius of 161, a
        // player 150 blocks from the centre is inside.
        return dx * dx + dy * dy + dz * dz <= aro * aro;
    }

    private static void passo(Ativa a, long agora) {
        // dt is clamped to 0..1 s, so a long pause between ticks adds at most one second of ring
        // time, anchor charge or credit.
        double dt = Math.min(1.0, Math.max(0.0, (agora - a.ultimoMs) / 1000.0));
        a.ultimoMs = agora;
        BossFase fase = a.ev.fase;
        boolean ancoravel = fase == BossFase.RACHADURA || fase == BossFase.PREPARO;
        boolean entrada = fase == BossFase.ABERTURA || fase.entradaAberta();

        a.noAnel.clear();
        int[] multidao = ancoravel ? new int[a.ev.ancoras.size()] : null;
        double[] melhorFator = ancoravel ? new double[a.ev.ancoras.size()] : null;
        if (melhorFator != null) Arrays.fill(melhorFator, 1.0);
        double raioAnc = cfg("ancoraRaio", 28.0);
        double raioAnc2 = raioAnc * raioAnc;

        for (ServerPlayer player : a.nivel.m_6907_()) {
            UUID uuid = player.m_20148_();
            double[] now = {player.m_20185_(), player.m_20186_(), player.m_20189_()};
            // The position is stored before the other checks, so prev is always the previous
            // tick's sample, even for players skipped on that tick.
            double[] prev = a.ultimaPos.put(uuid, now);

            if (!player.m_6084_() || player.m_5833_()) continue;
            if (estaNoAnel(a, player)) {
                a.noAnel.add(uuid);
                if (fase == BossFase.PREPARO) a.tempoAnel.merge(uuid, dt, Double::sum);
            }
            if (ancoravel) {
                // Every unfilled anchor within ancoraRaio (28) counts the player once. The
                // anchor's best repair factor starts at 1.0, so a factor below 1 never slows
                // charging.
                for (int i = 0; i < multidao.length; i++) {
                    Vec3 ancora = a.ev.ancoras.get(i).pos;
                    if (a.ev.ancoras.get(i).cheia) continue;
                    double dx = now[0] - ancora.f_82479_;
                    double dy = now[1] - ancora.f_82480_;
                    double dz = now[2] - ancora.f_82481_;
                    if (dx * dx + dy * dy + dz * dz <= raioAnc2) {
                        multidao[i]++;
                        melhorFator[i] = Math.max(melhorFator[i],
                                KitsCaminho.fatorReparo(player));
                        // Crédito cresce com o tempo perto da âncora, até o teto.
                        double creditoMax = cfg("ancoraGolpesTeto", 12.0);
                        // The credit accrues separately for each anchor in range, so standing near
                        // two anchors doubles the rate. At the default 0.10 per second, the cap of
                        // 12 is reached after 120 s near one anchor.
                        a.creditoAncora.merge(uuid,
                                dt * cfg("ancoraGolpesPorSeg", 0.10),
                                (s, d) -> Math.min(creditoMax, s + d));
                    }
                }
            }
            // Crossings are tested only while the entry is open, during the anchor phases, or in
            // SELANDO. The anchor phases and SELANDO exist to show the refusal message.
            if (prev == null || !(entrada || ancoravel || fase == BossFase.SELANDO)) continue;
            double[] corte = FendaRegras.cruzou(a.quadro, prev, now);
            if (corte == null) continue;
            // Only a crossing whose point in the plane falls inside the hole outline counts.
            if (!a.contorno.noBuraco(corte[0], corte[1])) continue;
            aoCruzar(a, player, entrada, fase);
        }

        if (ancoravel) {
            double janela = cfg("ancoraSeg", 90.0, 1.0, 3600.0);
            int ideal = (int) cfg("ancoraMultidao", 5.0, 1.0, 100.0);
            for (int i = 0; i < multidao.length; i++) {
                EventoBoss.Ancora ancora = a.ev.ancoras.get(i);
                if (ancora.cheia) continue;
                // Each step adds cargaPasso, scaled by the best repair factor, and the charge is
                // capped at 1. Once full, the anchor is marked cheia and skipped from then on.
                ancora.carga = Math.min(1.0, ancora.carga
                        + FendaRegras.cargaPasso(dt, multidao[i], janela, ideal)
                        * melhorFator[i]);
                // Com alguém de fator de reparo acima de 1 por perto, mostra a restauração.
                if (melhorFator[i] > 1.0 && multidao[i] > 0) {
                    KaiVisualRede.restaurar(a.nivel, ancora.pos, ancora.carga);
                }
                if (ancora.carga >= 1.0) ancora.cheia = true;
            }
        }

        // A nearby packet goes out every pacotePertoSeg (1 s). Every pacoteLongeSeg (2 s), that
        // send becomes a full-level one.
        if (agora >= a.proximoPertoMs) {
            boolean longa = agora >= a.proximoLongeMs;
            a.proximoPertoMs = agora + (long) (cfg("pacotePertoSeg", 1.0) * 1000L);
            if (longa) {
                a.proximoLongeMs = agora + (long) (cfg("pacoteLongeSeg", 2.0) * 1000L);
            }
            enviar(a, agora, longa);
        }
    }

    private static void aoCruzar(Ativa a, ServerPlayer player, boolean aberta, BossFase fase) {
        // Uses the server tick count, not wall time, so the 40-tick window is two seconds at 20
        // ticks per second.
        long agora = player.f_8924_.m_129921_();
        Long ultima = a.recusa.get(player.m_20148_());
        if (ultima != null && agora - ultima < 40L) return; // no máximo um aviso a cada 40 ticks
        // A closed entry records the refusal and tells the player whether the rift is sealed or
        // not open yet.
        if (!aberta) {
            a.recusa.put(player.m_20148_(), agora);
            aviso(player, fase == BossFase.SELANDO ? "bosses.fenda.selou" : "bosses.fenda.fechada");
            return;
        }
        // Any active autopilot point ends before entering the room.
        if (CosmosNavigationService.active(player)) {
            CosmosNavigationService.encerrarPonto(player);
        }
        // The last argument tells SalaServico whether the fight is already running. A failed entry
        // only records the refusal time.
        if (!SalaServico.entrar(player, a.ev, fase == BossFase.LUTA)) {
            a.recusa.put(player.m_20148_(), agora);
        }
    }

    private static void creditarAncoras(Ativa a) {
        // Only players who are online and have positive credit are paid. Credit belonging to
        // offline players is lost, because the flag is already set.
        if (a.creditou) return;
        a.creditou = true;
        for (Map.Entry<UUID, Double> e : a.creditoAncora.entrySet()) {
            ServerPlayer player = a.nivel.m_7654_().m_6846_().m_11259_(e.getKey());
            if (player != null && e.getValue() > 0) {
                ContaAncora.creditar(a.ev, player, e.getValue());
            }
        }
    }

    /** Credita, pela Conta, a ajuda dada às âncoras. */
    static final class ContaAncora {
        /**
         * Static, so only the first refusal per server process is logged.
         */
        private static boolean avisou;

        private ContaAncora() {
        }

        static void creditar(EventoBoss ev, ServerPlayer player, double multiplos) {
            if (ContaServidor.papel(ev, player, "ancora", multiplos)) return;
            if (!avisou) {
                avisou = true;
                LoggerFactory.getLogger("DMZ/Bosses")
                        .warn("[fenda] a Conta recusou o crédito de âncora de {} (fase {})",
                                player.m_36316_().getName(), ev.fase);
            }
        }
    }

    // ---- pacotes -----------------------------------------------------

    private static BossFendaVisao visao(Ativa a, long agora) {
        BossFendaVisao visao = new BossFendaVisao();
        EventoBoss ev = a.ev;
        visao.eventoId = ev.id;
        visao.bossId = ev.bossId;
        visao.nomeKey = "bosses.fenda.nome";
        visao.estado = ev.fase.id();
        visao.dim = a.nivel.m_46472_().m_135782_().toString();
        double[] c = a.centro();
        visao.x = c[0];
        visao.y = c[1];
        visao.z = c[2];
        visao.fx = a.quadro.f[0];
        visao.fy = a.quadro.f[1];
        visao.fz = a.quadro.f[2];
        visao.raioAnel = (float) a.raioAnel;
        // Boss life is a fraction clamped to 0..1, and it is 1 when vidaMax is 0. For example, 300
        // of 1200 gives 0.25.
        visao.vidaBoss = (float) (ev.vidaMax > 0 ? Math.max(0, Math.min(1, ev.vida / ev.vidaMax)) : 1.0);
        visao.semente = a.semente;
        visao.noAnel = a.noAnel.size();
        visao.dentro = Math.max(a.dentro, SalaServico.lutadores(ev));
        visao.ancorasTotal = ev.ancoras.size();
        visao.ancorasCheias = ancorasCheias(ev);
        for (EventoBoss.Ancora anc : ev.ancoras) {
            visao.ancoras.add(new float[]{(float) anc.pos.f_82479_, (float) anc.pos.f_82480_,
                    (float) anc.pos.f_82481_, (float) anc.carga, anc.cheia ? 1.0f : 0.0f});
        }
        visao.inicioMs = a.inicioMs;
        visao.rasgoMs = a.rasgoMs;
        visao.zeroMs = a.zeroMs;
        visao.fimMs = a.fimMs;
        visao.agoraMs = agora;
        // In the collapse, escape and trail phases, faseMs carries the collapse time. Otherwise it
        // carries the sealing start.
        visao.faseMs = ev.fase == BossFase.COLAPSO || ev.fase == BossFase.FUGA
                || ev.fase == BossFase.RASTRO ? a.colapsoMs : a.selandoMs;
        visao.vitoria = a.vitoria;
        visao.entradaAberta = ev.fase.entradaAberta();
        visao.vidaExtraSeg = (float) cfg("vidaExtraSeg", 120.0);
        return visao;
    }

    /**
     * A player is near within raioAnel × pacotePertoK, which is 552 with the defaults. Players
     * farther away get this packet only when longo is true.
     */
    private static void enviar(Ativa a, long agora, boolean longo) {
        BossFendaVisao visao = visao(a, agora);
        String todos = null;
        double perto = a.raioAnel * cfg("pacotePertoK", 6.0);
        double[] c = a.centro();
        for (ServerPlayer player : a.nivel.m_6907_()) {
            double dx = player.m_20185_() - c[0];
            double dy = player.m_20186_() - c[1];
            double dz = player.m_20189_() - c[2];
            boolean ao = dx * dx + dy * dy + dz * dz <= perto * perto;
            if (!ao && !longo) continue;
            if (a.noAnel.contains(player.m_20148_()) || a.rotaAtiva.contains(player.m_20148_())) {
                // Quem está no anel ou em rota recebe a visão com os próprios dados.
                visao.voceNoAnel = a.noAnel.contains(player.m_20148_());
                visao.voceVooLivre = vooLivre(player);
                visao.voceNoAnelSeg = a.tempoAnel.getOrDefault(player.m_20148_(), 0.0).floatValue();
                BossesRede.enviar(player, 4, BossesRede.json(visao));
                // The per-player fields are reset right after each personal send, so the shared
                // string built later carries their defaults.
                visao.voceNoAnel = false;
                visao.voceVooLivre = false;
                visao.voceNoAnelSeg = 0f;
                continue;
            }
            // Os demais recebem a mesma visão, serializada uma só vez.
            if (todos == null) todos = BossesRede.json(visao);
            BossesRede.enviar(player, 4, todos);
        }
    }

    /**
     * Clearing both schedules and sending a full-level packet forces an immediate update. The next
     * sends then come on fixed 1 s and 2 s spacing, not the configured intervals.
     */
    private static void enviarATodos(Ativa a, long agora) {
        a.proximoLongeMs = 0;
        a.proximoPertoMs = 0;
        enviar(a, agora, true);
        a.proximoLongeMs = agora + 2_000L;
        a.proximoPertoMs = agora + 1_000L;
    }

    @SubscribeEvent
    public static void entrouNoEspaco(
            net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        // A player arriving in a rift's level gets its view at once. In the other rifts, the
        // player's last position and route membership are dropped, so the next sample cannot count
        // as a crossing.
        if (!BossesChave.ligada() || ATIVAS.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (Ativa a : ATIVAS.values()) {
            if (player.m_9236_() == a.nivel) {
                BossesRede.enviar(player, 4,
                        BossesRede.json(visao(a, System.currentTimeMillis())));
            } else {
                a.ultimaPos.remove(player.m_20148_());
                a.rotaAtiva.remove(player.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends the current view on login to players who are already in a rift's level.
        if (!BossesChave.ligada() || ATIVAS.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (Ativa a : ATIVAS.values()) {
            if (player.m_9236_() == a.nivel) {
                BossesRede.enviar(player, 4,
                        BossesRede.json(visao(a, System.currentTimeMillis())));
            }
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player from every rift. tempoAnel and creditoAncora are kept, so a returning
        // player keeps ring time and credit.
        if (ATIVAS.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID uuid = player.m_20148_();
        for (Ativa a : ATIVAS.values()) {
            a.ultimaPos.remove(uuid);
            a.noAnel.remove(uuid);
            a.rotaAtiva.remove(uuid);
            a.comWaypoint.remove(uuid);
            a.assentos.remove(uuid);
        }
    }

    // ---- rota --------------------------------------------------------

    public static boolean pedirRota(ServerPlayer player, EventoBoss ev) {
        // A null event targets the oldest open rift. The request is refused during sealing, when
        // the rift is ending, or when the player is outside the rift's level.
        Ativa a = ev != null ? ATIVAS.get(ev.id)
                : (ATIVAS.isEmpty() ? null : ATIVAS.values().iterator().next());
        if (player == null || a == null || !BossesChave.ligada()) return false;
        if (a.ev.fase == BossFase.SELANDO || a.ev.fase == BossFase.GOLPE_CONJUNTO || a.encerrando) {
            aviso(player, "bosses.fenda.selou");
            return false;
        }
        if (player.m_9236_() != a.nivel) {
            aviso(player, "bosses.fenda.so_no_espaco");
            return false;
        }
        double[] alvo = destino(a, player);
        Vec3 destino = new Vec3(alvo[0], alvo[1], alvo[2]);
        // The intermediate point comes from the fixed bodies between the player and the target,
        // and it is passed as null when FendaRegras returns none.
        double[] proxy = FendaRegras.intermediario(
                new double[]{player.m_20185_(), player.m_20186_(), player.m_20189_()},
                alvo, corposFixos());
        UUID uuid = player.m_20148_();
        // The navigation service rechecks valida, calls back to remove the player from rotaAtiva
        // when the route ends, and receives a scale cap (1..6) and a time limit (30..7200 s, 900
        // by default).
        boolean ok = CosmosNavigationService.solicitarPonto(
                player,
                a.rotaId(),
                destino,
                proxy == null ? null : new Vec3(proxy[0], proxy[1], proxy[2]),
                valida(a),
                () -> a.rotaAtiva.remove(uuid),
                cfg("pilotoEscalaMax", 3.0, 1.0, 6.0),
                (long) (cfg("pilotoLimiteSeg", 900.0, 30.0, 7200.0) * 1000L));
        if (ok) {
            a.rotaAtiva.add(player.m_20148_());
            // Quem pede rota também passa a ver o waypoint.
            if (a.comWaypoint.add(player.m_20148_())) {
                FendaWaypoint.mostrar(player, a);
            }
        }
        return ok;
    }

    private static Supplier<Boolean> valida(Ativa a) {
        // Evaluated at each check: a rift later reopened under the same id is a different object,
        // so old routes become invalid.
        return () -> BossesChave.ligada() && ATIVAS.get(a.ev.id) == a
                && !a.encerrando && a.ev.fase != BossFase.SELANDO
                && a.ev.fase != BossFase.GOLPE_CONJUNTO;
    }

    private static double[] destino(Ativa a, ServerPlayer player) {
        BossFase fase = a.ev.fase;
        // With the entry open, the target is 6 blocks before the centre along the frame's third
        // axis.
        if (fase == BossFase.ABERTURA || fase.entradaAberta()) {
            // Com a entrada aberta, a rota mira logo antes do buraco.
            return a.quadro.pt(0, 0, -6);
        }
        // Otherwise the player gets the lowest free seat. For example, seats {0, 1, 3} in use give
        // 2.
        int assento = a.assentos.computeIfAbsent(player.m_20148_(), k -> {
            Set<Integer> usados = new HashSet<>(a.assentos.values());
            int i = 0;
            while (usados.contains(i)) i++;
            return i;
        });
        double[] p = FendaRegras.assento(assento, a.raioAnel);
        return a.quadro.pt(p[0], p[1], p[2]);
    }

    private static void reroteiaParaEntrar(Ativa a) {
        // When the fight starts, players who are offline or whose target changed leave the set.
        // Everyone else has the point moved to the entry.
        for (UUID uuid : List.copyOf(a.rotaAtiva)) {
            ServerPlayer player = a.nivel.m_7654_().m_6846_().m_11259_(uuid);
            if (player == null || !a.rotaId().equals(CosmosNavigationService.target(player))) {
                a.rotaAtiva.remove(uuid);
                continue;
            }
            double[] p = a.quadro.pt(0, 0, -6);
            CosmosNavigationService.moverPonto(player, new Vec3(p[0], p[1], p[2]));
        }
    }

    private static void aviso(ServerPlayer player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }

    // ---- waypoint ----------------------------------------------------

    private static void rastrear(ServerPlayer player, String eventoId) {
        // An unknown or null event id falls back to the oldest open rift.
        if (!BossesChave.ligada() || ATIVAS.isEmpty()) return;
        Ativa a = eventoId != null && ATIVAS.containsKey(eventoId)
                ? ATIVAS.get(eventoId) : ATIVAS.values().iterator().next();
        if (a.comWaypoint.add(player.m_20148_())) {
            FendaWaypoint.mostrar(player, a);
        }
    }

    private static void rota(ServerPlayer player, String eventoId) {
        if (!BossesChave.ligada() || ATIVAS.isEmpty()) return;
        // An unknown id passes null, and pedirRota then takes the oldest rift.
        pedirRota(player, eventoId != null && ATIVAS.containsKey(eventoId)
                ? ATIVAS.get(eventoId).ev : null);
    }

    /** Waypoint da fenda, mostrado pelo Champions Core quando ele está carregado. */
    static final class FendaWaypoint {
        /**
         * One fixed id for every rift, so tirar can remove the waypoint without knowing which rift
         * showed it.
         */
        private static final ResourceLocation ID =
                ResourceLocation.fromNamespaceAndPath("dragonminez", "fenda_universal");

        private FendaWaypoint() {
        }

        static void mostrar(ServerPlayer player, Ativa a) {
            // Shows nothing unless the championscore mod is loaded. The marker sits on the block
            // containing the rift centre.
            if (!ModList.get().isLoaded("championscore")) return;
            double[] c = a.centro();
            WaypointOptions options = new WaypointOptions(
                    0xFFA78BFF, 0.85f, 0.0f, 1.2f, 100_000.0, true, true, true, true);
            WaypointPresentation presentation = new WaypointPresentation(
                    Component.m_237119_(), "minecraft:compass",
                    0.0, null, 100, true, 0);
            ChampionsWaypointApi.show(player, ID, new Waypoint(a.nivel.m_46472_(),
                    BlockPos.m_274561_(c[0], c[1], c[2]),
                    Component.m_237115_("bosses.fenda.nome"),
                    options, presentation));
        }

        static void tirar(ServerPlayer player) {
            if (ModList.get().isLoaded("championscore")) {
                ChampionsWaypointApi.remove(player, ID);
            }
        }
    }

    // ---- status ------------------------------------------------------

    static List<String> statusTexto() {
        // Calls limites(), which may compute and cache the Leviathan floor as a side effect.
        List<String> linhas = new ArrayList<>();
        Lugares.Pool pool = Lugares.pool;
        linhas.add("[fenda] lugares: " + (pool == null ? "ainda n\u00e3o medidos"
                : pool.cursor + "/" + pool.cands.size() + " medidos, setor " + pool.setor)
                + "; fendas abertas: " + ATIVAS.size());
        FendaRegras.Limites limites = limites();
        linhas.add(String.format(Locale.ROOT,
                "[fenda] ch\u00e3o do Leviat\u00e3: y %.0f (retirada + margem %.0f); centro da fenda: %s",
                pisoLeviataY(), cfg("margemLeviata", 64.0, 0.0, 4000.0),
                limites == null ? "nenhum (n\u00e3o abre)"
                        : String.format(Locale.ROOT, "y %.0f a %.0f", limites.yMin(), limites.yMax())));
        long agora = System.currentTimeMillis();
        for (Ativa a : ATIVAS.values()) {
            double[] c = a.centro();
            // When the rift has no exit, the distance is shown as −1.
            double daSaida = a.saida == null ? -1.0 : FendaRegras.len(FendaRegras.sub(c, a.saida));
            StringBuilder linha = new StringBuilder(String.format(Locale.ROOT,
                    "[fenda] %s %s fase=%s em %.0f %.0f %.0f, %.0f da sa\u00edda da Terra, anel %.0f, faltam %.1f s, no anel %d, dentro %d, \u00e2ncoras",
                    a.ev.id, a.ev.bossId, a.ev.fase.id(), c[0], c[1], c[2], daSaida, a.raioAnel,
                    (a.zeroMs - agora) / 1000.0, a.noAnel.size(), a.dentro));
            for (EventoBoss.Ancora ancora : a.ev.ancoras) {
                linha.append(String.format(Locale.ROOT, " %.0f%%", ancora.carga * 100.0));
            }
            linhas.add(linha.toString());
        }
        return linhas;
    }

    static String statusDe(ServerPlayer player) {
        // Reports whether the player is in any rift's ring and the largest ring time across rifts.
        // Ki shows −1 when the player has no stats data.
        boolean noAnel = false;
        double segundos = 0.0;
        for (Ativa a : ATIVAS.values()) {
            if (a.noAnel.contains(player.m_20148_())) noAnel = true;
            segundos = Math.max(segundos, a.tempoAnel.getOrDefault(player.m_20148_(), 0.0));
        }
        float ki = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map((StatsData data) -> data.getResources().getCurrentEnergy()).orElse(-1.0F);
        return String.format(Locale.ROOT,
                "[fenda] voc\u00ea: noAnel=%s %.0f s, vooLivre=%s, rota=%s, ki=%.0f, voando=%s",
                noAnel, segundos, vooLivre(player), CosmosNavigationService.active(player), ki,
                player.m_150110_().f_35935_);
    }

    /**
     * Teleports the player to a named spot of the oldest rift. Unknown names, or anchor indices
     * beyond the list, return null.
     */
    static String levar(ServerPlayer player, String lugar) {
        if (ATIVAS.isEmpty() || player == null) return null;
        Ativa a = ATIVAS.values().iterator().next();
        double[] p = switch (lugar) {
            case "anel" -> {
                double[] assento = FendaRegras.assento(0, a.raioAnel);
                yield a.quadro.pt(assento[0], assento[1], assento[2]);
            }
            case "dentro" -> a.quadro.pt(0, 0, 8);
            case "perto" -> a.quadro.pt(0, 0, 130);
            case "frente" -> a.quadro.pt(0, 0, 260);
            case "longe" -> a.quadro.pt(0, 0, 1200);
            case "atras" -> a.quadro.pt(0, 0, -80);
            case "lado" -> a.quadro.pt(240, 30, 60);
            case "saida" -> a.saida;
            case "longe3k", "longe7k", "longe25k" -> {
                // The offset is applied on two local axes. For example, 2100 puts the point about
                // 2970 from the centre, 5000 about 7070, and 17700 about 25030.
                double dist = lugar.equals("longe3k") ? 2100.0 : lugar.equals("longe7k") ? 5000.0 : 17700.0;
                double[] direita = a.quadro.pt(dist, 0, dist);
                double[] esquerda = a.quadro.pt(-dist, 0, dist);
                // Fica com o lado mais afastado do centro padrão da Terra.
                yield FendaRegras.len(FendaRegras.sub(direita, FendaRegras.v(0, 128, 0)))
                        > FendaRegras.len(FendaRegras.sub(esquerda, FendaRegras.v(0, 128, 0)))
                        ? direita : esquerda;
            }
            case "ancora0", "ancora1", "ancora2", "ancora3",
                 "ancora4", "ancora5", "ancora6", "ancora7" -> {
                // The seventh character is the anchor digit, so "ancora3" gives 3.
                int i = lugar.charAt(6) - '0';
                if (i >= a.ev.ancoras.size()) yield null;
                Vec3 pos = a.ev.ancoras.get(i).pos;
                yield new double[]{pos.f_82479_, pos.f_82480_, pos.f_82481_};
            }
            default -> null;
        };
        if (p == null) return null;
        double[] c = a.centro();
        double dx = c[0] - p[0];
        double dy = c[1] - p[1];
        double dz = c[2] - p[2];
        // Olhando para o centro da fenda.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        player.m_264318_(a.nivel, p[0], p[1], p[2], Set.of(), yaw, pitch);
        // Velocity is cleared after the teleport, so the player arrives standing still.
        player.m_20256_(Vec3.f_82478_);
        return String.format(Locale.ROOT, "%.0f %.0f %.0f, %.0f da fenda", p[0], p[1], p[2],
                Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    // ---- ciclo de vida -----------------------------------------------

    @SubscribeEvent
    public static void subiu(ServerStartingEvent event) {
        // Registers the phase listener, the "rota" and "fenda_rastrear" requests, the view hook
        // and the config-reload hook. Because of registrado, this happens once per process.
        if (registrado) return;
        registrado = true;
        BossesServico.ouvir(FendaServico::aoMudar);
        BossesRede.aoPedir("rota", FendaServico::rota);
        BossesRede.aoPedir("fenda_rastrear", FendaServico::rastrear);
        ligarVisao();
        BossesConfig.aoRecarregar(FendaServico::esquecerPiso);
    }

    private static void ligarVisao() {
        // Adds the ring count and anchor counts to the general boss view, but only for UNIVERSAL
        // events with an open rift.
        BossesServico.aoMontarVisao((ev, visao) -> {
            if (ev.categoria != BossCategoria.UNIVERSAL || !ATIVAS.containsKey(ev.id)) return;
            visao.noPortal = contagemNoAnel(ev);
            visao.ancorasCheias = ancorasCheias(ev);
            visao.ancorasTotal = ev.ancoras.size();
        });
    }

    @SubscribeEvent
    public static void desceu(ServerStoppingEvent event) {
        // Drops every rift, the site pool and the cached floor without calling fechar. registrado
        // stays set, so the handlers are not registered again.
        ATIVAS.clear();
        Lugares.limpar();
        esquecerPiso();
    }

}
