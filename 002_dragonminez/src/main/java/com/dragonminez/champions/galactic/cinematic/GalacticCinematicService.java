package com.dragonminez.champions.galactic.cinematic;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.GalacticDefinition;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.galactic.GalacticInvasionEvent;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.champions.galactic.cinematic.client.GalacticOrbit;
import com.dragonminez.champions.network.GalacticCinematicS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Conduz as cenas das invasões galácticas: a abertura orbital ao redor da fenda, a
 * abertura em terra e a cena do rompimento. O servidor prende cada espectador no seu
 * lugar e conduz o relógio; os clientes recebem o plano da cena.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticCinematicService {

    /** Predicados que, se verdadeiros, deixam o jogador de fora da cena. */
    public static final List<Predicate<ServerPlayer>> BLOCKERS = new ArrayList<>();

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicLong IDS = new AtomicLong();
    private static final String[] ROTAS = {"borda", "lua", "abismo"};
    private static final int FALL_TICKS = 56;
    /** Modelos da primeira onda que entram no plano da cena. */
    private static final Set<String> MODELOS = Set.of(
            "saga_friezasoldier01", "saga_friezasoldier02", "saga_friezasoldier03",
            "saga_ginyu", "saga_jeice", "saga_burter", "saga_recoome", "saga_guldo",
            "saga_cooler", "saga_salza", "saga_neiz", "saga_dore");

    /** Um espectador e o resto do seu estado, guardado para devolver do jeito que estava. */
    private static final class Viewer {
        final ServerPlayer p;
        final Vec3 lugar;
        final float yaw;
        final float pitch;
        final boolean semGravidadeAntes;
        boolean pulou;

        Viewer(ServerPlayer p, Vec3 lugar, float yaw, float pitch) {
            this.p = p;
            this.lugar = lugar;
            this.yaw = yaw;
            this.pitch = pitch;
            // This is read before any scene changes it, so solta can restore it later.
            this.semGravidadeAntes = p.m_20068_();
        }
    }

    /** A cena de uma invasão e os seus espectadores. */
    private static final class Session {
        final long id;
        final GalacticInvasion inv;
        final GalacticCinematicPlan plan;
        final long start;
        /** Cena no espaço: os espectadores ficam sem gravidade. */
        final boolean espaco;
        final int duracao;
        /** Cena aberta depois do fim da invasão; o fim da invasão não a encerra. */
        boolean aposFim;
        final Map<UUID, Viewer> viewers = new LinkedHashMap<>();
        /** Mobs da invasão parados durante a cena. */
        final Set<UUID> parados = new HashSet<>();

        Session(long id, GalacticInvasion inv, GalacticCinematicPlan plan, long start,
                boolean espaco, int duracao) {
            this.id = id;
            this.inv = inv;
            this.plan = plan;
            this.start = start;
            this.espaco = espaco;
            this.duracao = duracao;
        }

        /**
         * This is the number of ticks since the scene started, on the galactic cutscene clock.
         */
        long t() {
            return relogio(inv.level().m_7654_()) - start;
        }
    }

    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Session> BY_PLAYER = new HashMap<>();

    /**
     * A órbita de uma invasão no espaço, mantida para quem chega depois e para a fenda
     * que fica aberta depois do fim.
     */
    private static final class Orbita {
        final GalacticInvasion inv;
        final GalacticCinematicPlan plan;
        final long start;
        /** Quando a órbita acabou; -1 enquanto a batalha ainda corre. */
        long fim = -1;
        /** Quando a fenda fecha de vez; -1 enquanto a invasão não resolveu a fenda. */
        long fecha = -1;
        /**
         * This stays empty until the invasion ends, and rompida() reads it.
         */
        String resultado = "";
        /** O mundo de chão que bate com esta órbita, se houver um. */
        String chao = "";

        Orbita(GalacticInvasion inv, GalacticCinematicPlan plan, long start) {
            this.inv = inv;
            this.plan = plan;
            this.start = start;
        }

        /** Resultados em que a fenda fica aberta depois do fim. */
        boolean rompida() {
            return "breach".equals(resultado) || "defeat".equals(resultado) || "timeout".equals(resultado);
        }
    }

    private static final Map<String, Orbita> ORBITAS = new HashMap<>();
    /** Órbitas cuja fenda continua aberta, à espera de um mundo que bata com ela. */
    private static final Map<String, Orbita> ROMPIDAS = new HashMap<>();
    /** As invasões em terra que continuam a fenda que estas órbitas deixaram. */
    private static final Map<String, Orbita> CONTINUACOES = new HashMap<>();
    /**
     * With the 20 ticks per second used for t0, this is 20 minutes of waiting for a ground
     * invasion. ROMPIDA_MAX_TICKS is 90 minutes once one continues the rift, and SEM_FASE2_TICKS
     * is 12 seconds after a defeat or timeout.
     */
    private static final int ROMPIDA_ESPERA_TICKS = 24000;
    private static final int ROMPIDA_MAX_TICKS = 108000;
    private static final int SEM_FASE2_TICKS = 240;

    private GalacticCinematicService() {
    }

    /** O jogador está em alguma cena galáctica. */
    public static boolean busy(Player p) {
        return BY_PLAYER.containsKey(p.m_20148_());
    }

    /** O jogador está na cena e ainda não a pulou. */
    public static boolean locked(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null) return false;
        Viewer v = s.viewers.get(p.m_20148_());
        return v != null && !v.pulou;
    }

    @SubscribeEvent
    public static void intro(GalacticInvasionEvent.Intro e) {
        try {
            if (e.invasion().inSpace()) {
                iniciarOrbita(e.invasion(), e.waiting());
            } else {
                iniciar(e.invasion(), e.waiting());
            }
        } catch (RuntimeException falha) {
            LOGGER.error("Galactic opening for {} failed to start; the invasion goes on without it", e.invasion().id(), falha);
        }
    }

    /**
     * The id hash is multiplied as a long, XORed with the level value and truncated to its low 32
     * bits. The same invasion on the same tick always gives the same seed, and the seed drives
     * formation, routes and landing jitter.
     */
    private static int semente(GalacticInvasion inv) {
        return (int) (inv.id().hashCode() * 2654435761L ^ inv.level().m_46467_());
    }

    /**
     * Abre a cena orbital ao redor da fenda. Quem pode assistir é levado à formação; os
     * demais jogadores do nível recebem a cena como ambiente.
     */
    private static void iniciarOrbita(GalacticInvasion inv, List<ServerPlayer> waiting) {
        // A repeated intro for the same invasion is ignored.
        if (SESSIONS.containsKey(inv.id()) || ORBITAS.containsKey(inv.id())) return;
        ServerLevel level = inv.level();
        List<ServerPlayer> quem = new ArrayList<>();
        for (ServerPlayer p : waiting) if (podeAssistir(p) && !p.m_20159_()) quem.add(p);
        List<ServerPlayer> outros = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (!quem.contains(p) && p.m_6084_() && !p.m_9232_()) outros.add(p);
        }
        // Returning here records no orbit, so later arrivals see nothing for this invasion.
        if (quem.isEmpty() && outros.isEmpty()) return;

        int semente = semente(inv);
        GalacticCinematicPlan plan = new GalacticCinematicPlan();
        plan.fase = 1;
        plan.id = IDS.incrementAndGet();
        plan.invasao = inv.id();
        plan.semente = semente;
        plan.dimensao = level.m_46472_().m_135782_().toString();
        plan.faccao = faccao(inv.definition());
        /** O mundo do corpo celeste da invasão. */
        String corpo = inv.body();
        plan.mundo = corpo.endsWith(":earth") ? "terra" : corpo.endsWith(":namek") ? "namek" : "outro";
        /** O corpo celeste ao redor do qual a fenda está, se houver. */
        CosmosBodyDefinition def =
                corpo.isEmpty() ? null : ChampionsCosmosService.definition(corpo);
        Vec3 c = inv.center();
        plan.fenda = c;
        plan.planeta = (def == null) ? null : new Vec3(def.x(), def.y(), def.z());
        double[] C = plan.planeta == null ? null
                : new double[]{plan.planeta.f_82479_, plan.planeta.f_82480_, plan.planeta.f_82481_};
        GalacticOrbit.Quadro Q = GalacticOrbit.quadro(new double[]{c.f_82479_, c.f_82480_, c.f_82481_}, C, semente);
        plan.centro = new Vec3(Q.F[0], Q.F[1], Q.F[2]);
        // This inverts the facing that pousos uses, frente = (-sin az, 0, cos az), so the azimuth
        // points along Q.k in the horizontal plane.
        plan.azimute = (float) Math.toDegrees(Math.atan2(-Q.k[0], Q.k[2]));
        // The group count is clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
        plan.bocas = Math.max(1, Math.min(8, inv.definition().landing().groups()));

        /** Os modelos conhecidos da primeira onda. */
        for (GalacticDefinition.Unit u : inv.definition().waves().get(0).units()) {
            // Only the part after the first colon is compared, so "ns:saga_ginyu" becomes
            // "saga_ginyu". A repeated model is added once.
            String m = u.entity().contains(":") ? u.entity().substring(u.entity().indexOf(':') + 1) : u.entity();
            if (MODELOS.contains(m) && !plan.onda1.contains(m)) plan.onda1.add(m);
        }

        // The closest players take the first slots returned by formacao.
        quem.sort(Comparator.comparingDouble(p1 -> p1.m_20182_().m_82557_(plan.centro)));

        List<GalacticOrbit.Lugar> lugares = GalacticOrbit.formacao(Q, quem.size());
        Session s = new Session(plan.id, inv, plan, relogio(level.m_7654_()), true, 370);
        for (int i = 0; i < quem.size(); i++) {
            ServerPlayer p = quem.get(i);
            GalacticOrbit.Lugar l = lugares.get(i);
            Vec3 lugar = new Vec3(l.p()[0], l.p()[1], l.p()[2]);

            // espera ranges over 0..2 and guarda over 0..4. Example: with semente & 3 = 1 and i =
            // 2, espera = (4 + 1) mod 3 = 2.
            int espera = Math.floorMod(i * 2 + (semente & 3), 3);
            int guarda = Math.floorMod(i * 3 + (semente & 7), 5);
            plan.defensores.add(new GalacticCinematicPlan.Defensor(p.m_20148_(), p.m_36316_().getName(),
                    poder(p), lugar, l.yaw(), espera, guarda));
            s.viewers.put(p.m_20148_(), new Viewer(p, lugar, l.yaw(), l.pitch()));
        }
        // Players who could not be placed are not simply lost. They join outros and receive the
        // ambient version of the scene.
        outros.addAll(levarAFormacao(level, s));

        /** As bocas da fenda, em ordem, viram os pontos da primeira onda. */
        ArrayList<GalacticOrbit.Boca> bocas = new ArrayList<>(
                GalacticOrbit.bocas(Q, semente, plan.bocas));
        bocas.sort(Comparator.comparingInt(b1 -> b1.ordem));
        List<Vec3> pontos = new ArrayList<>();
        for (GalacticOrbit.Boca b : bocas) pontos.add(new Vec3(b.p[0], b.p[1], b.p[2]));
        inv.holdIntro(340);
        inv.planFirstWave(pontos, 4, null);

        // The orbit is recorded even when nobody ends up in the formation, so players who arrive
        // later still get it through ambiente.
        ORBITAS.put(inv.id(), new Orbita(inv, plan, s.start));
        String json = plan.json();
        if (!s.viewers.isEmpty()) {
            SESSIONS.put(inv.id(), s);
            for (Viewer v : s.viewers.values()) {
                BY_PLAYER.put(v.p.m_20148_(), s);
                hold(s, v, true);
                NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 0, json), v.p);
            }
        }
        for (ServerPlayer p : outros) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(plan.id, 3, json), p);
        }
    }

    /**
     * The ground opening places viewers in two curved rows in front of the centre, with landings
     * ahead of them. Nothing opens if the dimension has no ground planet or nobody can watch.
     */
    private static void iniciar(GalacticInvasion inv, List<ServerPlayer> waiting) {
        if (SESSIONS.containsKey(inv.id())) return;
        ServerLevel level = inv.level();
        String dim = level.m_46472_().m_135782_().toString();
        String mundo = GalacticService.groundPlanet(dim);
        if (mundo == null) return;

        List<ServerPlayer> quem = new ArrayList<>();
        for (ServerPlayer p : waiting) if (podeAssistir(p)) quem.add(p);
        if (quem.isEmpty()) return;

        int semente = semente(inv);
        GalacticCinematicPlan plan = new GalacticCinematicPlan();
        plan.id = IDS.incrementAndGet();
        plan.invasao = inv.id();
        plan.semente = semente;
        plan.dimensao = dim;
        plan.mundo = mundo;
        plan.faccao = faccao(inv.definition());
        plan.rota = ROTAS[Math.floorMod(semente, ROTAS.length)];
        // This is set only when comecou has already linked this invasion to a breached orbit
        // before the intro arrives.
        if (CONTINUACOES.containsKey(inv.id())) plan.modo = "rompimento";

        Vec3 c = inv.center();
        plan.centro = new Vec3(c.f_82479_, chao(level, c.f_82479_, c.f_82481_, c.f_82480_), c.f_82481_);

        /** Se os pousos não cabem no terreno, tenta outro ângulo. */
        Random r = new Random(semente);
        float az0 = r.nextFloat() * 360f;
        List<Vec3> pontos = null;
        // Twelve tries 30° apart cover the full circle once. The Random is shared, so each try
        // draws fresh jitter, yet the whole sequence repeats for the same seed.
        for (int i = 0; i < 12 && pontos == null; i++) {
            float az = az0 + i * 30f;
            List<Vec3> ps = pousos(level, plan.centro, az, r);
            if (ps != null) {
                plan.azimute = az;
                pontos = ps;
            }
        }
        // With no fitting angle there are no landing points, and planFirstWave is skipped below.
        if (pontos == null) {
            plan.azimute = az0;
            pontos = List.of();
        }
        for (int g = 0; g < pontos.size(); g++) {
            // Landings are spaced 10 ticks apart from 346, which for five points gives 346, 356,
            // 366, 376 and 386.
            plan.pousos.add(new GalacticCinematicPlan.Pouso(pontos.get(g), 346 + g * 10));
        }

        /** Os mais perto do centro vão para a primeira fila. */
        quem.sort(Comparator.comparingDouble(p1 -> p1.m_20182_().m_82557_(c)));

        Vec3 frente = plan.frente();
        Vec3 lado = plan.lado();
        int n = quem.size();
        // At most seven players go in the front row; everyone else goes to the second row.
        int linha1 = Math.min(n, 7);

        Session s = new Session(plan.id, inv, plan, relogio(level.m_7654_()), false, 438);
        for (int i = 0; i < n; i++) {
            ServerPlayer p = quem.get(i);
            int fila = (i < linha1) ? 0 : 1;
            int j = (fila == 0) ? i : i - linha1;
            int m = (fila == 0) ? linha1 : n - linha1;
            /** A segunda fila fica atrás, deslocada para as frestas da primeira. */
            double x = (j - (m - 1) / 2.0) * (fila == 1 ? 2.1 : 2.5) + (fila == 1 ? 1.05 : 0.0);
            // Example with 10 players: the front row spans x = -7.5..7.5 in steps of 2.5 and
            // curves back to z = -3.375 at the ends. The back three sit at x = -1.05, 1.05 and
            // 3.15, with z from about -3.27 to -3.8.
            double z = (-0.06) * x * x - fila * 3.2;
            Vec3 lugar = plan.centro.m_82549_(lado.m_82490_(x)).m_82549_(frente.m_82490_(z));
            // Each spot is snapped to the ground, falling back to the centre's height.
            lugar = new Vec3(lugar.f_82479_, chao(level, lugar.f_82479_, lugar.f_82481_, plan.centro.f_82480_), lugar.f_82481_);

            /** Cada um olha para a frente com um pequeno desvio. */
            float yaw = plan.azimute + (float) (((Math.floorMod(semente + i * 7919, 1000)) / 1000.0 - 0.5) * 14.0);
            // These use the same formulas as the orbital opening: pres is in 0..2 and post is in
            // 0..4.
            int pres = Math.floorMod(i * 2 + (semente & 3), 3);
            int post = Math.floorMod(i * 3 + (semente & 7), 5);

            plan.defensores.add(new GalacticCinematicPlan.Defensor(p.m_20148_(), p.m_36316_().getName(),
                    poder(p), lugar, yaw, pres, post));
            s.viewers.put(p.m_20148_(), new Viewer(p, lugar, yaw, 0f));
        }

        /** Leva os espectadores até a posição na formação; quem não chega fica de fora. */
        levarAFormacao(level, s);
        if (s.viewers.isEmpty()) return;

        inv.holdIntro(290);

        if (!pontos.isEmpty()) inv.planFirstWave(pontos, 10, plan.frente());

        SESSIONS.put(inv.id(), s);
        String json = plan.json();
        for (Viewer v : s.viewers.values()) {
            BY_PLAYER.put(v.p.m_20148_(), s);
            hold(s, v, true);
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 0, json), v.p);
        }
    }

    /**
     * A player can watch only if no other scene, fight, duel, dash, crossing or registered blocker
     * claims them.
     */
    private static boolean podeAssistir(ServerPlayer p) {
        if (p.m_213877_() || !p.m_6084_() || p.m_9232_() || p.m_5833_()) return false;
        // This keeps a player from ever being in two galactic scenes at once.
        if (BY_PLAYER.containsKey(p.m_20148_())) return false;
        if (FusionGhostCompat.isGhost(p) || FusionCinematicService.busy(p)
                || PrestigeCinematicService.busy(p)) return false;
        /** Em luta ou em duelo: fica de fora. */
        if (emLuta(p) || DuelCinematicService.locked(p.m_20148_())) return false;
        if (ChampionsCinematicService.isActive(p) || SuperDashService.isActive(p)) return false;
        if (TravessiaService.busy(p)) return false;
        for (Predicate<ServerPlayer> b : BLOCKERS) if (b.test(p)) return false;
        return true;
    }

    /**
     * O jogador tem alguma luta em curso que a cena não deve interromper. Se a consulta
     * falhar, conta como ocupado.
     */
    private static boolean emLuta(ServerPlayer p) {
        try {
            return ChampionsCombatCoordinator.isBusy(p.m_20148_())
                    || ChampionsCombatService.isGrabActive(p)
                    || ChampionsCombatService.isFlowActive(p)
                    || FinisherService.active(p)
                    || HeavyCine.active(p)
                    || PursuitIntercept.active(p)
                    || ZanzokenDefense.active(p)
                    || HitReactions.launched(p);
        } catch (RuntimeException falha) {
            // A failed lookup counts as busy, which keeps the player out of the scene.
            return true;
        }
    }

    /**
     * Teleporta cada espectador para a sua posição na formação. Quem não chega lá fica
     * de fora e sai da lista de defensores.
     */
    private static List<ServerPlayer> levarAFormacao(ServerLevel level, Session s) {
        List<ServerPlayer> fora = new ArrayList<>();
        Iterator<Viewer> it = s.viewers.values().iterator();
        while (it.hasNext()) {
            Viewer v = it.next();
            try {
                v.p.m_8999_(level, v.lugar.f_82479_, v.lugar.f_82480_, v.lugar.f_82481_, v.yaw, v.pitch);
            } catch (RuntimeException ignored) {
            }
            // Teleport exceptions are swallowed and caught by this check instead. Anyone still
            // farther than 1.0 from the spot by m_82557_ is dropped, along with their defender
            // entry, so the JSON built later lists only players who are actually in place.
            if (v.p.m_20182_().m_82557_(v.lugar) <= 1.0) continue;
            it.remove();
            fora.add(v.p);
            UUID id = v.p.m_20148_();
            s.plan.defensores.removeIf(d -> d.uuid().equals(id));
        }
        return fora;
    }

    /** A facção da invasão, pelas entidades de todas as ondas. */
    static String faccao(GalacticDefinition def) {
        boolean ginyu = false;
        boolean cooler = false;
        for (GalacticDefinition.Wave w : def.waves()) {
            for (GalacticDefinition.Unit u : w.units()) {
                String e = u.entity();
                if (e.contains("ginyu") || e.contains("jeice") || e.contains("burter")
                        || e.contains("recoome") || e.contains("guldo")) ginyu = true;
                if (e.contains("cooler") || e.contains("salza") || e.contains("neiz")
                        || e.contains("dore")) cooler = true;
            }
        }
        // Ginyu names win over Cooler names when both appear. Matching is by substring anywhere in
        // the entity id.
        return ginyu ? "ginyu" : cooler ? "cooler" : "freeza";
    }

    private static String poder(ServerPlayer p) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
            BigDecimal bp = stats == null ? null : stats.getBattlePowerExactValue();
            // Missing stats, zero, a negative value or a failed lookup all give "0". Positive
            // values are truncated, so 1234.9 becomes "1234", and toPlainString keeps large values
            // out of exponent form.
            return bp == null || bp.signum() <= 0 ? "0" : bp.setScale(0, RoundingMode.DOWN).toPlainString();
        } catch (RuntimeException falha) {
            return "0";
        }
    }

    /**
     * Cinco pontos de pouso à frente do centro. Devolve null se algum cair em chunk não
     * carregado, no fundo do mundo, longe demais da altura do centro ou sobre líquido.
     */
    private static List<Vec3> pousos(ServerLevel level, Vec3 centro, float az, Random r) {
        double rad = Math.toRadians(az);
        Vec3 frente = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        Vec3 lado = new Vec3(Math.cos(rad), 0.0, Math.sin(rad));
        List<Vec3> out = new ArrayList<>();
        for (int g = 0; g < 5; g++) {
            // Points fan out sideways at (g - 2) * 6.5 with up to ±1.2 of jitter, and 32 ahead
            // with up to ±5. For g = 0 that puts the point about 13 to one side.
            Vec3 p = centro.m_82549_(lado.m_82490_((g - 2) * 6.5 + (r.nextDouble() - 0.5) * 2.4))
                    .m_82549_(frente.m_82490_(32.0 + (r.nextDouble() - 0.5) * 10.0));
            int x = (int) Math.floor(p.f_82479_);
            int z = (int) Math.floor(p.f_82481_);
            // Because floor was taken first, >> 4 gives the right chunk coordinate for negative
            // positions too.
            if (!level.m_7232_(x >> 4, z >> 4)) return null;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            /** Fundo do mundo ou desnível grande demais: não serve. */
            if (y <= level.m_141937_() + 1 || Math.abs(y - centro.f_82480_) > 8.0) return null;
            if (!level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) return null;
            // The landing point sits in the middle of the block column.
            out.add(new Vec3(x + 0.5, y, z + 0.5));
        }
        return out;
    }

    /** Altura do chão em x,z; ref se o chunk não estiver carregado ou não houver chão. */
    private static double chao(ServerLevel level, double x, double z, double ref) {
        int xi = (int) Math.floor(x);
        int zi = (int) Math.floor(z);
        if (!level.m_7232_(xi >> 4, zi >> 4)) return ref;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xi, zi);
        return y <= level.m_141937_() + 1 ? ref : y;
    }

    /** Relógio das cenas galácticas; ver {@link CutsceneClock}. */
    static long relogio(MinecraftServer server) {
        return CutsceneClock.ticks(server, CutsceneClock.Family.GALACTIC.realTime());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Rift deadlines are checked even when no scene is running.
        if (!ORBITAS.isEmpty()) fendas();
        if (SESSIONS.isEmpty()) return;
        // Copies are iterated because sair and fim remove entries from SESSIONS and viewers inside
        // the loop.
        for (Session s : List.copyOf(SESSIONS.values())) {
            try {
                long t = s.t();
                for (Viewer v : List.copyOf(s.viewers.values())) {
                    ServerPlayer p = v.p;
                    if (p.m_213877_() || !p.m_6084_() || p.m_9232_() || p.m_9236_() != s.inv.level()) {
                        sair(s, v, true);
                        continue;
                    }
                    if (v.pulou) continue;
                    hold(s, v, false);
                }
                /** Acaba com a invasão, com a duração ou quando não sobra espectador. */
                boolean acabou = !s.aposFim && s.inv.ended();
                if (acabou || t >= s.duracao || s.viewers.isEmpty()) fim(s, !acabou);
            } catch (RuntimeException falha) {
                LOGGER.error("Galactic opening {} failed; ending it", s.id, falha);
                fim(s, false);
            }
        }
    }

    /** Prende o jogador no seu lugar. */
    private static void hold(Session s, Viewer v, boolean force) {
        ServerPlayer p = v.p;
        // Without force, the player is moved back only after drifting past 0.04 by m_82557_.
        // Openings force the move once so everyone starts exactly in place. Velocity and f_19789_
        // are reset on every call either way.
        if (force || p.m_20182_().m_82557_(v.lugar) > 0.04) {
            p.f_8906_.m_9774_(v.lugar.f_82479_, v.lugar.f_82480_, v.lugar.f_82481_, v.yaw, v.pitch);
        }
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0.0F;
        /** No espaço, sem gravidade. */
        if (s.espaco && !p.m_20068_()) p.m_20242_(true);
    }

    private static void solta(Session s, Viewer v) {
        // Only space scenes changed this state, so only they restore it, using the value saved
        // when the viewer was created.
        if (s.espaco) v.p.m_20242_(v.semGravidadeAntes);
    }

    /**
     * This removes one viewer and restores them. With cancel, it sends code 2, the same code fim
     * sends when completo is false.
     */
    private static void sair(Session s, Viewer v, boolean cancel) {
        s.viewers.remove(v.p.m_20148_());
        // The two-argument remove drops the entry only if it still points at this session, so a
        // player already taken into a newer scene keeps that mapping.
        BY_PLAYER.remove(v.p.m_20148_(), s);
        solta(s, v);
        if (cancel && !v.p.m_9232_()) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 2, ""), v.p);
        }
    }

    /** Fecha as fendas cujo prazo já passou. */
    private static void fendas() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long agora = relogio(server);
        for (Orbita o : List.copyOf(ORBITAS.values())) {
            // fecha stays -1 until it is set, so an orbit without a deadline is never closed here.
            if (o.fecha >= 0 && agora >= o.fecha) fechar(o);
        }
    }

    /** Fecha a fenda de vez e avisa os jogadores do nível. */
    private static void fechar(Orbita o) {
        ORBITAS.remove(o.inv.id());
        // Removal is by identity because these maps are keyed by world and by ground invasion, not
        // by this orbit's id.
        ROMPIDAS.values().removeIf(x -> x == o);
        CONTINUACOES.values().removeIf(x -> x == o);
        for (ServerPlayer p : o.inv.level().m_6907_()) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(o.plan.id, 4, "fecha"), p);
        }
    }

    private static void fim(Session s, boolean completo) {
        // Only the call that actually removes this session from SESSIONS does the cleanup. A
        // repeated call, or one for a session that is no longer the mapped one, returns without
        // touching viewers or mobs.
        if (SESSIONS.remove(s.inv.id()) != s) return;
        for (Viewer v : List.copyOf(s.viewers.values())) {
            BY_PLAYER.remove(v.p.m_20148_(), s);
            solta(s, v);
            if (!v.p.m_9232_()) {
                NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, completo ? 1 : 2, ""), v.p);
            }
        }
        s.viewers.clear();
        /** Devolve a IA aos mobs parados. */
        for (UUID id : s.parados) {
            // Mobs no longer found in the level are skipped.
            if (s.inv.level().m_8791_(id) instanceof Mob mob) mob.m_21557_(false);
        }
        s.parados.clear();
    }

    /** O jogador pula a cena: fica solto, mas segue na sessão até ela acabar. */
    public static void skip(ServerPlayer p, long id) {
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null || s.id != id) return;
        Viewer v = s.viewers.get(p.m_20148_());
        // A second skip is ignored. The player stays in BY_PLAYER, so busy stays true, but locked
        // becomes false: the player is no longer held or protected from damage.
        if (v == null || v.pulou) return;
        v.pulou = true;
        solta(s, v);
    }

    /**
     * Mobs da invasão que entram no mundo durante a cena ficam parados, virados para o
     * centro da cena.
     */
    @SubscribeEvent
    public static void pousou(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || SESSIONS.isEmpty()) return;
        if (!(e.getEntity() instanceof Mob mob)) return;
        String tag = mob.getPersistentData().m_128461_("dmz_galactic");
        // Only mobs whose tag equals the id of an invasion with a running scene are frozen,
        // because SESSIONS is keyed by invasion id.
        if (tag.isEmpty()) return;
        Session s = SESSIONS.get(tag);
        if (s == null) return;
        mob.m_21557_(true);
        s.parados.add(mob.m_20148_());
        Vec3 d = s.plan.centro.m_82546_(mob.m_20182_());
        // Example: a centre straight along +z gives atan2(1, 0) = 90°, so the yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
    }

    /** Manda a quem entra a cena orbital que já está acontecendo, se ele estiver no nível dela. */
    private static void ambiente(ServerPlayer p) {
        for (Orbita o : ORBITAS.values()) {
            // An ended orbit is still sent while its rift stays open.
            if (o.inv.ended() && !o.rompida()) continue;
            if (p.m_9236_() != o.inv.level()) continue;
            // Players already in a scene get no ambient copy.
            if (BY_PLAYER.containsKey(p.m_20148_())) continue;
            long agora = relogio(o.inv.level().m_7654_());
            // These fields of the shared orbit plan are rewritten on every call, so the JSON
            // carries the time elapsed for this particular joiner. Example: 600 ticks after start
            // gives t0 = 30.0.
            o.plan.t0 = (agora - o.start) / 20f;
            o.plan.fimRes = o.rompida() ? o.resultado : "";
            o.plan.fimT = o.rompida() ? (agora - o.fim) / 20f : -1f;
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(o.plan.id, 3, o.plan.json()), p);
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) ambiente(p);
    }

    @SubscribeEvent
    public static void mudouAmbiente(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) ambiente(p); }

    @SubscribeEvent
    public static void noDamage(LivingAttackEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (locked(p)) e.setCanceled(true);
    }

    /** Morrer tira o jogador da cena. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        // With LOWEST priority and the cancel check, the player leaves the scene only if no
        // earlier handler stopped the death.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) return;
        interrupt(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        interrupt(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        interrupt(e.getEntity());
    }

    /**
     * Death, logout and dimension change all remove the viewer through this path with the cancel
     * message.
     */
    private static void interrupt(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null) return;
        Viewer v = s.viewers.get(p.m_20148_());
        if (v != null) sair(s, v, true);
    }

    /**
     * Uma invasão em terra que começa num mundo com fenda rompida passa a continuar
     * essa fenda.
     */
    @SubscribeEvent
    public static void comecou(GalacticInvasionEvent.Warning e) {
        GalacticInvasion inv = e.invasion();
        if (inv.inSpace()) return;
        String mundo = GalacticService.groundPlanet(
                inv.level().m_46472_().m_135782_().toString());
        // Using remove means each breached rift feeds at most one ground invasion. A later
        // invasion in the same world finds nothing.
        Orbita o = mundo == null ? null : ROMPIDAS.remove(mundo);
        if (o == null) return;
        // This replaces the shorter wait set at breach time. Example: an orbit that ended at tick
        // 10000 now closes at 118000.
        CONTINUACOES.put(inv.id(), o);
        /** A fenda fica aberta até o prazo máximo, contado do fim da órbita. */
        o.fecha = o.fim + ROMPIDA_MAX_TICKS;
    }

    /**
     * Fim de uma invasão: encerra a sua cena, fecha a fenda que ela continuava e marca o
     * resultado da órbita. Uma órbita rompida fica aberta; no rompimento, abre a cena da
     * fase 3.
     */
    @SubscribeEvent
    public static void invasaoAcabou(GalacticInvasionEvent.End e) {
        GalacticInvasion inv = e.invasion();
        String r = e.result() == null ? "" : e.result();
        Session s = SESSIONS.get(inv.id());
        // A scene opened after the end keeps running. Only the opening scene is ended here.
        if (s != null && !s.aposFim) fim(s, false);
        Orbita cont = CONTINUACOES.remove(inv.id());
        if (cont != null) fechar(cont);
        Orbita o = ORBITAS.get(inv.id());
        if (o == null) return;
        long agora = relogio(inv.level().m_7654_());
        o.resultado = r;
        o.fim = agora;
        // Any other outcome drops the orbit at once, although the result message below is still
        // sent.
        if (!o.rompida()) ORBITAS.remove(inv.id());
        for (ServerPlayer p : inv.level().m_6907_()) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(o.plan.id, 4, r), p);
        }
        if (!o.rompida()) return;
        // Defeat and timeout keep the rift open only briefly and never open the phase 3 scene.
        if (!"breach".equals(r)) {
            o.fecha = agora + SEM_FASE2_TICKS;
            return;
        }
        /** A fenda espera uma invasão no mundo de chão que bate com ela. */
        o.chao = ("terra".equals(o.plan.mundo) || "namek".equals(o.plan.mundo)) ? o.plan.mundo : "";
        // Only earth and namek rifts can be continued. On any other world the rift just closes
        // after ROMPIDA_ESPERA_TICKS. A second breach on the same world replaces the first in
        // ROMPIDAS, while the first stays in ORBITAS until its own deadline.
        if (!o.chao.isEmpty()) ROMPIDAS.put(o.chao, o);
        o.fecha = agora + ROMPIDA_ESPERA_TICKS;
        try {
            rompimento(o);
        } catch (RuntimeException falha) {
            LOGGER.error("Galactic breach scene for {} failed", inv.id(), falha);
        }
    }



    /**
     * Cena da fase 3 para quem está perto da fenda rompida, vista de onde cada um está.
     */
    private static void rompimento(Orbita o) {
        ServerLevel level = o.inv.level();
        long agora = relogio(level.m_7654_());
        /** Uma cópia do plano da órbita. */
        GalacticCinematicPlan plan = GalacticCinematicPlan.ler(o.plan.json());
        plan.fase = 3;
        plan.t0 = (agora - o.start) / 20f;
        plan.fimRes = "breach";
        plan.fimT = 0f;

        List<ServerPlayer> quem = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            /** Só quem pode assistir e está perto da fenda. */
            if (!podeAssistir(p) || p.m_20159_()) continue;
            // 810000 is 900 squared. Players at or beyond that value of m_82557_ are left out.
            if (p.m_20182_().m_82557_(plan.fenda) >= 810000.0) continue;
            quem.add(p);
        }
        if (quem.isEmpty()) return;

        Session s = new Session(IDS.incrementAndGet(), o.inv, plan, agora, true, 210);
        // Set so that the invasion having already ended does not close this scene in tick or
        // invasaoAcabou.
        s.aposFim = true;
        for (ServerPlayer p : quem) {
            // Unlike the openings, this scene holds each player where they already stand, facing
            // the way they already face.
            s.viewers.put(p.m_20148_(), new Viewer(p, p.m_20182_(), p.m_146908_(), p.m_146909_()));
        }
        Session antes = SESSIONS.put(o.inv.id(), s);
        if (antes != null && antes != s) fim(antes, false);

        String json = plan.json();
        for (Viewer v : s.viewers.values()) {
            BY_PLAYER.put(v.p.m_20148_(), s);
            hold(s, v, true);
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 0, json), v.p);
        }
    }


    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Gravity is restored while the players still exist. stopped then clears every map, so
        // nothing carries over to the next server start.
        for (Session s : List.copyOf(SESSIONS.values())) {
            for (Viewer v : List.copyOf(s.viewers.values())) solta(s, v);
            for (UUID id : s.parados) {
                if (s.inv.level().m_8791_(id) instanceof Mob mob) mob.m_21557_(false);
            }
            s.parados.clear();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        SESSIONS.clear();
        BY_PLAYER.clear();
        ORBITAS.clear();
        ROMPIDAS.clear();
        CONTINUACOES.clear();
    }
}
