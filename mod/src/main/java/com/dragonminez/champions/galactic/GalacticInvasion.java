package com.dragonminez.champions.galactic;

import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasion.InvasionMarchGoal;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetPowerConfig;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * A single galactic invasion: preparation, intro, landing pods, waves and the defended objective.
 */
public final class GalacticInvasion {
    public static final String TAG = "dmz_galactic";

    public enum Phase {
        /** Countdown before the intro; beacons pulse in the last seconds. */
        PREPARE,
        /** Intro before the first wave; in space the rift opens. */
        INTRO,
        /** At least one pod is still falling. */
        LANDING,
        /** All pods landed; units fight until they die. */
        WAVE,
        /** Between waves. */
        PAUSE,
        /**
         * Terminal: tick and end do nothing once it is reached.
         */
        ENDED
    }

    private static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos>
            TICKET = net.minecraft.server.level.TicketType.m_9462_(
            "dmz_galactic",
            java.util.Comparator.comparingLong(net.minecraft.world.level.ChunkPos::m_45588_));

    /**
     * Used both to add and to remove tickets, so the release matches what begin added.
     */
    private static final int TICKET_DISTANCE = 6;
    /**
     * Ground fall in ticks. The first pod lands after 56 ticks and the others 7 (or the planned
     * stagger) apart: pod 3 at 56 + 2 × 7 = 70.
     */
    private static final int FALL_TICKS = 56;
    /**
     * The same countdown for space pods, where a rift opens instead of a fall.
     */
    private static final int RIFT_TICKS = 30;

    final String id;
    final GalacticDefinition def;
    final ServerLevel level;
    final Vec3 center;
    final boolean space;
    final String body;

    /** Where the fleet ends up fighting: the core of the attacked planet in orbit, otherwise the zone itself. */
    final Vec3 target;
    final double targetRadius;

    /** In space over a known planet the fleet marches from the zone to a rally point near the core. */
    private final boolean orbit;
    private final Vec3 marchTo;
    /** Distance at which marching units count as arrived. */
    private final double marchArrival;

    /**
     * A unit to spawn, its 1-based wave and how many times it was re-queued after going missing.
     * The short form starts at zero re-entries.
     */
    private record Order(GalacticDefinition.Unit unit, int wave, int reentradas) {

        Order(GalacticDefinition.Unit unit, int wave) {
            this(unit, wave, 0);
        }
    }

    /**
     * A landing group. ticks counts down to impact; -1 marks a pod that already released its
     * units, and landing and ivVivos skip it.
     */
    private static final class Pod {

        /**
         * Set only by ivDesembarcar. Such pods step by the combat clock and spawn straight at the
         * pod while under maxAlive.
         */
        boolean ivDireto;
        final Vec3 pos;
        int ticks;

        /** Horizontal drift of the falling pod's trail. */
        Vec3 drift = new Vec3(1, 0, 0);
        final Deque<Order> units = new ArrayDeque<>();

        Pod(Vec3 pos, int ticks) {
            this.pos = pos;
            this.ticks = ticks;
        }
    }

    /**
     * Per-player counters; participants ranks them by points × 10 + hits.
     */
    static final class Score {

        int kills;
        int points;
        int hits;
        int seconds;
    }

    Phase phase = Phase.PREPARE;
    /**
     * Ticks left in PREPARE, INTRO or PAUSE.
     */
    private int timer;
    /**
     * -1 until the first wave; the HUD and reports show waveIndex + 1.
     */
    private int waveIndex = -1;
    private int ticks;
    private int waveTotal;
    private int playersAtWave = 1;
    private int kills;

    private int killedPoints;

    private int plannedPoints;

    private int spawned;
    private int waveLevel = 1;
    private double pressure;
    private boolean bossKilled;
    private String result;
    private final Set<UUID> alive = new LinkedHashSet<>();
    /**
     * Insertion order makes the HUD show the earliest boss that is still tracked.
     */
    private final Set<UUID> bosses = new LinkedHashSet<>();

    /**
     * Points per tracked unit; a unit missing here is worth 1 when it dies.
     */
    private final Map<UUID, Integer> worth = new HashMap<>();
    /**
     * Last hurt stamp seen per unit, so prune counts each hit once.
     */
    private final Map<UUID, Integer> hurtStamp = new HashMap<>();
    private final Map<UUID, Score> scores = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    /** Per-player presence samplers; only used while the "afk" switch is on. */
    private final Map<UUID, GalacticPresenca> presencas = new HashMap<>();
    private final List<Pod> pods = new ArrayList<>();
    /**
     * Landed units held back by maxAlive; flush drains it after each landing tick and each second.
     */
    private final Deque<Order> waiting = new ArrayDeque<>();
    /**
     * Kept so a missing unit can be re-queued and ivRank can answer.
     */
    private final Map<UUID, Order> ordens = new HashMap<>();
    /**
     * Clock time at which a unit was first found missing; cleared when it returns, dies or is
     * written off.
     */
    private final Map<UUID, Long> ausenteDesde = new HashMap<>();
    private int abatesDeJogador;
    /** Clock ticks a unit may stay missing from the level before it is written off. */
    static final long AUSENCIA_UNIDADES = 160;

    /** How many times a missing unit is sent back into the queue. */
    static final int MAX_REENTRADAS = 3;
    /**
     * hud(false) skips sending when the JSON equals this.
     */
    private String lastHud = "";
    private final List<net.minecraft.world.level.ChunkPos> tickets = new ArrayList<>();

    /** Minimum intro length in ticks requested through holdIntro. */
    private int introHold;

    /** Length of the intro in ticks once it started; the timeout and the rift progress are measured from it. */
    private int introTicks;

    /** Final report captured once at the end when a director room runs the invasion. */
    private com.google.gson.JsonObject ivRelatorioFinal;

    /** Absolute tick of the first wave (-1 until it begins); Breach is measured from here. */
    private int firstWaveAt = -1;

    /** Landing points, stagger and drift planned for the first wave. */
    private List<Vec3> plannedLanding;
    private int plannedStagger = 7;
    private Vec3 plannedDrift;

    GalacticInvasion(String id, GalacticDefinition def, ServerLevel level, Vec3 center, String body) {
        this.id = id;
        this.def = def;
        this.level = level;
        this.center = center;
        // A null body becomes empty, so body() and the orbit check never see null.
        this.body = body == null ? "" : body;

        this.space = SpaceZeroGravity.inSpace(level);

        // Only a known body in space gives the fleet a march; otherwise it fights right in the zone.
        CosmosBodyDefinition planet = space && !this.body.isEmpty() ? ChampionsCosmosService.definition(this.body) : null;

        this.orbit = planet != null;
        if (orbit) {

            Vec3 core = new Vec3(planet.x(), planet.y(), planet.z());
            this.target = core;
            // Units within entryRadius + 48 of the core count as at the target. With entry radius
            // 100 the rally point lies 124 blocks from the core.
            this.targetRadius = planet.entryRadius() + 48.0;

            // Rally point: 24 blocks beyond the entry radius, on the side facing the zone.
            this.marchTo = core.m_82549_(center.m_82546_(core).m_82541_().m_82490_(planet.entryRadius() + 24.0));

            // Arrival within 6 blocks of a unit's own spot. spotFor spreads those spots around the
            // rally point.
            this.marchArrival = 6.0;
        } else {

            this.target = center;
            this.targetRadius = def.objective().radius();
            this.marchTo = center;
            // Half the objective radius but never under 2: radius 10 gives 5.
            this.marchArrival = Math.max(2.0, def.objective().radius() * 0.5);
        }

        // Tickets keep the zone, the middle of the way and the rally point loaded.
        for (Vec3 p : (orbit ? new Vec3[] {center, center.m_82549_(marchTo).m_82490_(0.5), marchTo} : new Vec3[] {center})) {
            ChunkPos c = new ChunkPos(BlockPos.m_274446_(p));
            // A midpoint or rally point in the zone's chunk would otherwise add a second ticket
            // for the same chunk.
            if (!tickets.contains(c)) {
                tickets.add(c);
            }
        }

        // Seconds to ticks at 20 per second: 60 s of preparation is 1200 ticks.
        this.timer = def.prepareSeconds() * 20;
    }

