/*
 * Keeps the debris trail ("rastro") that a boss event leaves after a victory, plus a temporary TP
 * bonus for world-category wins. Phase changes drive it: on entering COLAPSO with a victory it
 * builds the rocks and publishes a view that cannot be collected yet; on entering RASTRO it opens
 * the trail in ATIVOS and, for MUNDIAL victories, starts the bonus. On each server tick end, every
 * active trail retries snapping rocks to the ground and moves nearby eligible players toward
 * collecting a rock, by flying through it or by staying in range. NASCEU and POSICOES carry the
 * visible start and the space positions from the implosion to the opening. Leaving either phase
 * drops that event's state, and server stop clears every map.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.servidor.BossFaseOuvinte;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.ChampionsCosmosSavedData;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RastroServico implements BossFaseOuvinte {

    /**
     * Minimum gap in ms between two "rastro_sem_vez" notices to the same player within one trail.
     */
    static final long AVISO_SEM_VEZ_MS = 10_000L;

    private RastroServico() {}

    /**
     * Mutable state of one event's trail, kept in ATIVOS while open and built fresh by novo for
     * each phase.
     */
    static final class Rastro {
        EventoBoss ev;
        RastroRegras.Config cfg;
        ServerLevel nivel;
        /**
         * One row per rock; at least x, y, z and a fourth value are read, and y is overwritten by
         * ground snapping.
         */
        double[][] pos;
        double cx;
        double cz;
        /**
         * Squared horizontal radius around (cx, cz) inside which players are checked each tick.
         */
        double raio2;
        long fimMs;
        /**
         * Earliest time of the next ground retry; it starts at 0, so the first tick retries at
         * once.
         */
        long proximoChaoMs;
        long visInicioMs;
        long coletaMs;
        /**
         * True once every rock had its ground height read, or from the start in space.
         */
        boolean chaoPronto;
        boolean espaco;
        final RastroRegras.Coletas coletas = new RastroRegras.Coletas();
        /**
         * Per-player collection progress, created on first approach and kept for the trail's life.
         */
        final Map<UUID, RastroRegras.Progresso> progresso = new HashMap<>();
        final Map<UUID, Long> avisoMs = new HashMap<>();
        /**
         * Block reason ("ip" or "conta") cached after the boss service refuses a player, checked
         * before coletas.
         */
        final Map<UUID, String> motivoDe = new HashMap<>();
    }

    /**
     * Open trails by event id; insertion order fixes the order in which tique visits them.
     */
    private static final Map<String, Rastro> ATIVOS = new LinkedHashMap<>();

    /**
     * Visible start time set at the implosion and removed by abrir, so the trail's view continues
     * from when the rocks appeared.
     */
    private static final Map<String, Long> NASCEU = new HashMap<>();

    /**
     * Space rock positions by event id, so the implosion and the trail use the same rocks.
     */
    private static final Map<String, double[][]> POSICOES = new HashMap<>();
    /**
     * Bonus end time in ms, keyed both by planet and by dimension string; expired entries stay
     * until server stop.
     */
    private static final Map<String, Long> BONUS = new HashMap<>();

    /**
     * One factor shared by every key: each iniciarBonus overwrites it, so an older bonus still
     * running takes the newest config value.
     */
    private static double fatorBonus = 1.2D;

    /**
     * Never reset in parou, so the listener is registered only once per process even if a server
     * starts again.
     */
    private static boolean ligado;

    @SubscribeEvent
    public static void subida(ServerStartingEvent event) {
        if (ligado) {
            return;
        }
        ligado = true;
        BossesServico.ouvir(new RastroServico());
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        ATIVOS.clear();
        NASCEU.clear();
        POSICOES.clear();
        BONUS.clear();
    }

    /** Fator de TP numa dim/planeta enquanto o bônus dessa chave vale; 1 noutro lugar,
     *  depois que expira ou com a chave dos bosses desligada. Só lê o mapa, sem mundo. */
    public static double fatorTp(String chave) {
        // Returns the neutral 1.0 when the feature is off, so callers can multiply by it
        // unconditionally.
        if (!BossesChave.ligada() || chave == null) {
            return 1.0;
        }
        Long fim = BONUS.get(chave);
        return fim == null ? 1.0 : RastroRegras.fatorTp(fim, fatorBonus, BossesServico.agoraMs());
    }

    /** Até quando o bônus de TP vale para essa chave (0 se não há/já expirou). */
    public static long bonusFimMs(String chave) {
        Long fim = BONUS.get(chave);
        // Expired entries are still in the map, so the end time is compared with the current time
        // here.
        return fim != null && fim > BossesServico.agoraMs() ? fim : 0L;
    }

    /** Fator e fim do bônus de TP para o jogador: o maior bônus vigente da dimensão dele
     *  ou de outra chave com o mesmo planeta de chão. {1, 0} sem bônus ou com o
     *  bonus_nativo desligado. */
    public static double[] bonusDoJogador(ServerPlayer jogador) {
        if (jogador == null || BONUS.isEmpty() || !BossesChave.ligada()) {
            return new double[] {1.0, 0.0};
        }

        // A config value of zero or below turns the player bonus off while fatorTp keeps working.
        if (BossesConfig.numero("cena", "bonus_nativo", 1.0) <= 0) {
            return new double[] {1.0, 0.0};
        }
        long agora = BossesServico.agoraMs();
        String dim = jogador.m_9236_().m_46472_().m_135782_().toString();
        // Reduces the dimension to a ground planet name, so a bonus stored under another dimension
        // key of the same planet also applies.
        String chaoMinha = chao(dim);
        long fim = 0L;
        for (Map.Entry<String, Long> b : BONUS.entrySet()) {
            if (b.getValue() == null || b.getValue() <= agora) {
                continue;
            }
            // For example, a player in "dragonminez:namek" matches a key equal to that string, and
            // also any other key whose chao result is "namek".
            boolean mesmaQueste = b.getKey().equals(dim)
                    || (chaoMinha != null && chaoMinha.equals(chao(b.getKey())));
            if (mesmaQueste) {
                // When several bonuses match, the latest end wins, and the factor is computed for
                // that end.
                fim = Math.max(fim, b.getValue());
            }
        }
        return fim <= 0L ? new double[] {1.0, 0.0}
                : new double[] {RastroRegras.fatorTp(fim, fatorBonus, agora), fim};
    }

    /**
     * Two fixed dimensions map to fixed names; any other dimension is resolved by GalacticService.
     */
    private static String chao(String dim) {
        if ("dragonminez:earth".equals(dim)) {
            return "terra";
        }
        if ("dragonminez:namek".equals(dim)) {
            return "namek";
        }
        return GalacticService.groundPlanet(dim);
    }

    /** Liga o bônus de TP no planeta e na dimensão do evento pelo tempo da config
     *  e publica o efeito "bonus". */
    private static void iniciarBonus(EventoBoss ev, RastroRegras.Config cfg, long agora) {
        // Overwrites the shared factor for every key, not only this event's.
        fatorBonus = cfg.fatorTp;
        long fim = agora + cfg.bonusMs;
        // Both keys get the same end, so fatorTp works with a planet key or a dimension key.
        BONUS.put(ev.planeta, fim);
        if (ev.nivel != null) {
            BONUS.put(ev.nivel.m_46472_().m_135782_().toString(), fim);
        }
        BossFxVisao fx = MundoFxServico.novo(ev, "bonus", agora, cfg.bonusMs);
        JsonObject d = new JsonObject();
        d.addProperty("planeta", ev.planeta);
        d.addProperty("fator", cfg.fatorTp);
        MundoFxServico.publicar(fx, d);
    }

    @Override
    public void aoMudar(EventoBoss ev, BossFase de, BossFase para) {
        if (!BossesChave.ligada()) {
            return;
        }
        long agora = BossesServico.agoraMs();

        // COLAPSO only shows the rocks; no entry goes into ATIVOS, so nothing can be collected
        // until RASTRO.
        if (para == BossFase.COLAPSO) {
            if (ev.vitoria) {
                rochasDaImplosao(ev, RastroRegras.Config.ler(), agora);

            }
            return;
        }
        // This returns before the cleanup below, so a COLAPSO→RASTRO change keeps NASCEU and
        // POSICOES for abrir.
        if (para == BossFase.RASTRO) {
            RastroRegras.Config cfg = RastroRegras.Config.ler();

            if (ev.vitoria && ev.categoria == BossCategoria.MUNDIAL) {
                iniciarBonus(ev, cfg, agora);
            }
            // Called for losses too; abrir returns early on a loss after clearing NASCEU.
            abrir(ev, cfg, agora);
            return;
        }

        // Any change out of either phase to another phase ends the trail and removes its published
        // "rastro" effect.
        if (de == BossFase.RASTRO || de == BossFase.COLAPSO) {
            ATIVOS.remove(ev.id);
            NASCEU.remove(ev.id);
            POSICOES.remove(ev.id);
            MundoFxServico.tirar(ev.id, "rastro");
        }
    }

    /**
     * Space rocks reuse the stored positions when their count still matches the config; otherwise
     * they are generated from a seed of the event id's hash, checked for reachability and stored.
     * Ground rocks are laid out from the event's yaw.
     */
    private static Rastro novo(EventoBoss ev, RastroRegras.Config cfg) {
        boolean espaco = ev.categoria == BossCategoria.UNIVERSAL;
        Rastro r = new Rastro();
        r.ev = ev;
        r.cfg = cfg;
        r.nivel = ev.nivel;
        r.espaco = espaco;
        // no espaço as posições ficam guardadas para a implosão e o rastro usarem as mesmas
        double[][] fixas = espaco ? POSICOES.get(ev.id) : null;
        // A count change in the config between the two phases makes the stored positions unusable,
        // so they are regenerated.
        if (fixas != null && fixas.length == cfg.destrocosEspaco) {

            // Copied, so changes to r.pos never reach the stored array.
            r.pos = copia(fixas);
        } else if (espaco) {
            r.pos = RastroRegras.posicoesEspaco(
                    cfg.destrocosEspaco, ev.centro.f_82479_, ev.centro.f_82480_, ev.centro.f_82481_,
                    ev.id.hashCode());
            alcancaveisNoEspaco(r, cfg);
            POSICOES.put(ev.id, copia(r.pos));
        } else {
            r.pos = RastroRegras.posicoes(cfg.destrocosChao, ev.centro.f_82479_, ev.centro.f_82480_,
                    ev.centro.f_82481_, CenaMundialServico.yawDoPonto(ev));
        }
        r.cx = ev.centro.f_82479_;
        r.cz = ev.centro.f_82481_;
        // Base radius is 220 in space and 70 on the ground, grown to the farthest rock plus 40; a
        // ground rock at dx=30, dz=40 gives 50+40=90, so raio2=8100.
        double atlas = espaco ? 220D : 70D;
        for (double[] p : r.pos) {
            atlas = Math.max(atlas, Math.hypot(p[0] - r.cx, p[2] - r.cz) + 40D);
        }
        r.raio2 = atlas * atlas;

        // no espaço não há chão a acertar
        r.chaoPronto = espaco;
        return r;
    }

    /**
     * Deep copy: each row is cloned, so both arrays can be changed independently.
     */
    private static double[][] copia(double[][] src) {
        double[][] novo = new double[src.length][];
        for (int i = 0; i < src.length; i++) {
            novo[i] = src[i].clone();
        }
        return novo;
    }

    /**
     * Builds the height limits and the nearby solid bodies, then lets RastroRegras.alcancaveis
     * adjust r.pos in place and report how many rocks it changed.
     */
    private static void alcancaveisNoEspaco(Rastro r, RastroRegras.Config cfg) {
        ServerLevel nivel = r.nivel;
        if (nivel == null) {
            return;
        }

        // With a negative margemY these stay 1 and 0 and are passed on as they are.
        double menor = 1;
        double maior = 0;
        if (cfg.margemY >= 0) {
            menor = nivel.m_141937_() + cfg.margemY;
            maior = nivel.m_151558_() - cfg.margemY;
        }
        double[][] corpos = null;
        if (cfg.folgaCorpos >= 0) {

            // A failure while reading cosmos bodies is only logged; corpos stays null and the
            // height check still runs.
            try {
                corpos = corposSolidos(nivel, r.ev.centro.f_82479_, r.ev.centro.f_82480_, r.ev.centro.f_82481_,
                        140.0 + cfg.folgaCorpos);
            } catch (RuntimeException | LinkageError ex) {
                LoggerFactory.getLogger("DMZ/Bosses")
                        .warn("rastro: sem os corpos do cosmos para conferir as rochas ({})", ex.toString());
            }
        }
        int tiradas = RastroRegras.alcancaveis(r.pos, corpos, cfg.folgaCorpos, menor, maior);
        if (tiradas > 0) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .info("[Bosses] {}: {} rocha(s) do Rastro tirada(s) de dentro de corpo do cosmos ou da borda da altura",
                            r.ev.id, tiradas);
        }
    }

    /**
     * Returns null outside the configured space dimension; otherwise returns rows {x, y, z,
     * radius} for bodies whose collision sphere, enlarged by 10%, comes within raio of the center.
     * Bodies come from the fixed definitions and from every procedural sector under a square of
     * half-side raio+64, and are de-duplicated by id.
     */
    private static double[][] corposSolidos(ServerLevel nivel,
                                            double cx, double cy, double cz, double raio) {
        if (!nivel.m_46472_().m_135782_().toString().equals(
                ChampionsCosmosConfig.get().spaceDimension)) {
            return null;
        }
        List<double[]> corpos = new ArrayList<>();
        HashSet<String> vistos = new HashSet<>();

        Consumer<CosmosBodyDefinition> junta = c -> {
            // Bodies without a positive collision radius are skipped, and the vistos set drops an
            // id seen before, since a body may appear in both sources.
            if (c == null || c.collisionRadius() <= 0D || !vistos.add(c.id())) {
                return;
            }
            double rc = c.collisionRadius() * 1.1D;
            double d = Math.sqrt(square(c.x() - cx) + square(c.y() - cy) + square(c.z() - cz));
            if (d <= raio + rc) {
                corpos.add(new double[] {c.x(), c.y(), c.z(), rc});
            }
        };

        for (CosmosBodyDefinition c : ChampionsCosmosService.definitions()) {
            junta.accept(c);
        }

        // Kept at least 1 so floorDiv below cannot divide by zero.
        int chuckNuke = Math.max(1, ChampionsCosmosService.proceduralSectorSize());
        double margem = raio + 64D;
        int cx0 = (int) Math.floor(cx - margem);
        int cx1 = (int) Math.floor(cx + margem);
        int cz0 = (int) Math.floor(cz - margem);
        int cz1 = (int) Math.floor(cz + margem);
        ChampionsCosmosSavedData save = ChampionsCosmosSavedData.get(
                nivel.m_7654_().m_129783_());
        Set<String> registrados = save.persistentIds();
        // For example, cx=100 and raio=140 give margem=204, so x runs from -104 to 304; with
        // sectors of 256 that is sx = -1, 0, 1.
        for (int sx = Math.floorDiv(cx0, chuckNuke); sx <= Math.floorDiv(cx1, chuckNuke); sx++) {
            for (int sz = Math.floorDiv(cz0, chuckNuke); sz <= Math.floorDiv(cz1, chuckNuke); sz++) {
                for (CosmosBodyDefinition c :
                        ChampionsCosmosRegistry.spacedProcedural(nivel.m_7328_(), sx, sz, registrados)) {
                    junta.accept(c);
                }
            }
        }
        return corpos.toArray(new double[0][]);
    }

    private static double square(double v) {
        return v * v;
    }

    /**
     * The rocks become visible implodeMs after the phase start; collection time is the phase end,
     * or start+implodeMs if no end is set. With start 1000, no end and implodeMs 3000, both are
     * 4000 and the view ends at 4000+rastroMs.
     */
    private static void rochasDaImplosao(EventoBoss ev, RastroRegras.Config cfg, long agora) {
        if (ev.nivel == null || ev.centro == null) {
            return;
        }
        long inicio = ev.faseInicioMs > 0L ? ev.faseInicioMs : agora;
        long fimAba = ev.faseFimMs > inicio ? ev.faseFimMs : inicio + cfg.implodeMs;
        Rastro r = novo(ev, cfg);
        r.visInicioMs = inicio + cfg.implodeMs;
        r.coletaMs = fimAba;

        r.fimMs = Math.max(fimAba, r.visInicioMs) + cfg.rastroMs;
        NASCEU.put(ev.id, r.visInicioMs);

        publicarDestrocos(ev, r, false);
    }

    /**
     * NASCEU is removed before the checks, so a loss or missing world still drops it.
     */
    static void abrir(EventoBoss ev, RastroRegras.Config cfg, long agora) {
        Long nasceu = NASCEU.remove(ev.id);
        if (!ev.vitoria || ev.nivel == null || ev.centro == null) {
            return;
        }
        Rastro r = novo(ev, cfg);
        long inicio = ev.faseInicioMs > 0L ? ev.faseInicioMs : agora;

        // Uses the phase end when it lies after the start, otherwise rastroMs from the start.
        r.fimMs = inicio + (ev.faseFimMs > inicio ? ev.faseFimMs - inicio : cfg.rastroMs);
        r.coletaMs = inicio;

        r.visInicioMs = nasceu != null ? nasceu : inicio;
        // Snaps once now; rocks in places not yet readable are retried from tique.
        acertarChao(r);
        ATIVOS.put(ev.id, r);
        publicarDestrocos(ev, r, true);
    }

    /**
     * Publishes the rocks with their timing and flight settings; coordinates are rounded to one
     * decimal, so 12.345 becomes 12.3.
     */
    private static void publicarDestrocos(EventoBoss ev, Rastro r, boolean rastro) {
        BossFxVisao fx = MundoFxServico.novo(ev, "rastro", r.visInicioMs, r.fimMs - r.visInicioMs);
        JsonObject d = new JsonObject();
        d.addProperty("cat", ev.categoria.id());
        d.addProperty("coleta", rastro);

        d.addProperty("coletaMs", r.coletaMs);
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            d.addProperty("campo", r.cfg.campo);
        }
        d.addProperty("segurar", r.cfg.segurarMs);
        d.addProperty("voo", r.cfg.vooMs);
        d.addProperty("raioChao", r.cfg.raioChao);
        d.addProperty("raioVoo", r.cfg.raioVoo);
        // Sent only when true, so clients see no "vooSempre" key on the ground.
        if (r.espaco && r.cfg.espacoSempreVoo) {
            d.addProperty("vooSempre", true);
        }
        JsonArray arr = new JsonArray();
        for (double[] p : r.pos) {
            JsonArray a = new JsonArray();
            a.add(Math.round(p[0] * 10D) / 10D);
            a.add(Math.round(p[1] * 10D) / 10D);
            a.add(Math.round(p[2] * 10D) / 10D);
            a.add(Math.round(p[3] * 10D) / 10D);
            arr.add(a);
        }
        d.add("d", arr);
        MundoFxServico.publicar(fx, d);
    }

    /**
     * Sets each rock's y to the top of MOTION_BLOCKING_NO_LEAVES at its column and returns true if
     * any y moved by more than 0.01. Positions where m_46805_ is false are skipped and leave
     * chaoPronto false, so a later call retries them.
     */
    private static boolean acertarChao(Rastro r) {
        if (r.chaoPronto) {
            return false;
        }
        boolean tudoCarregado = true;
        boolean mudou = false;
        for (double[] p : r.pos) {
            BlockPos bp = BlockPos.m_274561_(p[0], 0, p[2]);
            if (!r.nivel.m_46805_(bp)) {
                tudoCarregado = false;
                continue;
            }
            double chao = r.nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bp.m_123341_(), bp.m_123343_());
            if (Math.abs(chao - p[1]) > 0.01D) {
                p[1] = chao;
                mudou = true;
            }
        }
        r.chaoPronto = tudoCarregado;
        return mudou;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END || ATIVOS.isEmpty() || !BossesChave.ligada()) {
            return;
        }
        long agora = BossesServico.agoraMs();
        // Iterates a copy, so expired trails can be removed from ATIVOS inside the loop without a
        // ConcurrentModificationException.
        for (Rastro r : new ArrayList<>(ATIVOS.values())) {
            if (agora > r.fimMs) {
                ATIVOS.remove(r.ev.id);
                continue;
            }
            try {
                passo(r, agora);
            } catch (RuntimeException | LinkageError ex) {
                LoggerFactory.getLogger("DMZ/Bosses").warn("rastro: {}", ex.toString());
            }
        }
    }

    private static void passo(Rastro r, long agora) {
        // Retries the ground at most every 2000 ms and republishes only if a height changed.
        if (!r.chaoPronto && agora >= r.proximoChaoMs) {
            r.proximoChaoMs = agora + 2000L;
            if (acertarChao(r)) {
                publicarDestrocos(r.ev, r, true);

            }
        }
        for (ServerPlayer jogador : r.nivel.m_6907_()) {
            double dx = jogador.m_20185_() - r.cx;
            double dz = jogador.m_20189_() - r.cz;
            // Squared horizontal distance only; height does not limit who is checked.
            if ((dx * dx + dz * dz) > r.raio2) {
                continue;
            }
            if (jogador.m_5833_() || !jogador.m_6084_() || caido(jogador)) {
                continue;
            }
            String conta = jogador.m_20148_().toString();
            String ip = ip(jogador);
            String barrado = r.motivoDe.get(jogador.m_20148_());
            // The cached reason comes first; otherwise coletas decides by account or IP.
            if (barrado == null) {
                barrado = r.coletas.motivo(conta, ip);
            }
            if (barrado != null) {
                avisarSemVez(r, jogador, barrado, agora);
                continue;
            }
            // In space with espacoSempreVoo set, every player counts as flying.
            boolean voando = (r.espaco && r.cfg.espacoSempreVoo) || voando(jogador);
            RastroRegras.Progresso prog = r.progresso.computeIfAbsent(
                    jogador.m_20148_(), u -> new RastroRegras.Progresso());
            // In flight-pass mode passoVoo returns the index of the rock crossed, or a negative
            // value; the range logic below is then skipped.
            if (voando && r.cfg.vooPassagem) {
                int cruzou = RastroRegras.passoVoo(r.cfg, prog, r.pos,
                        jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(),
                        jogador.m_20206_());
                if (cruzou >= 0) {
                    coletar(r, jogador, conta, ip, cruzou, agora);
                }
                continue;
            }
            int alcance = RastroRegras.aoAlcance(r.cfg, r.pos,
                    jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(), voando);
            RastroRegras.lembrar(prog, jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_());
            // alvo is reset before collecting, so the next rock starts with no target.
            if (RastroRegras.passo(r.cfg, prog, alcance, voando, jogador.m_6144_(), agora)) {
                prog.alvo = -1;
                coletar(r, jogador, conta, ip, alcance, agora);
            }
        }
    }

    /**
     * Sends a zero-length notice at the trail center, at most once per AVISO_SEM_VEZ_MS per
     * player.
     */
    private static void avisarSemVez(Rastro r, ServerPlayer jogador, String motivo, long agora) {
        Long ultimo = r.avisoMs.get(jogador.m_20148_());
        if (ultimo != null && agora - ultimo < AVISO_SEM_VEZ_MS) {
            return;
        }
        r.avisoMs.put(jogador.m_20148_(), agora);

        BossFxVisao fx = new BossFxVisao();
        fx.eventoId = r.ev.id;
        fx.fx = "rastro_sem_vez";
        fx.dim = r.nivel.m_46472_().m_135782_().toString();
        fx.x = r.cx;
        fx.y = r.ev.centro == null ? 0 : r.ev.centro.f_82480_;
        fx.z = r.cz;
        fx.inicioMs = agora;
        fx.duracaoMs = 0L;
        JsonObject d = new JsonObject();
        d.addProperty("motivo", motivo);
        MundoFxServico.enviar(jogador, fx, d);
    }

    /**
     * Asks the boss service. "ja_coletou" or "ip" marks the player locally, caches the reason and
     * clears avisoMs so the notice goes out at once. Any other reply except "ok" changes nothing,
     * so the player can try again.
     */
    private static void coletar(Rastro r, ServerPlayer jogador, String conta, String ip, int quantas, long agora) {
        String resp = BossesServico.coletaRastro(jogador, r.ev);
        if ("ja_coletou".equals(resp) || "ip".equals(resp)) {
            r.coletas.marcar(conta, ip);
            String motivo = "ip".equals(resp) ? "ip" : "conta";
            r.motivoDe.put(jogador.m_20148_(), motivo);
            r.avisoMs.remove(jogador.m_20148_());
            avisarSemVez(r, jogador, motivo, agora);
            return;
        }
        if (!"ok".equals(resp)) {
            return;
        }
        r.coletas.marcar(conta, ip);
        // Setting the time now holds back any block notice to this player for AVISO_SEM_VEZ_MS
        // after a successful collection.
        r.avisoMs.put(jogador.m_20148_(), agora);

        BossFxVisao fx = new BossFxVisao();
        fx.eventoId = r.ev.id;
        fx.fx = "coletou";
        fx.dim = r.nivel.m_46472_().m_135782_().toString();
        // The "coletou" effect is placed at the collected rock; quantas is a rock index, not a
        // count.
        fx.x = r.pos[quantas][0];
        fx.y = r.pos[quantas][1];
        fx.z = r.pos[quantas][2];
        fx.inicioMs = agora;
        fx.duracaoMs = 1500L;
        JsonObject d = new JsonObject();
        d.addProperty("i", quantas);
        MundoFxServico.enviar(jogador, fx, d);
    }

    private static String ip(ServerPlayer jogador) {
        try {
            return jogador.m_9239_();
        } catch (RuntimeException ex) {
            return "";
        }
    }

    private static boolean caido(ServerPlayer jogador) {
        try {
            return EstadoCaido.caido(jogador);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    /**
     * False whenever m_20096_ is true; otherwise true if the m_150110_ flag is set or the "fly"
     * skill is active in the player's stats, and false if reading the stats fails.
     */
    static boolean voando(ServerPlayer jogador) {
        if (jogador.m_20096_()) {
            return false;
        }
        if (jogador.m_150110_().f_35935_) {
            return true;
        }
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
            return data != null && data.getSkills().isSkillActive("fly");
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    public static int coletasDe(String eventoId) {
        // Only open trails count, so this is 0 during COLAPSO and after the trail expires.
        Rastro r = ATIVOS.get(eventoId);
        return r == null ? 0 : r.coletas.total();
    }
}
