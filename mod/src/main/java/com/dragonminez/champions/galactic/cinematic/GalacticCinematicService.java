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
import com.dragonminez.champions.galactic.GalacticHf14;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.galactic.GalacticInvasionEvent;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.champions.galactic.cinematic.client.GalacticOrbit;
import com.dragonminez.champions.invasao.InvasaoDiretor;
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
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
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
 * The opening scene of a galactic invasion: picks who watches, seats them in a formation,
 * holds them there for the scene, and shields them from combat while it runs.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticCinematicService {
    /** Systems that must never pull a player into this scene register a predicate here. */
    public static final List<Predicate<ServerPlayer>> BLOCKERS = new ArrayList<>();

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Plan and session ids share one counter. The first id handed out is 1.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private static final String[] ROTAS = {"borda", "lua", "abismo"};
    private static final int FALL_TICKS = 56;

    /** First-wave models the client can show. */
    private static final Set<String> MODELOS = Set.of(
            "saga_friezasoldier01",
            "saga_friezasoldier02",
            "saga_friezasoldier03",
            "saga_ginyu",
            "saga_jeice",
            "saga_burter",
            "saga_recoome",
            "saga_guldo",
            "saga_cooler",
            "saga_salza",
            "saga_neiz",
            "saga_dore");

    private static final class Viewer {
        final ServerPlayer p;
        final Vec3 lugar;
        final float yaw;
        final float pitch;
        final boolean semGravidadeAntes;
        /** Skipped: no longer held in place, but still part of the session. */
        boolean pulou;

        Viewer(ServerPlayer p, Vec3 lugar, float yaw, float pitch) {
            this.p = p;
            this.lugar = lugar;
            this.yaw = yaw;
            this.pitch = pitch;
            // Captured before the first hold() can change the flag. solta() puts this value back,
            // so a player who already had the flag keeps it after the scene.
            this.semGravidadeAntes = p.m_20068_();
        }
    }

    /** One run, keyed by the invasion that owns it. */
    private static final class Session {
        final long id;
        final GalacticInvasion inv;
        final GalacticCinematicPlan plan;
        /** Service-clock tick at which the scene started. */
        final long start;
        final boolean espaco;
        final int duracao;
        /** Plays after the invasion ended, so the end does not stop it. */
        boolean aposFim;
        final Map<UUID, Viewer> viewers = new LinkedHashMap<>();
        /** Invasion mobs frozen while this scene runs, released at its end. */
        final Set<UUID> parados = new HashSet<>();

        Session(long id, GalacticInvasion inv, GalacticCinematicPlan plan,
                long start, boolean espaco, int duracao) {
            this.id = id;
            this.inv = inv;
            this.plan = plan;
            this.start = start;
            this.espaco = espaco;
            this.duracao = duracao;
        }

        long t() {
            return relogio(inv.level().m_7654_()) - start;
        }
    }

    /**
     * Keyed by invasion id. BY_PLAYER maps each held or skipped player to the session listing them
     * in its viewers.
     */
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Session> BY_PLAYER = new HashMap<>();
    /** Players who just left a scene, shielded from damage until the stored tick. */
    private static final Map<UUID, Long> GRACA = new HashMap<>();
    private static final int GRACA_UNIDADES = 60;

    /** An invasion opened in space, kept until its breach closes. */
    private static final class Orbita {
        final GalacticInvasion inv;
        final GalacticCinematicPlan plan;
        /** Service-clock tick the opening started. */
        final long start;
        /** Service-clock tick the invasion ended. {@code -1} while it still runs. */
        long fim = -1;
        /** Service-clock tick at which the breach closes. {@code -1} while not scheduled. */
        long fecha = -1;
        /** How it ended. {@code ""} while the invasion still runs; see {@link #rompida}. */
        String resultado = "";
        /** Planet key of the kept breach; {@code ""} when there is none. */
        String chao = "";

        Orbita(GalacticInvasion inv, GalacticCinematicPlan plan, long start) {
            this.inv = inv;
            this.plan = plan;
            this.start = start;
        }

        /** Whether the end leaves a breach open. */
        boolean rompida() {
            return "breach".equals(resultado)
                    || "defeat".equals(resultado)
                    || "timeout".equals(resultado);
        }
    }

    /** Open orbits, keyed by invasion id. */
    private static final Map<String, Orbita> ORBITAS = new HashMap<>();
    /** Open breaches, keyed by planet, waiting for a ground invasion to continue them. */
    private static final Map<String, Orbita> ROMPIDAS = new HashMap<>();
    /** Breaches continued by a ground invasion, keyed by that invasion's id. */
    private static final Map<String, Orbita> CONTINUACOES = new HashMap<>();
    /** How long a breach stays open after the fleet breaks through. */
    private static final int ROMPIDA_ESPERA_TICKS = 24000;
    /** Upper bound for a breach that a ground invasion continues. */
    private static final int ROMPIDA_MAX_TICKS = 20 * 60 * 90;
    /** How long a break other than "breach" stays visible before it closes. */
    private static final int SEM_FASE2_TICKS = 240;
    /** Largest height difference between a seat and the formation centre. */
    private static final double DESNIVEL_MAX = 16.0;
    /** Minimum horizontal spacing between a reserve seat and any taken one. */
    private static final double SEPARACAO_RESERVA = 1.9;

    private GalacticCinematicService() {
    }

    public static boolean busy(Player p) {
        // Also true for skipped players, who stay mapped until their session ends.
        return BY_PLAYER.containsKey(p.m_20148_());
    }

    /** Held in a scene and not skipped. */
    public static boolean locked(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null) {
            return false;
        }
        Viewer v = s.viewers.get(p.m_20148_());
        return v != null && !v.pulou;
    }

    /** The switch that turns the scene shield on. */
    private static boolean cinemaLigado() {
        return GalacticHf14.ligado("cena");
    }

    private static boolean semNinguem() {
        return BY_PLAYER.isEmpty() && SESSIONS.isEmpty() && GRACA.isEmpty();
    }

    private static boolean congelado(Entity e) {
        for (Session s : SESSIONS.values()) {
            if (s.parados.contains(e.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    private static boolean emGraca(Entity e) {
        Long ate = GRACA.get(e.m_20148_());
        // Grace needs a server to read the clock from, and ends at the stored tick itself.
        return ate != null && e.m_20194_() != null && relogio(e.m_20194_()) < ate;
    }

    /** Whether the target is in a scene, in grace, or frozen by one. */
    public static boolean barraAlvo(Entity alvo) {
        // Cheap emptiness checks come before the switch lookup and the per-session scans.
        if (alvo == null || semNinguem() || !cinemaLigado()) {
            return false;
        }
        return BY_PLAYER.containsKey(alvo.m_20148_()) || emGraca(alvo) || congelado(alvo);
    }

    /** Whether the attacker is a player held by a scene. */
    public static boolean barraAtacante(Entity atacante) {
        return atacante != null
                && !BY_PLAYER.isEmpty()
                && BY_PLAYER.containsKey(atacante.m_20148_())
                && cinemaLigado();
    }

    /** Whether either side of an exchange is protected. */
    public static boolean barraCombate(Entity ator, Entity alvo) {
        return barraAtacante(ator) || barraAlvo(alvo);
    }

    /** Damage types that always pass the grace and freeze shield. */
    private static boolean letal(DamageSource f) {
        return f.m_276093_(DamageTypes.f_268724_) || f.m_276093_(DamageTypes.f_286979_);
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
            LOGGER.error("Galactic opening for {} failed to start; the invasion goes on without it",
                    e.invasion().id(), falha);
        }
    }

    /** Seed for the scene, from the invasion id and the game time. */
    private static int semente(GalacticInvasion inv) {
        // The hash is multiplied as a long, XORed with the game time, then cut to its low 32 bits,
        // so the seed can be negative. With hash 1 and game time 0 the product 2654435761 becomes
        // -1640531535. Every use below goes through floorMod or a mask, so a negative seed still
        // gives valid indices.
        return (int) (inv.id().hashCode() * 2654435761L ^ inv.level().m_46467_());
    }

    private static void iniciarOrbita(GalacticInvasion inv, List<ServerPlayer> waiting) {
        if (SESSIONS.containsKey(inv.id()) || ORBITAS.containsKey(inv.id())) {
            return;
        }
        ServerLevel level = inv.level();

        // Eligible players are held in the formation; everyone else in the level only watches.
        List<ServerPlayer> quem = new ArrayList<>();
        for (ServerPlayer p : waiting) {
            // Watch-only players are collected below from the whole level, excluding anyone chosen
            // to be held.
            if (podeAssistir(p) && !p.m_20159_()) {
                quem.add(p);
            }
        }
        List<ServerPlayer> outros = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (!quem.contains(p) && p.m_6084_() && !p.m_9232_()) {
                outros.add(p);
            }
        }
        if (quem.isEmpty() && outros.isEmpty()) {
            return;
        }

        int semente = semente(inv);
        GalacticCinematicPlan plan = new GalacticCinematicPlan();
        plan.fase = 1;
        plan.id = IDS.incrementAndGet();
        plan.invasao = inv.id();
        plan.semente = semente;
        plan.dimensao = level.m_46472_().m_135782_().toString();
        plan.faccao = faccao(inv.definition());
        String corpo = inv.body();
        plan.mundo = corpo.endsWith(":earth") ? "terra"
                : corpo.endsWith(":namek") ? "namek" : "outro";

        CosmosBodyDefinition def = corpo.isEmpty() ? null : ChampionsCosmosService.definition(corpo);
        Vec3 c = inv.center();
        plan.fenda = c;
        // No planet position when the body is empty or has no definition.
        plan.planeta = def == null ? null : new Vec3(def.x(), def.y(), def.z());
        double[] coordsPlaneta = plan.planeta == null ? null
                : new double[]{plan.planeta.f_82479_, plan.planeta.f_82480_, plan.planeta.f_82481_};
        GalacticOrbit.Quadro quadro = GalacticOrbit.quadro(
                new double[]{c.f_82479_, c.f_82480_, c.f_82481_}, coordsPlaneta, semente);
        plan.centro = new Vec3(quadro.F[0], quadro.F[1], quadro.F[2]);
        // Turns the frame's k axis into a yaw. A yaw a has forward vector (-sin a, 0, cos a), so
        // atan2(-k[0], k[2]) gives back the angle whose forward direction matches k horizontally.
        plan.azimute = (float) Math.toDegrees(Math.atan2(-quadro.k[0], quadro.k[2]));
        // Clamped to 1..8, so zero or negative group counts still give one opening.
        plan.bocas = Math.max(1, Math.min(8, inv.definition().landing().groups()));

        for (GalacticDefinition.Unit u : inv.definition().waves().get(0).units()) {
            // Drops any namespace before the colon, so "ns:saga_ginyu" is matched as "saga_ginyu".
            // Models are added once, in order of first appearance.
            String m = u.entity().contains(":") ? u.entity().substring(u.entity().indexOf(':') + 1)
                    : u.entity();
            if (MODELOS.contains(m) && !plan.onda1.contains(m)) {
                plan.onda1.add(m);
            }
        }

        // Closest players get the first seats.
        quem.sort(Comparator.comparingDouble(jogador ->
                jogador.m_20182_().m_82557_(plan.centro)));
        List<GalacticOrbit.Lugar> lugares = GalacticOrbit.formacao(quadro, quem.size());
        Session s = new Session(plan.id, inv, plan, relogio(level.m_7654_()), true, 370);
        for (int i = 0; i < quem.size(); i++) {
            ServerPlayer p = quem.get(i);
            GalacticOrbit.Lugar l = lugares.get(i);
            Vec3 lugar = new Vec3(l.p()[0], l.p()[1], l.p()[2]);
            // Per-seat variety picked from the seed: espera is in 0..2 and guarda in 0..4. With
            // seed & 3 = 1 and i = 2, espera is 5 mod 3 = 2. The ground scene uses the same
            // formulas for pres and post.
            int espera = Math.floorMod(i * 2 + (semente & 3), 3);
            int guarda = Math.floorMod(i * 3 + (semente & 7), 5);
            plan.defensores.add(new GalacticCinematicPlan.Defensor(
                    p.m_20148_(), p.m_36316_().getName(), poder(p), lugar, l.yaw(),
                    espera, guarda));
            s.viewers.put(p.m_20148_(), new Viewer(p, lugar, l.yaw(), l.pitch()));
        }
        // Players who could not be seated join the watchers and still receive the plan as kind 3.
        outros.addAll(levarAFormacao(level, s));

        // First-wave landing points, in the order the openings appear.
        ArrayList<GalacticOrbit.Boca> bocas =
                new ArrayList<>(GalacticOrbit.bocas(quadro, semente, plan.bocas));
        bocas.sort(Comparator.comparingInt(boca -> boca.ordem));
        List<Vec3> pontos = new ArrayList<>();
        for (GalacticOrbit.Boca b : bocas) {
            pontos.add(new Vec3(b.p[0], b.p[1], b.p[2]));
        }
        inv.holdIntro(340);
        inv.planFirstWave(pontos, 4, null);

        // The orbit is kept even when nobody ends up held. That way late arrivals still get it
        // through ambiente, and the end event still finds it.
        ORBITAS.put(inv.id(), new Orbita(inv, plan, s.start));
        String json = plan.json();
        if (!s.viewers.isEmpty()) {
            SESSIONS.put(inv.id(), s);
            for (Viewer v : s.viewers.values()) {
                BY_PLAYER.put(v.p.m_20148_(), s);
                hold(s, v, true);
                // Message kinds used here: 0 starts a held scene, 1 ends it complete, 2 cancels
                // it, 3 sends a plan to a watcher who is not held, and 4 reports the orbit's
                // result or "fecha" when the breach closes.
                NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 0, json), v.p);
            }
        }
        // Watchers only get the plan; they are not held.
        for (ServerPlayer p : outros) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(plan.id, 3, json), p);
        }
    }

    private static void iniciar(GalacticInvasion inv, List<ServerPlayer> waiting) {
        // Unlike the orbit path, only a running session blocks a second start here.
        if (SESSIONS.containsKey(inv.id())) {
            return;
        }
        ServerLevel level = inv.level();
        String dim = level.m_46472_().m_135782_().toString();
        String mundo = GalacticService.groundPlanet(dim);
        if (mundo == null) {
            return;
        }

        List<ServerPlayer> quem = new ArrayList<>();
        for (ServerPlayer p : waiting) {
            if (podeAssistir(p)) {
                quem.add(p);
            }
        }
        if (quem.isEmpty()) {
            return;
        }

        int semente = semente(inv);
        GalacticCinematicPlan plan = new GalacticCinematicPlan();
        plan.id = IDS.incrementAndGet();
        plan.invasao = inv.id();
        plan.semente = semente;
        plan.dimensao = dim;
        plan.mundo = mundo;
        plan.faccao = faccao(inv.definition());
        plan.rota = ROTAS[Math.floorMod(semente, ROTAS.length)];
        plan.fendaNova = InvasaoDiretor.sala(inv) != null;
        // Only set when comecou() has already recorded this invasion as a continuation.
        if (CONTINUACOES.containsKey(inv.id())) {
            // This invasion continues a breach left open in orbit.
            plan.modo = "rompimento";
        }

        Vec3 c = inv.center();
        // Snaps the centre to ground height. It falls back to the invasion centre's own y.
        plan.centro = new Vec3(c.f_82479_, chao(level, c.f_82479_, c.f_82481_, c.f_82480_), c.f_82481_);
        // Try twelve directions, 30 degrees apart, until one has room for every landing.
        Random r = new Random(semente);
        // The Random is seeded from the seed, so the directions and jitter can be reproduced.
        // pousos() draws two numbers per point and stops at the first bad one. A failed direction
        // therefore uses up a varying number of draws, which shifts the jitter of the ones after
        // it.
        float az0 = r.nextFloat() * 360.0F;
        List<Vec3> pontos = null;
        for (int i = 0; i < 12 && pontos == null; i++) {
            // az is not wrapped and can reach about 690 degrees. Only its sine and cosine are
            // used, so that is harmless.
            float az = az0 + i * 30;
            List<Vec3> ps = pousos(level, plan.centro, az, r);
            if (ps != null) {
                plan.azimute = az;
                pontos = ps;
            }
        }
        // When no direction works, the scene keeps the first azimuth, has no landings, and the
        // first wave is left unplanned below.
        if (pontos == null) {
            plan.azimute = az0;
            pontos = List.of();
        }
        for (int g = 0; g < pontos.size(); g++) {
            // Landing times step by ten ticks per group: 346, 356, 366 and so on.
            plan.pousos.add(new GalacticCinematicPlan.Pouso(pontos.get(g), 346 + g * 10));
        }

        quem.sort(Comparator.comparingDouble(jogador -> jogador.m_20182_().m_82557_(c)));
        Vec3 frente = plan.frente();
        Vec3 lado = plan.lado();
        int n = quem.size();
        int linha1 = Math.min(n, 7);
        Session s = new Session(plan.id, inv, plan, relogio(level.m_7654_()), false, 438);
        // With the "formacao" switch on, seats come from the checked lattice; otherwise two rows.
        List<Vec3> assentos = GalacticHf14.ligado("formacao")
                ? lugaresDaFila(level, plan.centro, frente, lado, n) : null;
        for (int i = 0; i < n; i++) {
            ServerPlayer p = quem.get(i);
            Vec3 lugar;
            if (assentos != null) {
                // No seat left: watch from where they stand.
                if (i >= assentos.size()) {
                    // When lugaresDaFila returns fewer seats than players (the cap of 128, or
                    // refused spots), the rest are held where they stand. They get no defender
                    // entry.
                    s.viewers.put(p.m_20148_(), new Viewer(p, p.m_20182_(), p.m_146908_(), p.m_146909_()));
                    continue;
                }
                lugar = assentos.get(i);
            } else {
                // Fallback with two rows. With n = 10, row 0 seats 7 at x = (j - 3) * 2.5, from
                // -7.5 to 7.5. Row 1 seats 3 at x = (j - 1) * 2.1 + 1.05, giving -1.05, 1.05 and
                // 3.15.
                int fila = i < linha1 ? 0 : 1;
                int j = fila == 0 ? i : i - linha1;
                int m = fila == 0 ? linha1 : n - linha1;
                double x = (j - (m - 1) / 2.0) * (fila == 1 ? 2.1 : 2.5)
                        + (fila == 1 ? 1.05 : 0.0);
                // A shallow arc curving back toward the edges. At x = 7.5 z is -3.375, and row 1
                // sits 3.2 further back.
                double z = -0.06 * x * x - fila * 3.2;
                lugar = plan.centro.m_82549_(lado.m_82490_(x)).m_82549_(frente.m_82490_(z));
                lugar = new Vec3(lugar.f_82479_, chao(level, lugar.f_82479_, lugar.f_82481_, plan.centro.f_82480_),
                        lugar.f_82481_);
            }
            // Small per-player turn, within seven degrees either way.
            float yaw = plan.azimute
                    + (float) ((Math.floorMod(semente + i * 7919, 1000) / 1000.0 - 0.5) * 14.0);
            int pres = Math.floorMod(i * 2 + (semente & 3), 3);
            int post = Math.floorMod(i * 3 + (semente & 7), 5);
            plan.defensores.add(new GalacticCinematicPlan.Defensor(
                    p.m_20148_(), p.m_36316_().getName(), poder(p), lugar, yaw, pres, post));
            s.viewers.put(p.m_20148_(), new Viewer(p, lugar, yaw, 0.0F));
        }
        // The players this drops are not passed on anywhere. In the ground scene they receive no
        // plan at all.
        levarAFormacao(level, s);
        if (s.viewers.isEmpty()) {
            return;
        }

        inv.holdIntro(290);
        if (!pontos.isEmpty()) {
            inv.planFirstWave(pontos, 10, plan.frente());
        }

        SESSIONS.put(inv.id(), s);
        String json = plan.json();
        for (Viewer v : s.viewers.values()) {
            BY_PLAYER.put(v.p.m_20148_(), s);
            hold(s, v, true);
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 0, json), v.p);
        }
    }

    /** Whether a player can be pulled into a scene. */
    private static boolean podeAssistir(ServerPlayer p) {
        // Players already in a scene are excluded, so a player is in at most one session.
        if (p.m_213877_() || !p.m_6084_() || p.m_9232_() || p.m_5833_()
                || BY_PLAYER.containsKey(p.m_20148_())) {
            return false;
        }
        if (FusionGhostCompat.isGhost(p)
                || FusionCinematicService.busy(p)
                || PrestigeCinematicService.busy(p)
                || emLuta(p)
                || DuelCinematicService.locked(p.m_20148_())
                || ChampionsCinematicService.isActive(p)
                || SuperDashService.isActive(p)
                || TravessiaService.busy(p)) {
            return false;
        }
        for (Predicate<ServerPlayer> b : BLOCKERS) {
            if (b.test(p)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the player is in any combat sequence. */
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
            // A check that fails counts as busy.
            return true;
        }
    }

    /**
     * Teleports every viewer to their seat. Those who did not end up within one block of it
     * are dropped from the session and returned.
     */
    private static List<ServerPlayer> levarAFormacao(ServerLevel level, Session s) {
        List<ServerPlayer> fora = new ArrayList<>();
        Iterator<Viewer> it = s.viewers.values().iterator();
        while (it.hasNext()) {
            Viewer v = it.next();
            try {
                v.p.m_8999_(level, v.lugar.f_82479_, v.lugar.f_82480_, v.lugar.f_82481_,
                        v.yaw, v.pitch);
            } catch (RuntimeException e) {
                // Judged below by where the player actually is.
            }
            // Compares squared distance, so 1.0 means one block. Removing the defender here
            // happens before plan.json() is built, so clients never draw a seat for a dropped
            // player.
            if (v.p.m_20182_().m_82557_(v.lugar) > 1.0) {
                it.remove();
                fora.add(v.p);
                UUID id = v.p.m_20148_();
                s.plan.defensores.removeIf(d -> d.uuid().equals(id));
            }
        }
        return fora;
    }

    /** Faction shown by the client, chosen from the invasion's units. */
    static String faccao(GalacticDefinition def) {
        boolean ginyu = false;
        boolean cooler = false;
        for (GalacticDefinition.Wave w : def.waves()) {
            for (GalacticDefinition.Unit u : w.units()) {
                String e = u.entity();
                if (e.contains("ginyu") || e.contains("jeice") || e.contains("burter")
                        || e.contains("recoome") || e.contains("guldo")) {
                    ginyu = true;
                }
                if (e.contains("cooler") || e.contains("salza") || e.contains("neiz") || e.contains("dore")) {
                    cooler = true;
                }
            }
        }
        // When an invasion has units from both sets, "ginyu" wins over "cooler". Matching is by
        // substring over every wave.
        return ginyu ? "ginyu" : cooler ? "cooler" : "freeza";
    }

    /** Battle power as a whole number, or "0". */
    private static String poder(ServerPlayer p) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
            BigDecimal bp = stats == null ? null : stats.getBattlePowerExactValue();
            // Truncated toward zero, so 1234.9 becomes "1234". Missing stats, zero or negative
            // values, and failures all give "0".
            return bp != null && bp.signum() > 0 ? bp.setScale(0, RoundingMode.DOWN).toPlainString() : "0";
        } catch (RuntimeException falha) {
            return "0";
        }
    }

    /** Five landing points ahead of the centre, or {@code null} if any of them is unsuitable. */
    private static List<Vec3> pousos(ServerLevel level, Vec3 centro, float az, Random r) {
        double rad = Math.toRadians(az);
        Vec3 frente = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 lado = new Vec3(Math.cos(rad), 0, Math.sin(rad));
        List<Vec3> out = new ArrayList<>();
        for (int g = 0; g < 5; g++) {
            // Five points: lateral offsets of (g - 2) * 6.5, from -13 to 13, each with up to ±1.2
            // jitter, and about 32 ±5 blocks ahead. One bad point rejects the whole direction.
            Vec3 p = centro.m_82549_(lado.m_82490_((g - 2) * 6.5 + (r.nextDouble() - 0.5) * 2.4))
                    .m_82549_(frente.m_82490_(32.0 + (r.nextDouble() - 0.5) * 10.0));
            int x = (int) Math.floor(p.f_82479_);
            int z = (int) Math.floor(p.f_82481_);
            // >> 4 gives chunk coordinates and also floors negatives, so x = -1 lands in chunk -1.
            if (!level.m_7232_(x >> 4, z >> 4)) {
                return null;
            }
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Rejects a landing more than 8 blocks above or below the centre, or one with fluid in
            // the block under it.
            if (y <= level.m_141937_() + 1 || Math.abs(y - centro.f_82480_) > 8.0
                    || !level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) {
                return null;
            }
            out.add(new Vec3(x + 0.5, y, z + 0.5));
        }
        return out;
    }

    private static double chao(ServerLevel level, double x, double z, double ref) {
        int xi = (int) Math.floor(x);
        int zi = (int) Math.floor(z);
        if (!level.m_7232_(xi >> 4, zi >> 4)) {
            return ref;
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xi, zi);
        // A height at or just above the level's lowest value counts as no ground. The caller's
        // reference height is used instead, as it is for an unavailable chunk.
        return y <= level.m_141937_() + 1 ? ref : y;
    }

    /**
     * Seats for up to 128 players. The first seven are placed on the ground as they are; the
     * rest only on safe ground, with reserve spots filling in for refused seats.
     */
    static List<Vec3> lugaresDaFila(
            ServerLevel level, Vec3 centro, Vec3 frente, Vec3 lado, int n) {
        int alvo = Math.min(n, 128);
        int i = 0;
        int recusados = 0;
        List<Vec3> out = new ArrayList<>(alvo);
        for (double[] off : GalacticFormacao.assentos(alvo)) {
            Vec3 p = centro.m_82549_(lado.m_82490_(off[0])).m_82549_(frente.m_82490_(off[1]));
            // The counter moves on every offset, so exactly the first seven offsets skip
            // chaoSeguro, and only their height is snapped.
            if (i++ < 7) {
                out.add(new Vec3(
                        p.f_82479_,
                        chao(level, p.f_82479_, p.f_82481_, centro.f_82480_),
                        p.f_82481_));
                continue;
            }
            Vec3 seguro = chaoSeguro(level, p, centro.f_82480_);
            if (seguro != null) {
                out.add(seguro);
                continue;
            }
            recusados++;
        }
        // Reserve spots are looked at only when some seat was refused. The result can still be
        // shorter than alvo.
        if (recusados == 0) {
            return out;
        }
        for (double[] off : GalacticFormacao.reserva()) {
            if (out.size() >= alvo) {
                break;
            }
            Vec3 p = centro.m_82549_(lado.m_82490_(off[0])).m_82549_(frente.m_82490_(off[1]));
            // Only where no taken seat is too close.
            boolean livre = true;
            for (Vec3 q : out) {
                double dx = q.f_82479_ - p.f_82479_;
                double dz = q.f_82481_ - p.f_82481_;
                // 3.61 is SEPARACAO_RESERVA squared (1.9 * 1.9). It is compared against horizontal
                // squared distance to every seat so far, including reserve seats added earlier in
                // this loop.
                if (dx * dx + dz * dz < 3.61) {
                    livre = false;
                    break;
                }
            }
            if (!livre) {
                continue;
            }
            Vec3 seguro = chaoSeguro(level, p, centro.f_82480_);
            if (seguro != null) {
                out.add(seguro);
            }
        }
        return out;
    }

    /**
     * A spot on a solid, dry floor with room for a player, or {@code null}.
     */
    private static Vec3 chaoSeguro(ServerLevel level, Vec3 p, double ref) {
        final int x = (int) Math.floor(p.f_82479_);
        final int z = (int) Math.floor(p.f_82481_);
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return null;
        }
        final int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Seats more than DESNIVEL_MAX (16) blocks above or below the centre are refused.
        if (y <= level.m_141937_() + 1 || Math.abs(y - ref) > DESNIVEL_MAX) {
            return null;
        }
        BlockPos pe = new BlockPos(x, y, z);
        BlockPos piso = pe.m_7495_();
        // No fluid at the floor, the feet or the head.
        if (!level.m_6425_(piso).m_76178_()
                || !level.m_6425_(pe).m_76178_()
                || !level.m_6425_(pe.m_7494_()).m_76178_()) {
            return null;
        }
        // The floor must have a sturdy top face.
        if (!level.m_8055_(piso).m_60783_(level, piso, Direction.UP)) {
            return null;
        }
        // Room for a player's hitbox.
        if (!level.m_45772_(new AABB(
                p.f_82479_ - 0.3, y, p.f_82481_ - 0.3,
                p.f_82479_ + 0.3, y + 1.8, p.f_82481_ + 0.3))) {
            return null;
        }
        return new Vec3(p.f_82479_, y, p.f_82481_);
    }

    static long relogio(MinecraftServer server) {
        return CutsceneClock.ticks(server, CutsceneClock.Family.GALACTIC.realTime());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (!ORBITAS.isEmpty()) {
            fendas();
        }
        if (!GRACA.isEmpty()) {
            final long agora = relogio(e.getServer());
            // Expired grace is cleared with the same service clock that set it.
            GRACA.values().removeIf(ate -> agora >= ate);
        }
        if (SESSIONS.isEmpty()) {
            return;
        }
        // Iterates over copies because fim() and sair() remove from SESSIONS and from viewers
        // during the loop.
        for (Session s : List.copyOf(SESSIONS.values())) {
            try {
                long t = s.t();
                for (Viewer v : List.copyOf(s.viewers.values())) {
                    ServerPlayer p = v.p;
                    if (p.m_213877_() || !p.m_6084_() || p.m_9232_() || p.m_9236_() != s.inv.level()) {
                        sair(s, v, true);
                        continue;
                    }
                    if (!v.pulou) {
                        hold(s, v, false);
                    }
                }
                // A scene marked aposFim ignores the invasion's end and runs until its time is up
                // or its viewers are gone. completo is true for those endings and false when the
                // invasion ended it, which sends kind 1 or 2.
                boolean acabou = !s.aposFim && s.inv.ended();
                if (acabou || t >= s.duracao || s.viewers.isEmpty()) {
                    fim(s, !acabou);
                }
            } catch (RuntimeException falha) {
                LOGGER.error("Galactic opening {} failed; ending it", s.id, falha);
                fim(s, false);
            }
        }
    }

    /** Keeps the viewer at their seat, motionless, and without gravity in space. */
    private static void hold(Session s, Viewer v, boolean force) {
        ServerPlayer p = v.p;
        // Only teleport when forced or when the player drifted away from the seat.
        if (force || p.m_20182_().m_82557_(v.lugar) > 0.04) {
            p.f_8906_.m_9774_(v.lugar.f_82479_, v.lugar.f_82480_, v.lugar.f_82481_, v.yaw, v.pitch);
        }
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0.0F;
        // Only switched on, never off, here. Restoring it is solta()'s job, and only for space
        // sessions.
        if (s.espaco && !p.m_20068_()) {
            p.m_20242_(true);
        }
    }

    private static void solta(Session s, Viewer v) {
        if (s.espaco) {
            v.p.m_20242_(v.semGravidadeAntes);
        }
    }

    private static void sair(Session s, Viewer v, boolean cancel) {
        s.viewers.remove(v.p.m_20148_());
        // The two-argument remove unmaps the player only while they still point at this session.
        BY_PLAYER.remove(v.p.m_20148_(), s);
        solta(s, v);
        if (cancel && !v.p.m_9232_()) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 2, ""), v.p);
        }
    }

    /** Closes the orbits whose closing tick has passed. */
    private static void fendas() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        final long agora = relogio(server);
        for (Orbita o : List.copyOf(ORBITAS.values())) {
            if (o.fecha >= 0 && agora >= o.fecha) {
                fechar(o);
            }
        }
    }

    /** Removes every trace of an orbit and tells the level's players its breach closed. */
    private static void fechar(Orbita o) {
        ORBITAS.remove(o.inv.id());
        ROMPIDAS.values().removeIf(x -> x == o);
        CONTINUACOES.values().removeIf(x -> x == o);
        for (ServerPlayer p : o.inv.level().m_6907_()) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(o.plan.id, 4, "fecha"), p);
        }
    }

    private static void fim(Session s, boolean completo) {
        // Ends a session at most once. A second call for the same session finds nothing mapped and
        // returns before any message or grace is sent again.
        if (SESSIONS.remove(s.inv.id()) != s) {
            return;
        }
        for (Viewer v : List.copyOf(s.viewers.values())) {
            BY_PLAYER.remove(v.p.m_20148_(), s);
            solta(s, v);
            if (!v.p.m_9232_()) {
                NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, completo ? 1 : 2, ""), v.p);
            }
            // Grace is only granted while the scene shield is switched on.
            if (!v.p.m_9232_() && v.p.m_20194_() != null && cinemaLigado()) {
                // Grace lasts GRACA_UNIDADES (60) on the service clock from the moment the scene
                // ends.
                GRACA.put(v.p.m_20148_(), relogio(v.p.m_20194_()) + GRACA_UNIDADES);
            }
        }
        s.viewers.clear();
        // Unfreeze the mobs this scene froze.
        for (UUID id : s.parados) {
            if (s.inv.level().m_8791_(id) instanceof Mob mob) {
                mob.m_21557_(false);
            }
        }
        s.parados.clear();
    }

    public static void skip(ServerPlayer p, long id) {
        Session s = BY_PLAYER.get(p.m_20148_());
        // The id must match the running session, so a skip aimed at an earlier scene does nothing.
        if (s == null || s.id != id) {
            return;
        }
        Viewer v = s.viewers.get(p.m_20148_());
        if (v != null && !v.pulou) {
            // A skipped player is no longer held, but stays in BY_PLAYER. busy(), barraAlvo() and
            // the damage shield still cover them, while locked() turns false.
            v.pulou = true;
            solta(s, v);
        }
    }

    /** Freezes invasion mobs that join during a scene and turns them to face its centre. */
    @SubscribeEvent
    public static void pousou(EntityJoinLevelEvent e) {
        // Mobs only count when they carry the invasion id in "dmz_galactic" and that invasion has
        // a running scene.
        if (e.getLevel().m_5776_() || SESSIONS.isEmpty() || !(e.getEntity() instanceof Mob mob)) {
            return;
        }
        String tag = mob.getPersistentData().m_128461_("dmz_galactic");
        if (tag.isEmpty()) {
            return;
        }
        Session s = SESSIONS.get(tag);
        if (s == null) {
            return;
        }
        mob.m_21557_(true);
        s.parados.add(mob.m_20148_());
        Vec3 d = s.plan.centro.m_82546_(mob.m_20182_());
        // Yaw to face the centre: atan2(dz, dx) in degrees, minus 90. With the centre straight
        // along +z, atan2(1, 0) is 90, which gives yaw 0, and forward (-sin 0, 0, cos 0) is +z.
        float yaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
    }

    /** Sends the running orbit scenes of the player's level, without holding the player. */
    private static void ambiente(ServerPlayer p) {
        for (Orbita o : ORBITAS.values()) {
            // Orbits that ended without a break are not sent. Broken ones are resent with their
            // result and the seconds since the end.
            boolean reentrada = o.inv.ended() && !o.rompida();
            if (reentrada || p.m_9236_() != o.inv.level() || BY_PLAYER.containsKey(p.m_20148_())) {
                continue;
            }
            long agora = relogio(o.inv.level().m_7654_());
            // Ticks are turned into seconds by dividing by 20: 300 ticks since the start gives t0
            // = 15.0. These fields on the shared plan are rewritten before every send.
            o.plan.t0 = (agora - o.start) / 20.0f;
            o.plan.fimRes = o.rompida() ? o.resultado : "";
            o.plan.fimT = o.rompida() ? (agora - o.fim) / 20.0f : -1.0f;
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(o.plan.id, 3, o.plan.json()), p);
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            ambiente(p);
        }
    }

    @SubscribeEvent
    public static void mudouAmbiente(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            ambiente(p);
        }
    }

    /** Cancels damage to and from players held by a scene, and to players in grace or frozen mobs. */
    @SubscribeEvent
    public static void noDamage(LivingAttackEvent e) {
        if (semNinguem()) {
            return;
        }
        // With the shield switched off, only players still held and not skipped are spared.
        if (!cinemaLigado()) {
            if (e.getEntity() instanceof Player p && locked(p)) {
                e.setCanceled(true);
            }
            return;
        }
        LivingEntity alvo = e.getEntity();
        Entity atacante = e.getSource().m_7639_();
        // Held targets and held attackers are cancelled even for the damage types letal() lets
        // through.
        if (BY_PLAYER.containsKey(alvo.m_20148_()) || barraAtacante(atacante)) {
            e.setCanceled(true);
            return;
        }
        if (emGraca(alvo) || congelado(alvo)) {
            // Grace and freezing give way to the two damage types in letal().
            if (!letal(e.getSource())) {
                e.setCanceled(true);
                return;
            }
        }
        // Attacking ends the attacker's own grace.
        if (atacante != null && atacante != alvo && !GRACA.isEmpty()) {
            GRACA.remove(atacante.m_20148_());
        }
    }

    /** Removes a dead player from their scene. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        // Lowest priority together with the cancel check, so a death another handler cancelled
        // does not remove the player.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        interrupt(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        interrupt(e.getEntity());
        GRACA.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        interrupt(e.getEntity());
    }

    private static void interrupt(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null) {
            return;
        }
        Viewer v = s.viewers.get(p.m_20148_());
        if (v != null) {
            sair(s, v, true);
        }
    }

    /** A ground invasion on a planet with an open breach continues that breach. */
    @SubscribeEvent
    public static void comecou(GalacticInvasionEvent.Warning e) {
        final GalacticInvasion inv = e.invasion();
        if (inv.inSpace()) {
            return;
        }
        String mundo = GalacticService.groundPlanet(inv.level().m_46472_().m_135782_().toString());
        // Removed from ROMPIDAS, so at most one ground invasion continues a given breach.
        Orbita antiga = mundo == null ? null : ROMPIDAS.remove(mundo);
        if (antiga == null) {
            return;
        }
        CONTINUACOES.put(inv.id(), antiga);
        // Measured from when the orbit ended, not from now: 20 * 60 * 90 = 108000 ticks after the
        // fleet broke through.
        antiga.fecha = antiga.fim + ROMPIDA_MAX_TICKS;
    }

    @SubscribeEvent
    public static void invasaoAcabou(GalacticInvasionEvent.End e) {
        final GalacticInvasion inv = e.invasion();
        // A missing result is treated as "", which is not a break, so the orbit is dropped.
        final String r = e.result() == null ? "" : e.result();

        Session s = SESSIONS.get(inv.id());
        if (s != null && !s.aposFim) {
            fim(s, false);
        }

        // When a ground invasion that continued a breach ends, that breach closes at once.
        Orbita cont = CONTINUACOES.remove(inv.id());
        if (cont != null) {
            fechar(cont);
        }

        Orbita o = ORBITAS.get(inv.id());
        if (o == null) {
            return;
        }
        final long agora = relogio(inv.level().m_7654_());
        o.resultado = r;
        o.fim = agora;

        // An orbit that did not break is dropped before the notice goes out. A broken one stays
        // until its closing tick.
        if (!o.rompida()) {
            ORBITAS.remove(inv.id());
        }
        for (ServerPlayer p : inv.level().m_6907_()) {
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(o.plan.id, 4, r), p);
        }

        if (!o.rompida()) {
            return;
        }
        // Only a "breach" stays open for a ground invasion; other breaks close shortly.
        if (!"breach".equals(r)) {
            // Breaks other than "breach" close after SEM_FASE2_TICKS (240).
            o.fecha = agora + SEM_FASE2_TICKS;
            return;
        }
        // Only "terra" and "namek" can be continued on the ground. Any other world gets no
        // ROMPIDAS entry, but still closes after ROMPIDA_ESPERA_TICKS.
        o.chao = !"terra".equals(o.plan.mundo) && !"namek".equals(o.plan.mundo) ? ""
                : o.plan.mundo;

        if (!o.chao.isEmpty()) {
            ROMPIDAS.put(o.chao, o);
        }
        o.fecha = agora + ROMPIDA_ESPERA_TICKS;

        try {
            rompimento(o);
        } catch (RuntimeException falha) {
            LOGGER.error("Galactic breach scene for {} failed", inv.id(), falha);
        }
    }

    /** Plays the breach scene, under a new id, for eligible players near the breach. */
    private static void rompimento(Orbita o) {
        ServerLevel level = o.inv.level();
        long agora = relogio(level.m_7654_());
        // Copies the orbit plan through a JSON round trip. Setting phase 3 and the breach fields
        // here then leaves o.plan alone, which ambiente keeps sending to players who arrive later.
        GalacticCinematicPlan plan = GalacticCinematicPlan.ler(o.plan.json());
        plan.fase = 3;
        plan.t0 = (agora - o.start) / 20.0f;
        plan.fimRes = "breach";
        plan.fimT = 0.0f;

        List<ServerPlayer> q = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            // 810000 is 900 squared: players within 900 blocks of the opening's centre.
            if (podeAssistir(p) && !p.m_20159_() && p.m_20182_().m_82557_(plan.fenda) < 810000.0) {
                q.add(p);
            }
        }
        if (q.isEmpty()) {
            return;
        }
        // Runs for 9 * 20 + 30 = 210 ticks of the service clock.
        Session s = new Session(IDS.incrementAndGet(), o.inv, plan, agora, true, 9 * 20 + 30);
        // The invasion has already ended; this scene must not be stopped by that.
        s.aposFim = true;
        for (ServerPlayer p : q) {
            // Breach viewers are held where they stand, not moved to seats.
            s.viewers.put(p.m_20148_(), new Viewer(p, p.m_20182_(), p.m_146908_(), p.m_146909_()));
        }
        Session antes = SESSIONS.put(o.inv.id(), s);
        if (antes != null && antes != s) {
            fim(antes, false);
        }
        String json = plan.json();
        for (Viewer v : s.viewers.values()) {
            BY_PLAYER.put(v.p.m_20148_(), s);
            hold(s, v, true);
            NetworkHandler.sendToPlayer(new GalacticCinematicS2C(s.id, 0, json), v.p);
        }
    }

    /** Restores every viewer's gravity before the server stops. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent e) {
        // Gravity and the frozen mobs' AI are restored here. Sessions and grace are cleared once
        // the server has stopped.
        for (Session s : List.copyOf(SESSIONS.values())) {
            for (Viewer v : List.copyOf(s.viewers.values())) {
                solta(s, v);
            }
            for (UUID id : s.parados) {
                if (s.inv.level().m_8791_(id) instanceof Mob mob) {
                    mob.m_21557_(false);
                }
            }
            s.parados.clear();
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // These maps are static and outlive a single server in the same JVM, so everything is
        // cleared once it stops.
        GRACA.clear();
        SESSIONS.clear();
        BY_PLAYER.clear();
        ORBITAS.clear();
        ROMPIDAS.clear();
        CONTINUACOES.clear();
    }
}