    /** Cosmos body under attack; empty when there is none. */
    public String body() {
        return body;
    }

    /** Whether the invasion takes place in space. */
    public boolean inSpace() {
        return space;
    }

    public Phase phase() {
        return phase;
    }

    public String id() {
        return id;
    }

    /**
     * Stretches the intro to at least the given number of ticks; calls keep the largest value.
     */
    public void holdIntro(int ticks) {
        // Only holds made before the intro starts lengthen it. A later hold keeps the timer but
        // switches its countdown to passo() steps and stops the rift effect.
        this.introHold = Math.max(this.introHold, ticks);
    }

    /** Plans pod points, stagger (ticks between pods) and horizontal drift for the first wave.
     * Empty or null points clear the plan. */
    public void planFirstWave(List<Vec3> points, int staggerTicks, Vec3 drift) {
        // Copied, so later changes to the caller's list do not move the pods.
        this.plannedLanding = points == null || points.isEmpty() ? null : List.copyOf(points);
        // Stagger is at least 1 tick.
        this.plannedStagger = Math.max(1, staggerTicks);
        this.plannedDrift = drift == null || drift.m_82556_() < 1e-6 ? null :
                new Vec3(drift.f_82479_, 0, drift.f_82481_).m_82541_();
    }

    public GalacticDefinition definition() {
        return def;
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 center() {
        return center;
    }

    public boolean ended() {
        return phase == Phase.ENDED;
    }

    /** Why the invasion ended ("victory", "timeout", ...); null while it runs. */
    public String result() {
        return result;
    }

    /**
     * Loads the tickets and announces the invasion.
     */
    void begin() {
        for (ChunkPos c : tickets) {
            level.m_7726_().m_8387_(TICKET, c, TICKET_DISTANCE, c);
        }
        sound(center, "ui_nave_takeoff", 4.0f, 0.6f);
        hud(true);
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.Warning(this));
    }

    private void releaseTickets() {
        for (ChunkPos c : tickets) {
            level.m_7726_().m_8438_(TICKET, c, TICKET_DISTANCE, c);
        }
    }

    void tick() {
        if (phase == Phase.ENDED) {
            return;
        }
        ticks++;
        switch (phase) {
            case PREPARE -> {

                // A director room may dictate the remaining time; otherwise the timer counts down.
                int tempoNovo = com.dragonminez.champions.invasao.InvasaoDiretor.tiquesRestantesReuniao(this);
                if (tempoNovo < 0) {
                    // Beacons pulse once per second during the last 300 ticks (15 s) of the local
                    // countdown. They do not pulse while the director sets the time.
                    if (timer % 20 == 0 && timer <= 300) {
                        beacons();
                    }
                    timer--;
                } else {
                    timer = tempoNovo;
                }
                if (timer <= 0) {
                    intro();
                }
            }
            case INTRO -> {

                // In space the rift grows while no hold is requested.
                if (space && introHold <= 0 && timer % 4 == 0) {
                    // Progress runs from 0 to 1: a 10 s intro with 100 ticks left gives 1 -
                    // 100/200 = 0.5. The divisor is at least 1 for a zero-length intro.
                    rift(1.0 - (double) timer / Math.max(1, def.introSeconds() * 20));
                }
                // While a hold is set the intro counts down in passo() steps, otherwise one tick
                // at a time.
                timer -= introHold > 0 ? passo() : 1;
                if (timer <= 0 && !InvasaoDiretor.assumir(this)) {
                    startWave(0);
                }
            }
            case LANDING -> landing();
            case PAUSE -> {
                // The timer is decremented before the check, so a 1-tick pause starts the next
                // wave on its first tick.
                if (--timer <= 0) {
                    startWave(waveIndex + 1);
                }
            }
            default -> {
            }
        }

        // A branch above may have ended the invasion; director hooks, second() and the HUD must
        // not run after that.
        if (phase == Phase.ENDED) {
            return;
        }
        com.dragonminez.champions.invasao.InvasaoDiretor.tique(this);
        // The director decides whether a second is due; the local rate of every 20th tick is
        // passed as the default.
        if (com.dragonminez.champions.invasao.InvasaoDiretor.segundoDevido(this, ticks % 20 == 0)) {
            second();
        }
        if (phase != Phase.ENDED && ticks % 10 == 0) {
            hud(false);
        }
    }

    /**
     * Runs once per second while the invasion lives.
     */
    private void second() {
        // prune runs before flush so that dead or written-off units free room under maxAlive
        // before queued units spawn.
        prune();
        flush();
        presence();
        int tempoRework = InvasaoDiretor.segundosRestantesLuta(this);
        // Timeout uses the director's remaining seconds when they are 0 or more, and 0 ends at
        // once. A negative value falls back to prepare + intro + time limit, counted from
        // creation. E.g. 30 s prepare, a 200-tick intro and a 300 s limit end at 600 + 200 + 6000
        // = 6800 ticks.
        if (tempoRework == 0 || (tempoRework < 0 && ticks >= def.prepareSeconds() * 20 + introLength() + def.timeLimitSeconds() * 20)) {
            end("timeout");
            return;
        }
        if (breaches() && firstWaveAt >= 0 && ticks - firstWaveAt >= def.breachSeconds() * 20) {
            end("breach");
            return;
        }
        if (phase != Phase.PREPARE && phase != Phase.INTRO) {
            objective();
        }

        // objective() may have ended the invasion.
        if (phase == Phase.ENDED) {
            return;
        }
        if (InvasaoDiretor.guiaDevida(this, ticks % 300 == 0)) {
            leash();
        }
        // A true result means the director handles the rest of this second, including closing
        // waves.
        if (InvasaoDiretor.segundo(this)) {
            return;
        }
        // Units in falling pods keep the phase at LANDING, so a wave cannot close while pods are
        // still in the air.
        if (phase == Phase.WAVE && alive.isEmpty() && waiting.isEmpty()) {
            if (waveIndex + 1 >= def.waves().size()) {
                // After the last wave the result is cancelled when there are no player kills
                // (ausencia on) or no spawned units (ausencia off). Otherwise it is victory.
                end((GalacticHf14.ligado("ausencia") ? abatesDeJogador == 0 : spawned == 0)
                        ? "cancelled"
                        : "victory");
            } else {
                phase = Phase.PAUSE;
                // The pause is at least 1 tick, so a zero delay still passes through PAUSE.
                timer = Math.max(1, def.waves().get(waveIndex + 1).delaySeconds() * 20);
            }
        }
    }

    /**
     * Fires the intro event and commands, then holds the intro or lands right away.
     */
    private void intro() {
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.Intro(this, nearby()));
        GalacticService.runCommands("intro", this);
        // The intro is the longer of the configured seconds and the largest hold; introLength uses
        // this value from here on.
        introTicks = Math.max(def.introSeconds() * 20, introHold);
        if (introTicks <= 0) {
            // Without an intro the landing begins right away.
            if (!InvasaoDiretor.assumir(this)) {
                startWave(0);
            }
            return;
        }
        phase = Phase.INTRO;
        timer = introTicks;
        sound(center, "ship_landing_open", 4.0f, 0.5f);
        hud(true);
    }

    private void startWave(int index) {
        waveIndex = index;
        if (index == 0) {
            firstWaveAt = ticks;
        }
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.Wave(this, index + 1));
        GalacticDefinition.Wave wave = def.waves().get(index);
        // The player count is fixed here for the whole wave. Unit counts, stat scaling and planned
        // points all use it.
        playersAtWave = Math.max(1, nearby().size());
        waveLevel = def.autoLevel() ? autoLevel() : def.level();
        GalacticService.runCommands(index == 0 ? "landing" : "wave", this);
        if (!wave.announce().isBlank()) {
            for (ServerPlayer p : nearby()) {
                p.m_5661_(text(wave.announce()).m_130940_(ChatFormatting.RED), true);
            }
        }

        int groups = def.landing().groups();
        pods.clear();

        // On the first wave pods use the planned points in order; pods beyond the plan pick a random point.
        boolean plan = index == 0 && plannedLanding != null;
        for (int g = 0; g < groups; g++) {
            // Impact time is the base fall plus index × stagger. With stagger 7 on the ground, pod
            // 2 lands at 56 + 14 = 70 ticks.
            Pod pod = new Pod(plan && g < plannedLanding.size() ? plannedLanding.get(g) : landingPoint(),
                    (space ? RIFT_TICKS : FALL_TICKS) + g * (plan ? plannedStagger : 7));
            if (plan && plannedDrift != null) {
                pod.drift = plannedDrift;
            }
            pods.add(pod);
        }
        int g = 0;
        waveTotal = 0;
        for (GalacticDefinition.Unit u : wave.units()) {
            int n = def.count(u, playersAtWave);
            for (int i = 0; i < n; i++) {
                // Units are dealt round-robin: 7 units over 3 pods gives 3, 2, 2. At least one
                // group is required when the wave has units, or the modulo throws.
                pods.get(g++ % groups).units.add(new Order(u, index + 1));
                waveTotal++;
            }
        }
        // plannedPoints covers only started waves; mitigation adds the waves not yet started
        // itself.
        plannedPoints += def.wavePoints(index, playersAtWave);
        phase = Phase.LANDING;
        hud(true);
    }

    private void landing() {
        // Legacy ground effects play only without a director room.
        boolean fxLegado = !modoNovo();
        boolean done = true;
        for (Pod pod : pods) {
            if (pod.ticks < 0) {
                continue;
            }
            done = false;
            int antes = pod.ticks;
            // Steps may jump several ticks at once, so the effects below test with cruzou instead
            // of comparing exact tick values.
            int passo = pod.ivDireto ? com.dragonminez.champions.combat.ChampionsCombatClock.steps() : landingStep();
            // Clamped at 0 so every pod reaches the impact branch exactly once before it is marked
            // -1.
            pod.ticks = Math.max(0, pod.ticks - passo);
            Vec3 p = pod.pos;
            if (space) {
                if (pod.ticks > 0) {
                    // The mouth pulses each time the countdown passes a multiple of 3. k is 0 at
                    // 30 ticks left and 0.5 at 15.
                    if (cruzou(antes, pod.ticks, 3)) {
                        mouth(p, 1.0 - Math.min(1.0, pod.ticks / (double) RIFT_TICKS));
                    }
                    // The sound plays once per pod, on the step that drops it below 30 ticks.
                    // Staggered pods reach that point later.
                    if (antes > RIFT_TICKS - 1 && pod.ticks <= RIFT_TICKS - 1) {
                        sound(p, "ship_landing_open", 3.0f, 0.7f);
                    }
                    continue;
                }
                // The rift opens and the units join the queue.
                farParticles(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 60, 1.6, 1.6, 1.6, 0.25);
                farParticles(ParticleTypes.f_123747_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                sound(p, "champions_ground_impact", 3.0f, 1.2f);
                // In space even direct pods only queue their units; flush then spawns them within
                // maxAlive.
                while (!pod.units.isEmpty()) {
                    waiting.add(pod.units.poll());
                }
                pod.ticks = -1;
                continue;
            }
            if (pod.ticks > 0) {
                if (fxLegado) {
                    // The pod falls with a slight drift; a mark on the ground shows where it lands.
                    double h = 2.0 + pod.ticks * 1.9;
                    double drift = pod.ticks * 0.35;
                    double dx = pod.drift.f_82479_ * drift;
                    double dz = pod.drift.f_82481_ * drift;
                    level.m_8767_(ParticleTypes.f_123744_, p.f_82479_ + dx, p.f_82480_ + h, p.f_82481_ + dz, 6, 0.2, 0.5, 0.2, 0.02);
                    level.m_8767_(ParticleTypes.f_123755_, p.f_82479_ + dx, p.f_82480_ + h + 1.5, p.f_82481_ + dz, 4, 0.25, 0.7, 0.25, 0.01);
                    level.m_8767_(ParticleTypes.f_123810_, p.f_82479_ + dx, p.f_82480_ + h, p.f_82481_ + dz, 2, 0.1, 0.3, 0.1, 0.01);
                    if (cruzou(antes, pod.ticks, 10)) {
                        level.m_8767_(new DustParticleOptions(new Vector3f(1.0f, 0.3f, 0.2f), 2.4f),
                                p.f_82479_, p.f_82480_ + 0.2, p.f_82481_, 16, 1.6, 0.05, 1.6, 0);
                    }
                }
                if (antes > FALL_TICKS - 1 && pod.ticks <= FALL_TICKS - 1) {
                    sound(p, "ship_landing_open", 3.0f, 0.5f);
                }
                continue;
            }
            if (fxLegado) {
                level.m_8767_(ParticleTypes.f_123812_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 1, 0, 0, 0, 0);
                level.m_8767_(ParticleTypes.f_123778_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 20, 1.0, 0.3, 1.0, 0.02);
                level.m_8767_(ParticleTypes.f_123756_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 12, 1.0, 0.2, 1.0, 0);
            }
            sound(p, "champions_ground_impact", 3.0f, 0.8f);
            while (!pod.units.isEmpty()) {
                // Direct pods spawn at their own position while the alive cap allows it; the
                // remaining units queue for flush.
                if (pod.ivDireto && alive.size() < def.maxAlive()) {
                    spawn(pod.units.poll(), pod.pos);
                } else {
                    waiting.add(pod.units.poll());
                }
            }
            pod.ticks = -1;
        }
        // Flushing here lets units queued by this tick's impacts spawn in the same tick.
        flush();
        // done is true when every pod was already down on entry, and also when there are no pods
        // at all. The stream check covers pods that landed on this tick.
        if (done || pods.stream().allMatch(p -> p.ticks < 0)) {
            phase = Phase.WAVE;
        }
    }

    /** Steps per tick: the combat clock's steps when the galactic family runs in real time, otherwise 1. */
    private static int passo() {
        return CutsceneClock.Family.GALACTIC.realTime() ? com.dragonminez.champions.combat.ChampionsCombatClock.steps() : 1;
    }

    /** Planned first-wave pods fall with the shared step; all others one tick at a time. */
    private int landingStep() {
        return waveIndex == 0 && plannedLanding != null ? passo() : 1;
    }

    private boolean modoNovo() {
        return InvasaoDiretor.sala(this) != null;
    }

    /** Whether a countdown going from {@code before} to {@code now} crossed a multiple of {@code k}. */
    static boolean cruzou(int before, int now, int k) {
        // A countdown that rises or stands still never counts as a crossing.
        if (before <= now) {
            return false;
        }
        return Math.floorDiv(before - 1, k) != Math.floorDiv(now - 1, k);
    }

    /** Spawns waiting units while there is room under the alive cap. */
    private void flush() {
        while (!waiting.isEmpty() && alive.size() < def.maxAlive()) {
            Order o = waiting.poll();
            // Without landed pods a fresh landing point is used; otherwise a random landed pod.
            List<Pod> landed = pods.stream().filter(p -> p.ticks < 0).toList();
            spawn(o, landed.isEmpty() ? landingPoint() : landed.get(level.f_46441_.m_188503_(landed.size())).pos);
        }
    }

    private void spawn(Order order, Vec3 at) {
        GalacticDefinition.Unit u = order.unit();
        Mob mob = create(u.entity());
        // An entity that cannot be created loses its order: it is not re-queued and spawned is not
        // raised, although waveTotal already counted it.
        if (mob == null) {
            return;
        }
        double x = at.f_82479_ + level.f_46441_.m_188583_() * 1.8;
        double z = at.f_82481_ + level.f_46441_.m_188583_() * 1.8;
        double y = space
                // In space units appear around the landing point instead of on the ground.
                ? at.f_82480_ + level.f_46441_.m_188583_() * 1.8
                : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        mob.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0f, 0);
        if (space) {
            afloat(mob);
        }
        // Definition NBT is merged over the mob's saved data and loaded back. A parse error only
        // logs, and the mob spawns without it.
        if (!u.nbt().isBlank()) {
            try {
                CompoundTag tag = mob.m_20240_(new CompoundTag());
                tag.m_128391_(TagParser.m_129359_(u.nbt()));
                mob.m_20258_(tag);
            } catch (Exception invalid) {
                GalacticService.warn("invalid nbt in " + def.id() + ": " + invalid.getMessage());
            }
        }
        // A unit level of 0 or less falls back to the wave level.
        int lvl = u.level() > 0 ? u.level() : waveLevel;
        PlanetPower.Stats base = PlanetPower.creature(lvl, u.healthFactor(), u.damageFactor(), u.rank());

        // Explicit health, melee and ki values override the computed ones.
        if (!u.health().isBlank()) {
            base = new PlanetPower.Stats(PlanetPower.decimal(u.health(), base.health()), base.melee(), base.ki(), base.rewardFactor());
        }
        if (!u.melee().isBlank()) {
            base = new PlanetPower.Stats(base.health(), PlanetPower.decimal(u.melee(), base.melee()), base.ki(), base.rewardFactor());
        }
        if (!u.ki().isBlank()) {
            base = new PlanetPower.Stats(base.health(), base.melee(), PlanetPower.decimal(u.ki(), base.ki()), base.rewardFactor());
        }

        // Player scaling applies after explicit overrides, so a fixed health value is still
        // multiplied for more players.
        PlanetPower.Stats stats = base.times(def.scaling().health(playersAtWave), def.scaling().damage(playersAtWave));
        PlanetPower.tag(mob, null, lvl, stats, "galactic", u.rank());
        CompoundTag pd = mob.getPersistentData();
        pd.m_128379_("dmz_planet_rewarded", true);
        pd.m_128359_("dmz_galactic", id);
        // Director-run invasions disable ki griefing and mark the unit for fair damage.
        if (modoNovo()) {
            pd.m_128379_("ChampionsNoKiGriefing", true);
            double fator = u.boss() ? DanoJusto.fatorChefe() : DanoJusto.fatorTropa();
            com.dragonminez.champions.bosses.luta.DanoJusto.marcar(mob, fator, u.rank());
        }
        // An explicit AI tier wins; otherwise bosses get 3 and elites 2. Other units get 0, and
        // the tag is not written.
        int tier = u.aiTier() > 0 ? u.aiTier() : u.boss() ? 3 : "elite".equals(u.rank()) ? 2 : 0;
        if (tier > 0) {
            pd.m_128405_("dmz_quest_ai_tier", tier);
        }
        if (!u.canTransform()) {
            pd.m_128379_("dmz_quest_no_transform", true);
        }
        mob.m_21530_();
        if (u.glowing()) {
            mob.m_146915_(true);
        }
        name(mob, u);
        arm(mob);
        // If the level refuses the mob, nothing is tracked and the order is dropped.
        if (!level.m_7967_(mob)) {
            return;
        }
        alive.add(mob.m_20148_());
        ordens.put(mob.m_20148_(), order);
        worth.put(mob.m_20148_(), u.points());
        spawned++;
        if (u.boss()) {
            bosses.add(mob.m_20148_());
            // A boss that re-enters after being missing does not rerun the boss commands.
            if (order.reentradas() == 0 || !GalacticHf14.ligado("ausencia")) {
                GalacticService.runCommands("boss", this);
            }
        }

        if (!modoNovo()) {
            level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 8, 0.3, 0.5, 0.3, 0.02);
        }
    }

    private Mob create(String entity) {
        EntityType<?> type = EntityType.m_20632_(entity).orElse(null);
        if (type == null) {
            GalacticService.warn("unknown entity " + entity + " in " + def.id());
            return null;
        }
        Entity e = type.m_20615_(level);
        if (e instanceof Mob mob) {
            return mob;
        }
        if (e != null) {
            e.m_146870_();
        }
        GalacticService.warn(entity + " is not a mob (" + def.id() + ")");
        return null;
    }

    private void name(Mob mob, GalacticDefinition.Unit u) {
        MutableComponent n = !u.name().isBlank()
                ? text(u.name())
                : mob.m_7770_() != null ? mob.m_7770_().m_6881_() : mob.m_6095_().m_20676_().m_6881_();
        if (u.boss()) {
            n = n.m_130940_(ChatFormatting.RED);
        } else if ("elite".equals(u.rank())) {
            n = Component.m_237110_("dragonminez.fauna.elite_name", new Object[] {n}).m_130940_(ChatFormatting.GOLD);
        }
        mob.m_6593_(n);
        mob.m_20340_(u.boss());
    }

    private void arm(Mob mob) {
        // Random strolling is removed so units keep heading for their target.
        mob.f_21345_.m_148105_().removeIf(w -> w.m_26015_() instanceof RandomStrollGoal);

        if (space) {
            mob.f_21345_.m_25352_(3, new SpaceMarchGoal(mob, spotFor(), marchArrival));
        } else {
            // Overworld units march on the center until the invasion ends.
            mob.f_21345_.m_25352_(4, new InvasionMarchGoal(mob,
                    () -> phase == Phase.ENDED ? null : center, marchArrival));
        }

        // Target players that are neither in creative nor spectating.
        mob.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(mob, Player.class, 10, true, false,
                p -> !(p instanceof ServerPlayer sp) || (!sp.m_7500_() && !sp.m_5833_())));

        // Raise the follow range to at least 40.
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        // A follow range of 40 or more is left as it is.
        if (follow != null && follow.m_22115_() < 40) {
            follow.m_22100_(40);
        }
    }

    /** Supplies the march target of a unit; null once the invasion ended. */
    private Supplier<Vec3> spotFor() {
        // In orbit each unit gets its own spot spread around the rally point.
        Vec3 spot = marchTo;
        if (orbit) {
            // Spots fall up to ±20 blocks sideways and ±8 up or down from the rally point, in a
            // frame built on the march direction.
            Vec3 way = marchTo.m_82546_(center).m_82541_();
            Vec3 side = way.m_82537_(new Vec3(0, 1, 0));

            // A vertical march gives no sideways axis; east is used then.
            side = side.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 up = side.m_82537_(way).m_82541_();
            spot = marchTo.m_82549_(side.m_82490_((level.f_46441_.m_188500_() - 0.5) * 40.0)).m_82549_(up.m_82490_((level.f_46441_.m_188500_() - 0.5) * 16.0));
        }
        // Captured once, so each unit keeps its own spot for life.
        Vec3 to = spot;
        return () -> phase == Phase.ENDED ? null : to;
    }

    /** Disables gravity and makes flying saga entities fly. */
    private static void afloat(Mob mob) {
        if (!mob.m_20068_()) {
            mob.m_20242_(true);
        }
        if (mob instanceof DBSagasEntity saga && saga.canFly() && !saga.isFlying()) {
            saga.setFlying(true);
        }
    }

    /**
     * Handles units missing from the level: dead bodies count as kills, returning units are rearmed,
     * and units missing too long are written off and re-queued while re-entries remain.
     */
    private void ausentes() {
        long agora = relogioReal();
        // Iterates a copy, because onUnitDeath removes from alive during the loop.
        for (UUID uuid : List.copyOf(alive)) {
            Entity e = level.m_8791_(uuid);
            if (e != null && e.m_6084_()) {

                // Back in the level after an absence: restore its goals.
                if (ausenteDesde.remove(uuid) != null && e instanceof Mob mob) {
                    rearmar(mob);
                }
                continue;
            }
            // A present but dead entity counts as a kill. It is credited only when its killer
            // lookup yields a ServerPlayer.
            if (e instanceof LivingEntity corpo) {
                onUnitDeath(corpo, corpo.m_21232_() instanceof ServerPlayer p ? p : null);
                continue;
            }
            // The first check that finds a unit missing starts its clock. It is written off after
            // AUSENCIA_UNIDADES clock ticks: missing at 1000 means gone at 1160 or later.
            Long desde = ausenteDesde.get(uuid);
            if (desde == null) {
                ausenteDesde.put(uuid, agora);
                continue;
            }
            if (agora - desde < AUSENCIA_UNIDADES) {
                continue;
            }
            // A written-off unit leaves every map without counting a kill or points.
            alive.remove(uuid);
            ausenteDesde.remove(uuid);
            bosses.remove(uuid);
            worth.remove(uuid);
            hurtStamp.remove(uuid);
            GalacticService.recusarCorpo(level, uuid);

            // The order goes back into the queue until it ran out of re-entries.
            Order antiga = ordens.remove(uuid);
            // An order can come back three times; the fourth absence drops it for good, so one
            // order spawns at most four bodies.
            if (antiga == null || antiga.reentradas() >= MAX_REENTRADAS) {
                GalacticService.warn("invasor fora do level sem volta (" + def.id() + "): sai da conta sem contar abate");
                continue;
            }
            waiting.add(new Order(antiga.unit(), antiga.wave(), antiga.reentradas() + 1));
        }
    }

    /** Restores march goals and floating for a unit that came back. */
    private void rearmar(Mob mob) {
        // arm is skipped while a march goal remains, so goals are not stacked twice.
        boolean tem = mob.f_21345_.m_148105_().stream().anyMatch(w ->
                w.m_26015_() instanceof SpaceMarchGoal || w.m_26015_() instanceof InvasionMarchGoal);
        if (!tem) {
            arm(mob);
        }
        if (space) {
            afloat(mob);
        }
    }

    /**
     * Swaps a tracked unit for a new body, carrying over its worth, order and boss flag.
     * Returns true if the old unit was tracked and the swap happened.
     */
    public boolean trocarCorpo(UUID antigo, Mob novo) {
        // alive.remove doubles as the check that the old unit was tracked.
        if (phase == Phase.ENDED || novo == null || !alive.remove(antigo)) {
            return false;
        }
        UUID uuid = novo.m_20148_();
        novo.getPersistentData().m_128359_("dmz_galactic", id);
        novo.getPersistentData().m_128379_("dmz_planet_rewarded", true);
        novo.m_21530_();
        arm(novo);
        if (space) {
            afloat(novo);
        }
        alive.add(uuid);
        // The absence clock and hurt stamp start fresh for the new body. Worth, order and boss
        // flag carry over.
        ausenteDesde.remove(antigo);
        hurtStamp.remove(antigo);
        Integer valor = worth.remove(antigo);
        if (valor != null) {
            worth.put(uuid, valor);
        }
        Order ordem = ordens.remove(antigo);
        if (ordem != null) {
            ordens.put(uuid, ordem);
        }
        if (bosses.remove(antigo)) {
            bosses.add(uuid);
        }
        return true;
    }

    /** Clock used to time absences. */
    private long relogioReal() {
        return CutsceneClock.ticks(level.m_7654_(), CutsceneClock.Family.GALACTIC.realTime());
    }

    private void prune() {
        // With ausencia off, missing or dead units leave alive here at once, and this path counts
        // no kill.
        if (GalacticHf14.ligado("ausencia")) {
            ausentes();
        } else {
            alive.removeIf(unitId -> {
                Entity e = level.m_8791_(unitId);
                return e == null || !e.m_6084_();
            });
        }
        bosses.retainAll(alive);

        // Keep units floating in space.
        if (space) {
            for (UUID uuid : alive) {
                if (level.m_8791_(uuid) instanceof Mob mob) {
                    afloat(mob);
                }
            }
        }
        // Hits are sampled once per second and compared only by hurt stamp, so several hits on one
        // unit within a second count as one.
        for (UUID uuid : alive) {
            if (level.m_8791_(uuid) instanceof LivingEntity unit
                    && unit.m_21188_() instanceof ServerPlayer p) {
                int stamp = unit.m_21213_();
                Integer seen = hurtStamp.put(uuid, stamp);

                // Same hurt stamp as last time: this hit was already counted.
                if (seen != null && seen.intValue() == stamp) {
                    continue;
                }
                score(p).hits++;
            }
        }
    }

    private void presence() {
        if (!GalacticHf14.ligado("afk")) {
            // Without the afk check every nearby player earns the second.
            for (ServerPlayer p : nearby()) {
                score(p).seconds++;
            }
            return;
        }

        // With it, seconds count only after the first wave and when the sampler sees activity.
        if (firstWaveAt < 0) {
            return;
        }
        long agora = CutsceneClock.ticks(level.m_7654_(), CutsceneClock.Family.GALACTIC.realTime());
        for (ServerPlayer p : nearby()) {
            if (presencas.computeIfAbsent(p.m_20148_(), k -> new GalacticPresenca())
                    .amostra(agora, p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_())) {
                score(p).seconds++;
            }
        }
    }

    private void objective() {
        GalacticDefinition.Objective o = def.objective();
        if (!o.enabled()) {
            return;
        }
        int inside = 0;
        Vec3 last = center;
        for (UUID uuid : alive) {
            Entity e = level.m_8791_(uuid);
            if (!(e instanceof Mob mob)) {
                continue;
            }
            if (mob.m_20182_().m_82557_(target) > targetRadius * targetRadius) {
                continue;

            }
            inside++;
            last = mob.m_20182_();

            // In the overworld an idle unit at the target swings at the center.
            if (!orbit && mob.m_5448_() == null) {
                mob.m_21563_().m_24946_(center.f_82479_, center.f_82480_ + 1.0, center.f_82481_);
                mob.m_6674_(InteractionHand.MAIN_HAND);
            }
        }
        if (inside == 0) {
            return;
        }
        // Gain per second = units inside × pressurePerUnit × director factor. E.g. 4 units at 0.5
        // with factor 1 add 2.
        double ganho = inside * o.pressurePerUnit() * InvasaoDiretor.fatorPressao(this);
        pressure = Math.min(InvasaoDiretor.tetoPressao(this, o.capacity()), pressure + ganho);

        // Effects play at the last unit inside in orbit, at the center otherwise.
        Vec3 at = orbit ? last : center;

        if (!modoNovo()) {
            level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 6 * inside, 0.8, 0.6, 0.8, 0.2);
        }
        // The sound plays only on seconds whose tick count is a multiple of 40.
        if (ticks % 40 == 0) {
            sound(at, "block1", 1.2f, 0.6f);
        }
        if (pressure >= o.capacity()) {
            // Space invasions with breach configured end as breach, all others as defeat.
            end(breaches() ? "breach" : "defeat");
        }
    }

    /**
     * Teleports units that strayed too far back to a landing point.
     */
    private void leash() {
        // In space the limit is the march length + 160. On the ground it is maxDistance + 32 but
        // at least 64, so maxDistance 48 gives 80.
        double max = space ? center.m_82554_(marchTo) + 160 : Math.max(64, def.landing().maxDistance() + 32);
        for (UUID uuid : alive) {
            Entity e = level.m_8791_(uuid);
            if (e instanceof Mob mob && mob.m_20182_().m_82557_(center) >= max * max) {
                Vec3 p = landingPoint();
                if (!modoNovo()) {
                    level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
                }
                mob.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
                mob.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Adds a mob spawned outside the waves to the invasion's count.
     * Returns false if the invasion ended or the mob is dead or in another level.
     */
    public boolean attach(Mob mob, String rank, int points) {
        if (phase == Phase.ENDED || mob == null || !mob.m_6084_() || mob.m_9236_() != level) {
            return false;
        }
        String r = GalacticDefinition.rankOf(rank);
        mob.getPersistentData().m_128359_("dmz_galactic", id);
        mob.getPersistentData().m_128379_("dmz_planet_rewarded", true);
        mob.m_21530_();
        arm(mob);
        alive.add(mob.m_20148_());
        // A negative points value takes the rank default: boss 20, elite 4, any other 1. Zero is
        // kept as 0.
        int value = points >= 0 ? points :
                r.equals("boss") ? 20 : r.equals("elite") ? 4 : 1;
        worth.put(mob.m_20148_(), value);
        // Counted into plannedPoints, spawned and waveTotal like a wave unit. No order is stored,
        // so a missing attached unit is never re-queued.
        plannedPoints += value;
        spawned++;
        waveTotal++;
        if (r.equals("boss")) {
            bosses.add(mob.m_20148_());
        }
        return true;
    }

    /**
     * Counts a kill confirmed by the director while the invasion still runs.
     */
    public void ivConfirmarAbate(LivingEntity unit, ServerPlayer killer) {
        if (ended()) {
            return;
        }
        onUnitDeath(unit, killer);
    }

    void onUnitDeath(LivingEntity unit, ServerPlayer killer) {
        // alive.remove is the guard: only the first report of a death counts, so a unit is never
        // counted twice as a kill.
        if (!alive.remove(unit.m_20148_())) {
            return;
        }
        boolean wasBoss = bosses.remove(unit.m_20148_());
        if (wasBoss) {
            bossKilled = true;
        }
        int value = worth.getOrDefault(unit.m_20148_(), 1);
        kills++;
        killedPoints += value;
        ordens.remove(unit.m_20148_());
        ausenteDesde.remove(unit.m_20148_());
        if (killer != null) {
            // Kills without a player killer still count to kills and killedPoints.
            abatesDeJogador++;
            Score s = score(killer);
            s.kills++;
            s.points += value;
        }
    }

    private Score score(ServerPlayer p) {
        // The name is refreshed on each call, so the scoreboard shows the latest one.
        names.put(p.m_20148_(), p.m_36316_().getName());
        return scores.computeIfAbsent(p.m_20148_(), k -> new Score());
    }

    /**
     * Lets the director take over the first wave: the wave starts without any pods.
     */
    public void ivAssumir() {
        if (phase == Phase.ENDED) {
            return;
        }
        // Mirrors startWave(0) without pods, units or planned points. With nothing alive or
        // queued, second() closes the wave at once unless InvasaoDiretor.segundo returns true.
        waveIndex = 0;
        firstWaveAt = ticks;
        playersAtWave = Math.max(1, nearby().size());
        waveLevel = def.autoLevel() ? autoLevel() : def.level();
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.Wave(this, 1));
        GalacticService.runCommands("landing", this);

        pods.clear();
        phase = Phase.WAVE;
        hud(true);

    }

    /**
     * Lands {@code n} units of the given kind in a direct pod at the given point (or a random landing point).
     */
    public void ivDesembarcar(GalacticDefinition.Unit u, int n, Vec3 at) {
        if (phase == Phase.ENDED || u == null || n <= 0) {
            return;
        }
        Pod pod = new Pod(at == null ? landingPoint() : at, space ? RIFT_TICKS : FALL_TICKS);
        pod.ivDireto = true;
        for (int i = 0; i < n; i++) {
            // The wave number is at least 1, even before any wave started.
            pod.units.add(new Order(u, Math.max(1, waveIndex + 1)));
        }
        pods.add(pod);
        waveTotal += n;
        // Negative unit points count as 0 in the plan.
        plannedPoints += n * Math.max(0, u.points());

        // Switches to LANDING even from WAVE or PAUSE. landing() returns to WAVE once every pod is
        // down, and a pause timer does not run meanwhile.
        phase = Phase.LANDING;
    }

    /**
     * Unit count for the given kind at the current player count.
     */
    public int ivQuantos(GalacticDefinition.Unit u) {
        return def.count(u, Math.max(1, playersAtWave));
    }

    /**
     * A random landing point.
     */
    public Vec3 ivPontoDePouso() {
        return landingPoint();
    }

    /**
     * Adds objective pressure for the given number of units, capped by the director.
     */
    public void ivPressionar(double unidades) {
        GalacticDefinition.Objective o = def.objective();
        if (!o.enabled() || phase == Phase.ENDED || unidades <= 0) {
            return;
        }
        pressure = Math.min(InvasaoDiretor.tetoPressao(this, o.capacity()),
                pressure + unidades * o.pressurePerUnit());
        if (pressure >= o.capacity()) {
            end(breaches() ? "breach" : "defeat");
        }
    }

    /**
     * Objective pressure as a fraction of capacity (0..1; 0 without objective).
     */
    public double ivDefesa() {
        GalacticDefinition.Objective o = def.objective();
        // Pressure 30 of capacity 120 gives 0.25.
        return !o.enabled() || o.capacity() <= 0 ? 0.0
                : Math.max(0.0, Math.min(1.0, pressure / o.capacity()));
    }

    /**
     * Ends the invasion with the given reason.
     */
    public void ivEncerrar(String why) {
        end(why);
    }

    /**
     * Units alive, waiting or still in falling pods.
     */
    public int ivVivos() {
        int n = alive.size() + waiting.size();
        for (Pod p : pods) {
            if (p.ticks >= 0) {
                n += p.units.size();
            }
        }
        return n;
    }

    /**
     * Live tracked units.
     */
    public java.util.Set<UUID> ivUnidades() {
        // The live tracking set itself, not a copy; changing it changes what the invasion tracks.
        return alive;
    }

    /** Level of the current wave. */
    public int ivNivel() {
        return waveLevel;
    }

    /** Phase timer in ticks. */
    public int ivTimer() {
        return timer;
    }

    /** Ticks since the invasion started. */
    public int ivTicks() {
        return ticks;
    }

    /** Units killed by players. */
    public int ivAbatesDeJogador() {
        return abatesDeJogador;
    }

    /** Rank of a tracked unit; "normal" when its order is unknown. */
    public String ivRank(UUID u) {
        if (bosses.contains(u)) return "boss";
        Order o = ordens.get(u);
        return o == null ? "normal" : o.unit().boss() ? "boss"
                : GalacticDefinition.rankOf(o.unit().rank());
    }

    /** Returns the current score of a defender, or null if they have none. */
    public com.google.gson.JsonObject ivPlacar(UUID u) {
        Score s = scores.get(u);
        if (s == null) {
            return null;
        }
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("kills", s.kills);
        o.addProperty("points", s.points);
        o.addProperty("hits", s.hits);
        o.addProperty("seconds", s.seconds);
        return o;
    }

    void end(String why) {
        if (phase == Phase.ENDED) {
            return;
        }
        // The phase is set before any cleanup, so calls to end made from listeners or cleanup
        // return at once.
        phase = Phase.ENDED;
        result = why;

        try {
            // Each cleanup step is guarded on its own.
            try {
                retreat();
            } catch (RuntimeException x) {
                GalacticService.warn("end/retreat " + id + ": " + x);
            }
            try {
                releaseTickets();
            } catch (RuntimeException x) {
                GalacticService.warn("end/tickets " + id + ": " + x);
            }

            // A director room gets its final report captured once.
            if (com.dragonminez.champions.invasao.InvasaoDiretor.sala(this) != null) {
                // This is captured after retreat has cleared the units, so the stored report
                // always shows 0 alive.
                com.dragonminez.champions.invasao.InvasaoDiretor.seguro(() ->
                        ivRelatorioFinal = report(), "relatorio final");
            }
            MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.End(this, why));
        } catch (RuntimeException x) {
            // A failing End listener must not keep the invasion from closing.
            GalacticService.warn("end " + id + " (" + why + "): um ouvinte do End falhou: " + x);
        } finally {
            // The director notice, sound, HUD and finished run in finally, so they happen even
            // when an End listener throws.
            InvasaoDiretor.fim(this, why);
            try {
                sound(center, why.equals("victory") ? "confirm_menu" : "champions_explosion_pop",
                        2.0f, why.equals("victory") ? 1.0f : 0.7f);
            } catch (RuntimeException ignored) {
                // Sound failures are ignored.
            }
            try {
                hud(true);
            } catch (RuntimeException x) {
                GalacticService.warn("end/hud " + id + ": " + x);
            }
            GalacticService.finished(this);
        }
    }

    /**
     * Level matched to the average battle power of nearby players (or of all players), scaled by the level factor.
     */
    private int autoLevel() {
        List<ServerPlayer> who = nearby();
        if (who.isEmpty()) {
            who = new ArrayList<>(level.m_6907_());
        }
        if (who.isEmpty()) {
            who = level.m_7654_().m_6846_().m_11314_();
        }
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        int n = 0;
        for (ServerPlayer p : who) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
            if (stats == null) {
                continue;
            }
            java.math.BigDecimal bp = stats.getBattlePowerExactValue();
            // Players without stats or with a non-positive battle power are left out of the
            // average.
            if (bp != null && bp.signum() > 0) {
                sum = sum.add(bp);
                n++;
            }
        }

        if (n == 0) {
            return def.minLevel();
        }
        // Target = mean battle power × levelFactor. Players at 1000 and 3000 with factor 0.8 give
        // 1600.
        java.math.BigDecimal target = sum.divide(java.math.BigDecimal.valueOf(n),
                java.math.MathContext.DECIMAL64)
                .multiply(java.math.BigDecimal.valueOf(def.levelFactor()));

        // Binary search for the highest level whose battle power does not exceed the target.
        PlanetPowerConfig config = PlanetPower.config();
        int lo = def.minLevel();
        int hi = def.maxLevel();

        // Relies on battle power rising with level. It returns minLevel when even that level
        // exceeds the target.
        while (lo < hi) {
            // Rounding the midpoint up keeps lo = mid from looping forever when hi = lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            java.math.BigDecimal bp = PlanetPower.battlePower(config,
                    PlanetPower.creature(mid, 1, 1, "normal"));
            if (bp.compareTo(target) <= 0) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /**
     * Fraction (0..1) of the points planned over all waves that were killed; 1 on victory.
     */
    public double mitigation() {
        if ("victory".equals(result)) {
            return 1.0;
        }
        // Future waves are sized by the players nearby now, not by the count at their start.
        int players = Math.max(1, nearby().size());
        double total = plannedPoints;
        // Only waves after the current one are added. E.g. 40 killed of 60 planned plus 40 still
        // to come gives 0.4.
        for (int i = Math.max(0, waveIndex + 1); i < def.waves().size(); i++) {
            total += def.wavePoints(i, players);
        }
        return total <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, killedPoints / total));
    }

    void retreat() {
        for (UUID uuid : alive) {
            Entity e = level.m_8791_(uuid);
            if (e == null) {
                // Units missing from the level are refused when the ausencia switch is on.
                if (GalacticHf14.ligado("ausencia")) {
                    GalacticService.recusarCorpo(level, uuid);
                }
                continue;
            }

            if (!modoNovo()) {
                level.m_8767_(ParticleTypes.f_123777_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 10, 0.3, 0.6, 0.3, 0.02);
            }
            e.m_146870_();
        }
        alive.clear();
        bosses.clear();
        waiting.clear();
        ordens.clear();
        ausenteDesde.clear();
    }

    /**
     * Closes the invasion without events; a running one ends as cancelled.
     */
    void forceClose() {
        // No End event, director notice or HUD is sent. An invasion that already ended keeps its
        // result.
        if (phase != Phase.ENDED) {
            phase = Phase.ENDED;
            result = "cancelled";
        }
        retreat();
        releaseTickets();
    }

    /**
     * Living, non-spectator players within the scaling radius; in orbit measured to the march path.
     */
    public List<ServerPlayer> nearby() {
        double r = def.scaling().playerRadius();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_5833_()) {
                continue;
            }
            double d = orbit ? wayDistanceSqr(p.m_20182_()) : p.m_20182_().m_82557_(center);
            if (d <= r * r) {
                out.add(p);
            }
        }
        return out;
    }

    /** Squared distance from a point to the segment between the zone and the rally point. */
    private double wayDistanceSqr(Vec3 p) {
        Vec3 ab = marchTo.m_82546_(center);
        double len = ab.m_82556_();
        // The projection is clamped to the segment: k is 0 at the zone and 1 at the rally point. A
        // zero-length path measures to the zone.
        double k = len <= 1e-6 ? 0.0 : Math.max(0.0, Math.min(1.0, p.m_82546_(center).m_82526_(ab) / len));
        return p.m_82557_(center.m_82549_(ab.m_82490_(k)));
    }

    /** Scoreboard rows sorted by score, then name; the director may supply its own list. */
    JsonArray participants() {

        JsonArray ivLista = InvasaoDiretor.participantes(this);
        if (ivLista != null) {
            return ivLista;
        }
        record Row(UUID uuid, String name, Score s, int total) {

        }
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<UUID, Score> e : scores.entrySet()) {
            Score s = e.getValue();
            // Rows with no points, no hits and under 30 seconds are left out.
            if (s.points <= 0 && s.hits <= 0 && s.seconds < 30) {
                continue;
            }
            // Score = points × 10 + hits: 12 points and 7 hits give 127. Ties sort by name.
            rows.add(new Row(e.getKey(),
                    names.getOrDefault(e.getKey(), ""), s, s.points * 10 + s.hits));
        }
        rows.sort(Comparator.comparingInt(Row::total).reversed()
                .thenComparing(Row::name));
        JsonArray out = new JsonArray();
        for (Row r : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("name", r.name());
            o.addProperty("uuid", r.uuid().toString());
            o.addProperty("score", r.total());
            o.addProperty("kills", r.s().kills);
            o.addProperty("points", r.s().points);
            o.addProperty("hits", r.s().hits);
            o.addProperty("seconds", r.s().seconds);

            o.addProperty("online", level.m_7654_().m_6846_().m_11259_(r.uuid()) != null);

            out.add(o);
        }
        return out;
    }

    /**
     * Arrival point near the invasion: in space ahead along the march, otherwise on dry ground just past the landing ring.
     */
    Vec3 arrival() {
        if (space) {

            // Outside orbit, space arrivals go east of the center: 18 ahead, ±8 sideways, ±3
            // vertically.
            Vec3 way = orbit ? marchTo.m_82546_(center).m_82541_() : new Vec3(1, 0, 0);
            Vec3 side = new Vec3(-way.f_82481_, 0, way.f_82479_);
            if (side.m_82556_() < 1e-6) {
                side = new Vec3(1, 0, 0);
            }
            return center.m_82549_(way.m_82490_(18.0))
                    .m_82549_(side.m_82541_().m_82490_((level.f_46441_.m_188500_() - 0.5) * 16.0))
                    .m_82520_(0, (level.f_46441_.m_188500_() - 0.5) * 6.0, 0);
        }
        // Sixteen tries on a ring at maxDistance + 6, beyond the landing ring. After that it falls
        // back to 2 blocks above the center.
        for (int attempt = 0; attempt < 16; attempt++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double d = def.landing().maxDistance() + 6;
            int x = (int) Math.floor(center.f_82479_ + Math.cos(a) * d);
            int z = (int) Math.floor(center.f_82481_ + Math.sin(a) * d);
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y > level.m_141937_() + 1 && level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) {
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return center.m_82520_(0, 2, 0);
    }

    // HUD

    void hud(boolean force) {
        String encoded = state().toString();
        if (!force && encoded.equals(lastHud)) {
            return;
        }
        lastHud = encoded;
        NetworkHandler.sendToAllPlayers(new GalacticS2C(0, encoded));
    }

    void hudTo(ServerPlayer p) {
        // Before any HUD was sent, the current state is built on demand.
        NetworkHandler.sendToPlayer(new GalacticS2C(0, lastHud.isEmpty() ? state().toString() : lastHud), p);
    }

    public JsonObject state() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", def.name());
        if (!def.names().isEmpty()) {

            JsonObject n = new JsonObject();
            def.names().forEach(n::addProperty);
            o.add("names", n);
        }
        o.addProperty("dimension", level.m_46472_().m_135782_().toString());
        o.addProperty("x", Math.round(center.f_82479_));
        o.addProperty("y", Math.round(center.f_82480_));
        o.addProperty("z", Math.round(center.f_82481_));
        if (space) {

            o.addProperty("space", true);
        } else {

            // Planet this ground dimension belongs to, if any.
            String ground = GalacticService.groundPlanet(level.m_46472_().m_135782_().toString());
            if (ground != null) {
                o.addProperty("ground", ground);
            }
        }
        if (!body.isEmpty()) {
            o.addProperty("body", body);

            com.dragonminez.champions.cosmos.CosmosBodyDefinition planet = ChampionsCosmosService.definition(body);
            if (planet != null) {
                o.addProperty("bodyName", planet.translationKey());
            }
        }
        o.addProperty("phase", phase.name());
        o.addProperty("wave", Math.max(0, waveIndex + 1));
        o.addProperty("waves", def.waves().size());
        o.addProperty("alive", alive.size() + waiting.size());
        o.addProperty("waveTotal", waveTotal);
        o.addProperty("kills", kills);

        // (timer + 19) / 20 rounds up: 21 ticks shows 2 seconds, 20 shows 1.
        o.addProperty("timer", phase == Phase.PREPARE || phase == Phase.INTRO || phase == Phase.PAUSE
                ? (timer + 19) / 20 : 0);
        int tempoRework = InvasaoDiretor.segundosRestantesLuta(this);
        // The same limit as the timeout in second(), in whole seconds.
        o.addProperty("timeLeft", tempoRework >= 0 ? tempoRework
                : Math.max(0, def.prepareSeconds() + introLength() / 20 + def.timeLimitSeconds() - ticks / 20));

        if (breaches() && firstWaveAt >= 0) {
            o.addProperty("breachIn", Math.max(0, def.breachSeconds() - (ticks - firstWaveAt) / 20));
        }
        if (def.objective().enabled()) {
            o.addProperty("pressure", pressure);
            o.addProperty("capacity", def.objective().capacity());
        }

        // Name and health of the first tracked boss that is loaded.
        if (!bosses.isEmpty() && level.m_8791_(bosses.iterator().next()) instanceof LivingEntity boss) {
            o.addProperty("boss", boss.m_5446_().getString());
            BigDecimal max = ChampionsExactHealthService.maximum(boss);
            BigDecimal cur = ChampionsExactHealthService.current(boss);
            // Exact health when a maximum is known, else the entity's own values with a divisor of
            // at least 1. A non-finite result shows as 0, clamped to 0..1.
            double frac = max.signum() <= 0
                    ? boss.m_21223_() / Math.max(1F, boss.m_21233_())
                    : cur.doubleValue() / max.doubleValue();
            o.addProperty("bossHealth", Math.max(0.0,
                    Math.min(1.0, Double.isFinite(frac) ? frac : 0.0)));

            if (boss instanceof FaunaEntity) {
                o.addProperty("bossBar", true);
            }
        }
        if (result != null) {
            o.addProperty("result", result);
            o.addProperty("mitigation", mitigation());
        }

        com.dragonminez.champions.invasao.InvasaoDiretor.estado(this, o);
        return o;
    }

    /**
     * Report of the invasion; a copy of the captured final report when there is one.
     */
    public JsonObject report() {

        if (ivRelatorioFinal != null) {
            // A deep copy, so callers cannot change the captured report.
            return ivRelatorioFinal.deepCopy();
        }

        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("invasion", def.id());
        o.addProperty("title", def.name());
        o.addProperty("dimension", level.m_46472_().m_135782_().toString());
        o.addProperty("space", space);
        o.addProperty("body", body);
        o.addProperty("x", Math.round(center.f_82479_));
        o.addProperty("y", Math.round(center.f_82480_));
        o.addProperty("z", Math.round(center.f_82481_));
        o.addProperty("phase", phase.name());
        o.addProperty("result", result == null ? "" : result);
        o.addProperty("mitigation", mitigation());
        o.addProperty("wave", Math.max(0, waveIndex + 1));
        o.addProperty("waves", def.waves().size());
        o.addProperty("kills", kills);
        o.addProperty("alive", alive.size() + waiting.size());
        o.addProperty("bossKilled", bossKilled);
        o.addProperty("seconds", ticks / 20);
        o.addProperty("level", waveLevel);

        o.add("participants", participants());

        InvasaoDiretor.relatorio(this, o);
        return o;
    }

    // Internals

    public boolean breaches() {
        return space && def.breachSeconds() > 0;
    }

    private int introLength() {
        // Before the intro starts this is the expected length from config and hold.
        return introTicks > 0 ? introTicks : Math.max(def.introSeconds() * 20, introHold);
    }

    private Vec3 landingPoint() {
        GalacticDefinition.Landing l = def.landing();
        if (space) {
            // In space pods open at a random spot around the center.
            double r = 3.0 + level.f_46441_.m_188500_() * Math.min(12.0, l.maxDistance() * 0.25);
            Vec3 dir = new Vec3(level.f_46441_.m_188583_(), level.f_46441_.m_188583_() * 0.5, level.f_46441_.m_188583_());
            return center.m_82549_((dir.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : dir.m_82541_()).m_82490_(r));
        }
        for (int attempt = 0; attempt < 24; attempt++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Distance falls between minDistance and maxDistance.
            double d = l.minDistance() + level.f_46441_.m_188500_() * (l.maxDistance() - l.minDistance());
            int x = (int) Math.floor(center.f_82479_ + Math.cos(a) * d);
            int z = (int) Math.floor(center.f_82481_ + Math.sin(a) * d);
            // Positions that fail the chunk check are skipped, and up to 24 tries are made.
            if (!level.m_7232_(x >> 4, z >> 4)) {
                continue;
            }
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y > level.m_141937_() + 1 && level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) {
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        // No dry loaded spot found: fall back to 8 blocks east of the center.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(center.f_82479_) + 8, (int) Math.floor(center.f_82481_));
        return new Vec3(center.f_82479_ + 8, y, center.f_82481_);
    }

    /** Beacon particles over the zone in the last seconds of preparation. */
    private void beacons() {
        if (space) {

            farParticles(new DustParticleOptions(new Vector3f(0.75f, 0.35f, 1.0f), 3.0f),
                    center.f_82479_, center.f_82480_, center.f_82481_, 18, 3, 3, 3, 0);
            farParticles(ParticleTypes.f_123760_,
                    center.f_82479_, center.f_82480_, center.f_82481_, 30, 2.5, 2.5, 2.5, 0.6);
            return;
        }

        level.m_8767_(new DustParticleOptions(new Vector3f(1.0f, 0.25f, 0.3f), 3.0f),
                center.f_82479_, center.f_82480_ + 34.0, center.f_82481_, 26, 12, 8, 12, 0);
        level.m_8767_(ParticleTypes.f_123810_,
                center.f_82479_, center.f_82480_ + 60.0, center.f_82481_, 6, 14, 10, 14, 0.01);
    }

    /** Expanding rift ring around the center in space; k is the intro progress from 0 to 1. */
    private void rift(double k) {
        // The ring grows from radius 2 to 12 over the intro and turns slowly with ticks.
        double radius = 2.0 + k * 10.0;
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI * 2.0 / 24.0 + ticks * 0.05;
            farParticles(ParticleTypes.f_123810_,
                    center.f_82479_ + Math.cos(a) * radius,
                    center.f_82480_ + Math.sin(a) * radius * 0.55,
                    center.f_82481_, 1, 0, 0, 0, 0);
        }
        farParticles(new DustParticleOptions(new Vector3f(0.65f, 0.25f, 1.0f), 3.5f),
                center.f_82479_, center.f_82480_, center.f_82481_, 12, radius * 0.3, radius * 0.2, radius * 0.3, 0);
        farParticles(ParticleTypes.f_123789_,
                center.f_82479_, center.f_82480_, center.f_82481_, 20, radius * 0.25, radius * 0.2, radius * 0.25, 0.2);
    }

    /** Rift mouth over a pod in space; it widens as k grows. */
    private void mouth(Vec3 p, double k) {
        farParticles(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_,
                10, 0.6 + k, 0.6 + k, 0.6 + k, 0.1);
        farParticles(new DustParticleOptions(new Vector3f(0.6f, 0.2f, 1.0f), 2.5f),
                p.f_82479_, p.f_82480_, p.f_82481_, 6, 0.5 + k, 0.5 + k, 0.5 + k, 0);
        farParticles(ParticleTypes.f_123810_,
                p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.3, 0.3, 0.3, 0.02);
    }

    /** Sends long-range particles to every player within 256 blocks. */
    private void farParticles(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                              int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20182_().m_82531_(x, y, z) < 256.0 * 256.0) {
                level.m_8624_(p, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    private void sound(Vec3 at, String dmz, float volume, float pitch) {
        SoundEvent s = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("dragonminez", dmz));
        // Unknown sound ids stay silent.
        if (s != null) {
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, s, SoundSource.HOSTILE, volume, pitch);
        }
    }

    static MutableComponent text(String raw) {
        // An "@" prefix turns the rest into a translation key.
        return raw.startsWith("@") ? Component.m_237115_(raw.substring(1)) : Component.m_237113_(raw);
    }
}
