/*
 * Runs one galactic invasion as a phase machine driven by tick(): a preparation countdown, an
 * intro (a widening rift in space, or a held cutscene), then for each wave a landing in which pods
 * fall or rifts open and hand their queued unit orders to a waiting queue, followed by the fight
 * and a pause before the next wave. Once per second, second() drops dead units, spawns waiting
 * orders up to the alive cap, checks the timeout, breach and objective-pressure endings, and
 * advances waves. Spawned or attached mobs are tracked by UUID in alive, bosses and worth, and
 * deaths and hits feed per-player scores. state() builds the HUD JSON pushed to clients, and
 * report() the final summary. end() despawns the army, releases the chunk tickets and notifies
 * GalacticService.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fauna.FaunaEntity;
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
import java.math.MathContext;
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
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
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

public final class GalacticInvasion {

    /** Persistent-data key that marks a mob as part of a galactic invasion. */
    public static final String TAG = "dmz_galactic";

    /**
     * Normal order is PREPARE, INTRO (skipped when the intro length is zero), LANDING, WAVE, then
     * PAUSE and LANDING again for each later wave. ENDED is terminal: it is set by end() or
     * forceClose(), and tick() returns at once afterwards.
     */
    public enum Phase {
        PREPARE, INTRO, LANDING, WAVE, PAUSE, ENDED
    }

    /**
     * One unit to spawn, paired with the 1-based number of the wave that dealt it (index + 1).
     */
    private record Order(GalacticDefinition.Unit unit, int wave) {}

    /**
     * A landing group. ticks counts down to touchdown and is set to -1 once the pod has released
     * its orders; -1 is what marks a pod as landed. drift is the horizontal direction the falling
     * ship and smoke are offset along.
     */
    private static final class Pod {
        final Vec3 pos;
        int ticks;
        Vec3 drift = new Vec3(1, 0, 0);
        final Deque<Order> units = new ArrayDeque<>();

        Pod(Vec3 pos, int ticks) {
            this.pos = pos;
            this.ticks = ticks;
        }
    }

    /** A player's running contribution, reported at the end. */
    static final class Score {
        /**
         * kills and points come from onUnitDeath (points sums each killed unit's worth). hits
         * counts distinct hurt timestamps credited in prune(). seconds counts the per-second
         * checks during which the player was in nearby().
         */
        int kills;
        int points;
        int hits;
        int seconds;
    }

    /**
     * Chunk ticket keyed by the ChunkPos itself, so the same position serves as the key both when
     * the ticket is added in begin() and when it is removed in releaseTickets(); TICKET_DISTANCE
     * is passed to both calls.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.m_9462_("dmz_galactic", Comparator.comparingLong(ChunkPos::m_45588_));
    private static final int TICKET_DISTANCE = 6;

    /** Ticks a ground pod falls; ticks a space rift takes to open. */
    private static final int FALL_TICKS = 56;
    /**
     * Each pod starts at this base plus its stagger. Its opening or landing sound fires the first
     * time its countdown drops to base - 1. For example, a third ground pod with stagger 7 starts
     * at 56 + 14 = 70 and sounds once it passes 55, about 15 ticks into the wave.
     */
    private static final int RIFT_TICKS = 30;

    final String id;
    final GalacticDefinition def;
    final ServerLevel level;
    final Vec3 center;
    /**
     * space comes from the level alone. orbit additionally needs a non-empty body with a known
     * cosmos definition, so a space strike on an unknown body targets the center like a ground
     * strike does.
     */
    final boolean space;

    /** The planet this strike targets; empty when none. */
    final String body;
    /**
     * Point the objective is measured from: the planet's core when orbiting,
     * otherwise {@link #center}.
     */
    final Vec3 target;
    /** Capture radius around {@link #target}. */
    final double targetRadius;
    /**
     * True when the strike orbits a planet rather than standing over a surface. Drives
     * where armies want to be, how they are grouped, and where players are scored.
     */
    private final boolean orbit;
    /** Point armies approach when not attacking - the entry point, not the staging point. */
    private final Vec3 marchTo;
    /** Distance at which a marching army counts as at its objective. */
    private final double marchArrival;

    /**
     * Read by the march-goal suppliers created in arm() and spotFor(); once it is ENDED they hand
     * their goals null instead of a destination.
     */
    Phase phase = Phase.PREPARE;
    /**
     * Reused by several phases: ticks left in PREPARE, INTRO and PAUSE. It is not read during
     * LANDING or WAVE.
     */
    private int timer;
    /**
     * -1 until the first wave starts, so HUD and report values of waveIndex + 1 show 0 before any
     * wave.
     */
    private int waveIndex = -1;
    /**
     * Counts only ticks spent while not ENDED. It drives the once-per-second and twice-per-second
     * cadence and the time-limit and breach deadlines.
     */
    private int ticks;
    /**
     * Orders dealt into pods for the current wave, plus any mobs attached later; reset at each
     * startWave.
     */
    private int waveTotal;

    /** Players close enough at the start of the current wave to set up its numbers. */
    private int playersAtWave = 1;

    /**
     * Every unit removed through onUnitDeath counts, whether or not a player killed it.
     */
    private int kills;
    /** Points of killed units, for the mitigation factor. */
    private int killedPoints;
    /** Points we declared up front. */
    private int plannedPoints;
    /**
     * Counts mobs actually added to the world or attached. If it is still 0 when the last wave
     * clears, the result is "cancelled" rather than "victory".
     */
    private int spawned;
    /** Level the current wave spawned at. */
    private int waveLevel = 1;

    /**
     * Only changed in objective(), where it is capped at the objective's capacity. Reaching the
     * cap ends the invasion.
     */
    private double pressure;

    private boolean bossKilled;
    /**
     * Null until end() or forceClose(). The values set in this class are "timeout", "breach",
     * "victory", "cancelled" and "defeat".
     */
    private String result;

    /**
     * Insertion-ordered, so the HUD always shows the earliest-added living boss. bosses is kept as
     * a subset of alive by prune().
     */
    private final Set<UUID> alive = new LinkedHashSet<>();
    private final Set<UUID> bosses = new LinkedHashSet<>();
    /**
     * Points each unit is worth, looked up at death with a default of 1.
     */
    private final Map<UUID, Integer> worth = new HashMap<>();
    /** Last hurt-by-mob timestamp a hit was credited for, per mob. */
    private final Map<UUID, Integer> hurtStamp = new HashMap<>();
    /** Per-player contribution record. */
    private final Map<UUID, Score> scores = new HashMap<>();
    /** Player names by uuid, kept so reports survive logouts. */
    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Cleared at every startWave. Landed pods (ticks < 0) stay in the list as spawn sites for
     * flush() until the next wave.
     */
    private final List<Pod> pods = new ArrayList<>();
    /**
     * Orders that have landed but could not spawn yet because alive already reached maxAlive.
     */
    private final Deque<Order> waiting = new ArrayDeque<>();
    /**
     * Last HUD payload sent. It lets hud(false) skip unchanged states and lets hudTo() resend
     * without rebuilding.
     */
    private String lastHud = "";

    /**
     * Distinct chunk positions to keep loaded for the invasion's lifetime.
     */
    private final List<ChunkPos> tickets = new ArrayList<>();

    /** Minimum intro length in ticks requested by callers. */
    private int introHold;

    /** How long the intro actually ran, for the timers. */
    private int introTicks;

    /** When the first wave landed; used for the space breach window. */
    private int firstWaveAt = -1;

    // Overrides consumed by the first wave: pod positions, landing stagger and drift.

    private List<Vec3> plannedLanding;
    /**
     * Defaults to the same 7-tick stagger used for unplanned waves.
     */
    private int plannedStagger = 7;
    private Vec3 plannedDrift;

    /**
     * Creates the invasion but loads nothing; begin() adds the chunk tickets. For an orbit around
     * a planet with entryRadius 100, targetRadius is 148 and marchTo lies 124 blocks from the core
     * toward the center, with a 6-block arrival distance. On the ground, a radius-10 objective
     * gives marchArrival 5, while radius 3 gives max(2, 1.5) = 2.
     */
    GalacticInvasion(String id, GalacticDefinition def, ServerLevel level, Vec3 center, String body) {
        this.id = id;
        this.def = def;
        this.level = level;
        this.center = center;
        this.body = body == null ? "" : body;
        this.space = SpaceZeroGravity.inSpace(level);
        // The planet is looked up only in space with a body named; a null definition leaves orbit
        // false.
        CosmosBodyDefinition planet = (space && !this.body.isEmpty())
                ? ChampionsCosmosService.definition(this.body) : null;
        this.orbit = planet != null;
        if (orbit) {
            Vec3 core = new Vec3(planet.x(), planet.y(), planet.z());
            this.target = core;
            this.targetRadius = planet.entryRadius() + 48.0;
            this.marchTo = core.m_82549_(center.m_82546_(core).m_82541_()
                    .m_82490_(planet.entryRadius() + 24.0));
            this.marchArrival = 6;
        } else {
            this.target = center;
            this.targetRadius = def.objective().radius();
            this.marchTo = center;
            this.marchArrival = Math.max(2, def.objective().radius() * 0.5);
        }
        // Hold the staging area, the approach, and the march destination.
        for (Vec3 p : orbit ? new Vec3[]{center, center.m_82549_(marchTo).m_82490_(0.5), marchTo} : new Vec3[]{center}) {
            ChunkPos c = new ChunkPos(BlockPos.m_274446_(p));
            if (!tickets.contains(c)) tickets.add(c);
        }
        this.timer = def.prepareSeconds() * 20;
    }

    // --- accessors -------------------------------------------------------

    /** The planet this invasion targets, or empty when none. */
    public String body() {
        return body;
    }

    public boolean inSpace() {
        return space;
    }
    public Phase phase() {
        return phase;
    }
    public String id() {
        return id;
    }

    /** Guarantees the intro lasts at least this many ticks. */
    public void holdIntro(int ticks) {
        // Only ever raises the hold, so repeated calls keep the largest. Any hold above zero also
        // suppresses the automatic rift particles and makes the INTRO countdown step by passo().
        this.introHold = Math.max(this.introHold, ticks);
    }

    /** Pins the first wave's pod positions, landing stagger and horizontal drift. */
    public void planFirstWave(List<Vec3> points, int staggerTicks, Vec3 drift) {
        // Applies only when wave 0 starts. Points beyond the group count are ignored, and groups
        // without a point get a random landingPoint(). A zero or null drift leaves the default +x
        // direction, and a stagger below 1 becomes 1.
        this.plannedLanding = points == null || points.isEmpty() ? null : List.copyOf(points);
        this.plannedStagger = Math.max(1, staggerTicks);
        this.plannedDrift = drift == null || drift.m_82556_() < 1.0e-6
                ? null : new Vec3(drift.f_82479_, 0, drift.f_82481_).m_82541_();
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
    public String result() {
        return result;
    }

    // --- lifecycle -------------------------------------------------------

    void begin() {
        // Must run before ticking so the staging chunks stay loaded; these tickets are only
        // removed by releaseTickets() through end() or forceClose().
        for (ChunkPos c : tickets) {
            level.m_7726_().m_8387_(TICKET, c, TICKET_DISTANCE, c);
        }
        sound(center, "ui_nave_takeoff", 4.0F, 0.6F);
        hud(true);
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.Warning(this));
    }

    private void releaseTickets() {
        for (ChunkPos c : tickets) {
            level.m_7726_().m_8438_(TICKET, c, TICKET_DISTANCE, c);
        }
    }

    /**
     * ticks is incremented before the phase step, so second() first runs on the 20th tick and the
     * HUD refresh on the 10th.
     */
    void tick() {
        if (phase == Phase.ENDED) return;
        ticks++;

        switch (phase) {
            case PREPARE -> {
                // Beacons show once per second during the last 300 ticks. With prepareSeconds 30
                // the timer starts at 600, and beacons fire at 300, 280, and so on down to 20.
                if (timer % 20 == 0 && timer <= 300) beacons();
                if (--timer <= 0) intro();
            }
            case INTRO -> {
                if (space) {
                    // Rift progress k = 1 - timer / intro ticks, growing from 0 toward 1 every 4
                    // ticks; Math.max(1, ...) avoids dividing by zero when introSeconds is 0.
                    if (introHold <= 0 && timer % 4 == 0)
                        rift(1.0 - (double) timer / Math.max(1, def.introSeconds() * 20));
                }
                // With a hold, the countdown follows the cutscene clock's step count when the
                // galactic cutscene runs in real time, and 1 otherwise.
                timer -= (introHold > 0 ? passo() : 1);
                if (timer <= 0) startWave(0);
            }
            case LANDING -> landing();
            case PAUSE -> {
                if (--timer <= 0) startWave(waveIndex + 1);
            }
            default -> {
            }
        }

        // Skips the per-second work and the HUD refresh once the invasion has ended.
        if (phase == Phase.ENDED) return;

        if (ticks % 20 == 0) second();
        if (phase != Phase.ENDED && ticks % 10 == 0) hud(false);
    }

    /**
     * prune() runs before flush() so slots freed by dead units are refilled in the same second.
     * leash() fires when ticks is a multiple of 300, which is every 15th call here, since this
     * runs only on multiples of 20.
     */
    private void second() {
        prune();
        flush();
        presence();

        // Deadline = preparation + intro + limit. For example, 30 s preparation, a 200-tick intro
        // and a 600 s limit give 600 + 200 + 12000 = 12800 ticks.
        if (ticks >= (def.prepareSeconds() * 20) + introLength() + (def.timeLimitSeconds() * 20)) {
            end("timeout");
            return;
        }
        // Only space strikes with breachSeconds > 0 breach on time, counted from the tick wave 0
        // started; for example, 120 s ends it 2400 ticks after firstWaveAt.
        if (breaches() && firstWaveAt >= 0 && (ticks - firstWaveAt) >= def.breachSeconds() * 20) {
            end("breach");
            return;
        }

        if (phase != Phase.PREPARE && phase != Phase.INTRO) objective();
        if (phase == Phase.ENDED) return;
        if (ticks % 300 == 0) leash();

        // Checked only in WAVE, and only when both alive and waiting are empty, so units still
        // queued behind maxAlive keep a wave open. The pause before the next wave is at least one
        // tick.
        if (phase == Phase.WAVE && alive.isEmpty() && waiting.isEmpty()) {
            if (waveIndex + 1 >= def.waves().size()) {
                end(spawned == 0 ? "cancelled" : "victory");
            } else {
                phase = Phase.PAUSE;
                timer = Math.max(1, def.waves().get(waveIndex + 1).delaySeconds() * 20);
            }
        }
    }

    /**
     * Intro length in ticks, which may exceed the configured one; the time limit
     * counts past it.
     */
    private int introLength() {
        // Before intro() has run, the length is estimated from the configured seconds and the
        // hold. Afterwards the fixed introTicks keeps the timeout and HUD deadlines stable.
        return introTicks > 0 ? introTicks : Math.max(def.introSeconds() * 20, introHold);
    }

    // --- phases ----------------------------------------------------------

    private void intro() {
        // The event and the "intro" commands run before introTicks is computed, so a holdIntro()
        // made by them lengthens this intro.
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.Intro(this, nearby()));
        GalacticService.runCommands("intro", this);
        introTicks = Math.max(def.introSeconds() * 20, introHold);
        // A zero-length intro goes straight to wave 0 without entering INTRO.
        if (introTicks <= 0) {
            startWave(0);
            return;
        }
        phase = Phase.INTRO;
        timer = introTicks;
        sound(center, "ship_landing_open", 4.0F, 0.5F);
        hud(true);
    }

    /**
     * Sets up one wave and enters LANDING. The player count (at least 1) and the spawn level are
     * fixed here for the whole wave. Wave 0 runs the "landing" commands; later waves run "wave".
     */
    private void startWave(int index) {
        this.waveIndex = index;
        if (index == 0) firstWaveAt = ticks;
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.Wave(this, index + 1));
        GalacticDefinition.Wave wave = def.waves().get(index);
        this.playersAtWave = Math.max(1, nearby().size());
        this.waveLevel = def.autoLevel() ? autoLevel() : def.level();
        GalacticService.runCommands(index == 0 ? "landing" : "wave", this);

        if (!wave.announce().isBlank()) {
            for (ServerPlayer p : nearby()) {
                p.m_5661_(text(wave.announce()).m_130940_(ChatFormatting.RED), true);
            }
        }

        // One pod per landing group; units are dealt out across the pods.
        int groups = def.landing().groups();
        pods.clear();
        boolean plan = index == 0 && plannedLanding != null;
        // Countdown per pod = base + g * stagger. Three unplanned ground groups start at 56, 63
        // and 70 ticks; space pods start at 30, 37 and 44.
        for (int g = 0; g < groups; g++) {
            Pod pod = new Pod(plan && g < plannedLanding.size()
                    ? plannedLanding.get(g) : landingPoint(),
                    (space ? RIFT_TICKS : FALL_TICKS) + g * (plan ? plannedStagger : 7));
            if (plan && plannedDrift != null) pod.drift = plannedDrift;
            pods.add(pod);
        }
        int g = 0;
        waveTotal = 0;
        // Orders are dealt round-robin, with g carried across unit types. For two pods, a unit
        // type counted 3 followed by one counted 2 gives pod 0 A, A, B and pod 1 A, B.
        for (GalacticDefinition.Unit u : wave.units()) {
            int n = def.count(u, playersAtWave);
            for (int i = 0; i < n; i++) {
                pods.get(g++ % groups).units.add(new Order(u, index + 1));
                waveTotal++;
            }
        }
        // Adds the wave's declared points, for the player count at wave start, to the mitigation
        // total.
        plannedPoints += def.wavePoints(index, playersAtWave);

        phase = Phase.LANDING;
        hud(true);
    }

    private static int passo() { return CutsceneClock.Family.GALACTIC.realTime() ? ChampionsCombatClock.steps() : 1; }

    /** Countdown step for pods: only a planned first wave follows the cutscene clock. */
    private int landingStep() {
        // Only a planned first wave lets the pod countdown advance by more than one per tick.
        return (waveIndex == 0 && plannedLanding != null) ? passo() : 1;
    }

    /** True if a timer counting down from {@code before} to {@code now} crosses a multiple of {@code k}. */
    static boolean cruzou(int before, int now, int k) {
        if (before <= now) return false;
        return Math.floorDiv(before - 1, k) != Math.floorDiv(now - 1, k);
    }

    /**
     * Advances every pending pod once. A pod whose countdown reaches 0 lands in the same call,
     * pushes its orders onto waiting in deal order and becomes -1.
     */
    private void landing() {
        boolean done = true;
        for (Pod pod : pods) {
            if (pod.ticks < 0) continue;
            done = false;
            int antes = pod.ticks;
            pod.ticks = Math.max(0, pod.ticks - landingStep());
            Vec3 p = pod.pos;

            if (space) {
                if (pod.ticks > 0) {
                    if (cruzou(antes, pod.ticks, 3))
                        mouth(p, 1.0 - Math.min(1.0, pod.ticks / (double) RIFT_TICKS));
                    if (antes > RIFT_TICKS - 1 && pod.ticks <= RIFT_TICKS - 1)
                        sound(p, "ship_landing_open", 3.0F, 0.7F);
                    continue;
                }
                farParticles(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 60, 1.6, 1.6, 1.6, 0.25);
                farParticles(ParticleTypes.f_123747_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                sound(p, "champions_ground_impact", 3.0F, 1.2F);
                while (!pod.units.isEmpty()) waiting.add(pod.units.poll());
                pod.ticks = -1;
                continue;
            }

            if (pod.ticks > 0) {
                // The ship and the smoke column drift sideways together as they fall.
                double h = 2.0 + pod.ticks * 1.9;
                double drift = pod.ticks * 0.35;
                double dx = pod.drift.f_82479_ * drift, dz = pod.drift.f_82481_ * drift;
                level.m_8767_(ParticleTypes.f_123744_, p.f_82479_ + dx, p.f_82480_ + h, p.f_82481_ + dz, 6, 0.2, 0.5, 0.2, 0.02);
                level.m_8767_(ParticleTypes.f_123755_, p.f_82479_ + dx, p.f_82480_ + h + 1.5, p.f_82481_ + dz, 4, 0.25, 0.7, 0.25, 0.01);
                level.m_8767_(ParticleTypes.f_123810_, p.f_82479_ + dx, p.f_82480_ + h, p.f_82481_ + dz, 2, 0.1, 0.3, 0.1, 0.01);
                // A red dust patch marks the ground spot each time the countdown passes a multiple
                // of 10.
                if (cruzou(antes, pod.ticks, 10))
                    level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.3F, 0.2F), 2.4F),
                            p.f_82479_, p.f_82480_ + 0.2, p.f_82481_, 16, 1.6, 0.05, 1.6, 0.0);
                if (antes > FALL_TICKS - 1 && pod.ticks <= FALL_TICKS - 1)
                    sound(p, "ship_landing_open", 3.0F, 0.5F);
                continue;
            }

            // What lands spills out immediately.
            level.m_8767_(ParticleTypes.f_123812_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123778_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 20, 1.0, 0.3, 1.0, 0.02);
            level.m_8767_(ParticleTypes.f_123756_, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 12, 1.0, 0.2, 1.0, 0.0);
            sound(p, "champions_ground_impact", 3.0F, 0.8F);
            while (!pod.units.isEmpty()) waiting.add(pod.units.poll());
            pod.ticks = -1;
        }
        // Flushing here lets landed units appear on the tick they touch down, within the maxAlive
        // cap.
        flush();
        // An empty pod list also leaves done true, so a wave with no groups goes straight to WAVE.
        if (done || pods.stream().allMatch(p -> p.ticks < 0)) phase = Phase.WAVE;
    }

    /**
     * Spawns waiting orders until the queue empties or alive reaches maxAlive. An order whose
     * spawn fails is not requeued and does not count toward spawned.
     */
    private void flush() {
        while (!waiting.isEmpty() && alive.size() < def.maxAlive()) {
            Order o = waiting.poll();
            // Pods are kept after landing until the next wave clears them, so queued units appear
            // at a random landed pod. With no landed pods they appear at a fresh landing point.
            List<Pod> landed = pods.stream().filter(p -> p.ticks < 0).toList();
            spawn(o, landed.isEmpty() ? landingPoint() : landed.get(level.f_46441_.m_188503_(landed.size())).pos);
        }
    }

    /**
     * The mob is placed with a Gaussian spread of 1.8 blocks around the point. On the ground its
     * height comes from the surface heightmap at the chosen x and z; in space, y is spread as
     * well.
     */
    private void spawn(Order order, Vec3 at) {
        GalacticDefinition.Unit u = order.unit();
        Mob mob = create(u.entity());
        if (mob == null) return;

        double x = at.f_82479_ + level.f_46441_.m_188583_() * 1.8;
        double z = at.f_82481_ + level.f_46441_.m_188583_() * 1.8;
        double y = space ? at.f_82480_ + level.f_46441_.m_188583_() * 1.8
                : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(x), (int) Math.floor(z));
        mob.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        if (space) afloat(mob);

        // Unit NBT is merged over the mob's own saved data and loaded back. If parsing fails, a
        // warning is logged and the mob spawns unmodified.
        if (!u.nbt().isBlank()) {
            try {
                CompoundTag tag = mob.m_20240_(new CompoundTag());
                tag.m_128391_(TagParser.m_129359_(u.nbt()));
                mob.m_20258_(tag);
            } catch (Exception invalid) {
                GalacticService.warn("invalid nbt in " + def.id() + ": " + invalid.getMessage());
            }
        }

        // A positive unit level overrides the wave level. Non-blank health, melee and ki strings
        // replace the matching creature stat, with PlanetPower.decimal given the computed value as
        // its fallback.
        int lvl = u.level() > 0 ? u.level() : waveLevel;
        PlanetPower.Stats base = PlanetPower.creature(lvl, u.healthFactor(), u.damageFactor(), u.rank());
        if (!u.health().isBlank()) base = new PlanetPower.Stats(
                PlanetPower.decimal(u.health(), base.health()), base.melee(), base.ki(), base.rewardFactor());
        if (!u.melee().isBlank()) base = new PlanetPower.Stats(
                base.health(), PlanetPower.decimal(u.melee(), base.melee()), base.ki(), base.rewardFactor());
        if (!u.ki().isBlank()) base = new PlanetPower.Stats(
                base.health(), base.melee(), PlanetPower.decimal(u.ki(), base.ki()), base.rewardFactor());
        // Health and damage are multiplied by the scaling for the player count recorded at wave
        // start.
        PlanetPower.Stats stats = base.times(def.scaling().health(playersAtWave), def.scaling().damage(playersAtWave));
        PlanetPower.tag(mob, null, lvl, stats, "galactic", u.rank());
        // Flag the mob as already rewarded and tag it with this invasion.
        CompoundTag pd = mob.getPersistentData();
        pd.m_128379_("dmz_planet_rewarded", true);
        pd.m_128359_(TAG, id);
        // An explicit aiTier wins; otherwise bosses get 3 and elites 2. Tier 0 writes no tag.
        int tier = u.aiTier() > 0 ? u.aiTier() : (u.boss() ? 3 : ("elite".equals(u.rank()) ? 2 : 0));
        if (tier > 0) pd.m_128405_("dmz_quest_ai_tier", tier);
        if (!u.canTransform()) pd.m_128379_("dmz_quest_no_transform", true);
        mob.m_21530_();

        if (u.glowing()) mob.m_146915_(true);
        name(mob, u);
        arm(mob);

        // Only mobs actually added to the level are tracked, given worth and counted.
        if (!level.m_7967_(mob)) return;
        alive.add(mob.m_20148_());
        worth.put(mob.m_20148_(), u.points());
        spawned++;
        if (u.boss()) {
            bosses.add(mob.m_20148_());
            // These commands run once for each boss spawned.
            GalacticService.runCommands("boss", this);
        }
        level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 8, 0.3, 0.5, 0.3, 0.02);
    }

    /**
     * Resolves the entity id. An unknown id, or a type that does not produce a Mob, logs a warning
     * and returns null; a non-mob entity that was created is discarded first.
     */
    private Mob create(String entity) {
        EntityType<?> type = EntityType.m_20632_(entity).orElse(null);
        if (type == null) {
            GalacticService.warn("unknown entity " + entity + " in " + def.id());
            return null;
        }
        Entity e = type.m_20615_(level);
        if (e instanceof Mob mob) return mob;
        if (e != null) e.m_146870_();
        GalacticService.warn(entity + " is not a mob (" + def.id() + ")");
        return null;
    }

    /** Names a unit from its definition, falling back to the mob's own name, and colours it by rank. */
    private void name(Mob mob, GalacticDefinition.Unit u) {
        MutableComponent n = !u.name().isBlank() ? text(u.name())
                : mob.m_7770_() != null ? mob.m_7770_().m_6881_()
                : mob.m_6095_().m_20676_().m_6881_();
        if (u.boss()) n = n.m_130940_(ChatFormatting.RED);
        else if ("elite".equals(u.rank())) n = Component.m_237110_("dragonminez.fauna.elite_name", n)
                .m_130940_(ChatFormatting.GOLD);
        mob.m_6593_(n);
        mob.m_20340_(u.boss());
    }

    /**
     * Replaces random strolling with a march toward the objective and makes the mob
     * target players that are not in creative or spectator mode.
     */
    private void arm(Mob mob) {
        mob.f_21345_.m_148105_().removeIf(w -> w.m_26015_() instanceof RandomStrollGoal);
        if (space) {
            mob.f_21345_.m_25352_(3, new SpaceMarchGoal(mob, spotFor(), marchArrival));
        } else {
            mob.f_21345_.m_25352_(4, new InvasionMarchGoal(mob, () -> phase == Phase.ENDED ? null : center, marchArrival));
        }
        mob.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(mob, Player.class, 10, true, false,
                p -> !(p instanceof ServerPlayer sp) || (!sp.m_7500_() && !sp.m_5833_())));
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        if (follow != null && follow.m_22115_() < 40) follow.m_22100_(40);
    }

    /**
     * A march destination for one mob. When orbiting, each mob gets its own random
     * offset around {@link #marchTo} so the army spreads out.
     */
    private Supplier<Vec3> spotFor() {
        Vec3 spot = marchTo;
        if (orbit) {
            Vec3 way = marchTo.m_82546_(center).m_82541_();
            Vec3 side = way.m_82537_(new Vec3(0, 1, 0));
            side = side.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 up = side.m_82537_(way).m_82541_();
            spot = marchTo.m_82549_(side.m_82490_((level.f_46441_.m_188500_() - 0.5) * 40))
                    .m_82549_(up.m_82490_((level.f_46441_.m_188500_() - 0.5) * 16));
        }
        Vec3 to = spot;
        return () -> phase == Phase.ENDED ? null : to;
    }

    /** Turns off gravity and makes flying-capable saga entities fly. */
    private static void afloat(Mob mob) {
        if (!mob.m_20068_()) mob.m_20242_(true);
        if (mob instanceof DBSagasEntity saga && saga.canFly() && !saga.isFlying()) saga.setFlying(true);
    }

    // --- bookkeeping -----------------------------------------------------

    private void prune() {
        alive.removeIf(uuid -> {
            Entity e = level.m_8791_(uuid);
            return e == null || !e.m_6084_();
        });
        bosses.retainAll(alive);
        if (space) for (UUID uuid : alive)
            if (level.m_8791_(uuid) instanceof Mob mob) afloat(mob);

        // A hit is credited to the unit's last player attacker whenever its last-hurt timestamp
        // differs from the one seen a second ago. Because this runs once per second, several hits
        // within one second count once.
        for (UUID uuid : alive) {
            if (level.m_8791_(uuid) instanceof LivingEntity unit) {
                if (!(unit.m_21188_() instanceof ServerPlayer p)) continue;
                int stamp = unit.m_21213_();
                Integer seen = hurtStamp.put(uuid, stamp);
                // Credit each new hurt timestamp once.
                if (seen == null || seen != stamp) score(p).hits++;
            }
        }
    }

    private void presence() {
        for (ServerPlayer p : nearby()) score(p).seconds++;
    }

    /**
     * Counts living units within targetRadius of target. On the ground, units inside with no
     * target look at the center and swing. For example, 4 units inside with 0.5 pressure per unit
     * add 2 per second, so a capacity of 100 fills in 50 s from zero.
     */
    private void objective() {
        GalacticDefinition.Objective o = def.objective();
        if (!o.enabled()) return;

        int inside = 0;
        Vec3 last = center;
        for (UUID uuid : alive) {
            if (!(level.m_8791_(uuid) instanceof Mob mob)) continue;
            // Capture is measured from the target, not the staging point.
            if (mob.m_20182_().m_82557_(target) > targetRadius * targetRadius) continue;
            inside++;
            last = mob.m_20182_();
            if (!orbit && mob.m_5448_() == null) {
                mob.m_21563_().m_24946_(center.f_82479_, center.f_82480_ + 1.0, center.f_82481_);
                mob.m_6674_(InteractionHand.MAIN_HAND);
            }
        }
        if (inside == 0) return;

        pressure = Math.min(o.capacity(), pressure + inside * o.pressurePerUnit());

        // When orbiting, the effect shows at the last unit found inside; otherwise it shows at the
        // center. The sound plays every other second.
        Vec3 at = orbit ? last : center;
        level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_ + 1.2, at.f_82481_, 6 * inside, 0.8, 0.6, 0.8, 0.2);
        if (ticks % 40 == 0) sound(at, "block1", 1.2F, 0.6F);

        if (pressure >= o.capacity()) {
            // Full pressure counts as a breach for space strikes that use breaches, and as a
            // defeat otherwise.
            end(breaches() ? "breach" : "defeat");
        }
    }

    /** Teleports units that strayed too far back to a landing point. */
    private void leash() {
        double max = space ? center.m_82554_(marchTo) + 160
                : Math.max(64, def.landing().maxDistance() + 32);
        for (UUID uuid : alive) {
            if (!(level.m_8791_(uuid) instanceof Mob mob)) continue;
            if (mob.m_20182_().m_82557_(center) < max * max) continue;
            Vec3 p = landingPoint();
            level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
            mob.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Adds an already-spawned mob to this invasion. A negative {@code points} falls
     * back to a default based on the rank.
     */
    public boolean attach(Mob mob, String rank, int points) {
        if (phase == Phase.ENDED || mob == null || !mob.m_6084_() || mob.m_9236_() != level) return false;
        String r = GalacticDefinition.rankOf(rank);
        mob.getPersistentData().m_128359_(TAG, id);
        mob.getPersistentData().m_128379_("dmz_planet_rewarded", true);
        mob.m_21530_();
        arm(mob);
        alive.add(mob.m_20148_());
        int value = points >= 0 ? points : (r.equals("boss") ? 20 : r.equals("elite") ? 4 : 1);
        worth.put(mob.m_20148_(), value);
        plannedPoints += value;
        spawned++;
        waveTotal++;
        if (r.equals("boss")) bosses.add(mob.m_20148_());
        return true;
    }

    /**
     * Only a unit still in alive is counted, so a second call for the same unit does nothing. A
     * unit dropped by prune() before its death callback arrives also goes uncounted.
     */
    void onUnitDeath(LivingEntity unit, ServerPlayer killer) {
        if (!alive.remove(unit.m_20148_())) return;
        boolean wasBoss = bosses.remove(unit.m_20148_());
        if (wasBoss) bossKilled = true;

        int value = worth.getOrDefault(unit.m_20148_(), 1);
        kills++;
        killedPoints += value;
        if (killer != null) {
            Score s = score(killer);
            s.kills++;
            s.points += value;
        }
    }

    /**
     * Refreshes the stored name on every call, so reports use the latest name seen even after
     * logout.
     */
    private Score score(ServerPlayer p) {
        names.put(p.m_20148_(), p.m_36316_().getName());
        return scores.computeIfAbsent(p.m_20148_(), k -> new Score());
    }

    // --- end -------------------------------------------------------------

    void end(String why) {
        if (phase == Phase.ENDED) return;
        phase = Phase.ENDED;
        result = why;

        retreat();
        releaseTickets();
        MinecraftForge.EVENT_BUS.post(new GalacticInvasionEvent.End(this, why));
        sound(center, why.equals("victory") ? "confirm_menu" : "champions_explosion_pop", 2.0F, why.equals("victory") ? 1.0F : 0.7F);
        hud(true);
        GalacticService.finished(this);
    }

    /**
     * Level this wave spawns at, from the average battle power of nearby players,
     * falling back to the players in this level and then everyone online.
     */
    private int autoLevel() {
        List<ServerPlayer> who = nearby();
        if (who.isEmpty()) who = new ArrayList<>(level.m_6907_());
        if (who.isEmpty()) who = level.m_7654_().m_6846_().m_11314_();

        BigDecimal sum = BigDecimal.ZERO;
        int n = 0;
        for (ServerPlayer p : who) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
            if (stats == null) continue;
            BigDecimal bp = stats.getBattlePowerExactValue();
            if (bp != null && bp.signum() > 0) { sum = sum.add(bp); n++; }
        }
        if (n == 0) return def.minLevel();

        BigDecimal target = sum.divide(BigDecimal.valueOf(n), MathContext.DECIMAL64)
                .multiply(BigDecimal.valueOf(def.levelFactor()));

        // Binary search for the highest level whose neutral creature (x1, normal)
        // does not exceed the target battle power.
        PlanetPowerConfig config = PlanetPower.config();
        // Binary search with the upper mid, so lo = mid always makes progress: for 1..100 the
        // first probe is (1 + 100 + 1) / 2 = 51. If even minLevel exceeds the target, minLevel is
        // returned.
        int lo = def.minLevel(), hi = def.maxLevel();
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            BigDecimal bp = PlanetPower.battlePower(config, PlanetPower.creature(mid, 1.0, 1.0, "normal"));
            if (bp.compareTo(target) <= 0) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    /**
     * Share of the invasion's points that were killed, between 0 and 1; always 1 on
     * victory.
     */
    public double mitigation() {
        if ("victory".equals(result)) return 1.0;
        int players = Math.max(1, nearby().size());
        double total = plannedPoints;
        // Waves that have not started yet still count toward the total.
        for (int i = Math.max(0, waveIndex + 1); i < def.waves().size(); i++) {
            total += def.wavePoints(i, players);
        }
        return total <= 0 ? 0 : Math.max(0, Math.min(1, killedPoints / total));
    }

    /** Despawns every unit without consequences. */
    void retreat() {
        for (UUID uuid : alive) {
            Entity e = level.m_8791_(uuid);
            if (e == null) continue;
            level.m_8767_(ParticleTypes.f_123777_, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), 10, 0.3, 0.6, 0.3, 0.02);
            e.m_146870_();
        }
        alive.clear();
        bosses.clear();
        waiting.clear();
    }

    /**
     * Keeps an existing result when already ended. Unlike end(), it posts no event, sends no HUD
     * update and does not notify GalacticService.
     */
    void forceClose() {
        if (phase != Phase.ENDED) {
            phase = Phase.ENDED;
            result = "cancelled";
        }
        retreat();
        releaseTickets();
    }

    // --- helpers ---------------------------------------------------------

    public List<ServerPlayer> nearby() {
        double r = def.scaling().playerRadius();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_6084_() && !p.m_5833_()
                    && (orbit ? wayDistanceSqr(p.m_20182_()) : p.m_20182_().m_82557_(center)) <= r * r) out.add(p);
        }
        return out;
    }

    /** Squared distance from a point to the segment between the center and the march destination. */
    private double wayDistanceSqr(Vec3 p) {
        Vec3 ab = marchTo.m_82546_(center);
        double len = ab.m_82556_();
        double k = len <= 1.0e-6 ? 0 : Math.max(0, Math.min(1, p.m_82546_(center).m_82526_(ab) / len));
        return p.m_82557_(center.m_82549_(ab.m_82490_(k)));
    }

    /** Players who took part in this invasion, ranked by score. */
    JsonArray participants() {
        record Row(UUID uuid, String name, Score s, int total) {}
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<UUID, Score> e : scores.entrySet()) {
            Score s = e.getValue();
            if (s.points <= 0 && s.hits <= 0 && s.seconds < 30) continue;
            rows.add(new Row(e.getKey(), names.getOrDefault(e.getKey(), ""), s,
                    s.points * 10 + s.hits));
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
     * A point at the edge of the invasion: in space ahead of the center along the
     * march line, on the ground just beyond the landing area on dry terrain.
     */
    Vec3 arrival() {
        if (space) {
            Vec3 way = orbit ? marchTo.m_82546_(center).m_82541_() : new Vec3(1, 0, 0);
            Vec3 side = new Vec3(-way.f_82481_, 0, way.f_82479_);
            if (side.m_82556_() < 1.0e-6) side = new Vec3(1, 0, 0);
            return center.m_82549_(way.m_82490_(18))
                    .m_82549_(side.m_82541_().m_82490_((level.f_46441_.m_188500_() - 0.5) * 16))
                    .m_82520_(0, (level.f_46441_.m_188500_() - 0.5) * 6, 0);
        }
        for (int attempt = 0; attempt < 16; attempt++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            double d = def.landing().maxDistance() + 6;
            int x = (int) Math.floor(center.f_82479_ + Math.cos(a) * d);
            int z = (int) Math.floor(center.f_82481_ + Math.sin(a) * d);
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y > level.m_141937_() + 1 && level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_())
                return new Vec3(x + 0.5, y, z + 0.5);
        }
        return center.m_82520_(0, 2, 0);
    }

    /**
     * Broadcasts to every player on the server, not only nearby ones. Unforced calls are skipped
     * when the JSON text is unchanged.
     */
    void hud(boolean force) {
        String encoded = state().toString();
        if (!force && encoded.equals(lastHud)) return;
        lastHud = encoded;
        NetworkHandler.sendToAllPlayers(new GalacticS2C(0, encoded));
    }

    /**
     * Sends the last broadcast payload, or builds a fresh one if nothing was sent yet, without
     * updating lastHud.
     */
    void hudTo(ServerPlayer p) {
        NetworkHandler.sendToPlayer(new GalacticS2C(0, lastHud.isEmpty() ? state().toString() : lastHud), p);
    }

    /**
     * Timers are in whole seconds. The phase timer rounds up, so 21 ticks shows 2. timeLeft
     * mirrors the timeout deadline and is floored at 0.
     */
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
        // In space flag it; on the ground name the planet of this dimension, if any.
        if (space) o.addProperty("space", true);
        else {
            String ground = GalacticService.groundPlanet(level.m_46472_().m_135782_().toString());
            if (ground != null) o.addProperty("ground", ground);
        }
        if (!body.isEmpty()) {
            o.addProperty("body", body);
            CosmosBodyDefinition planet = ChampionsCosmosService.definition(body);
            if (planet != null) o.addProperty("bodyName", planet.translationKey());
        }
        o.addProperty("phase", phase.name());
        o.addProperty("wave", Math.max(0, waveIndex + 1));
        o.addProperty("waves", def.waves().size());
        // Living units plus those landed but not yet spawned.
        o.addProperty("alive", alive.size() + waiting.size());
        o.addProperty("waveTotal", waveTotal);
        o.addProperty("kills", kills);
        o.addProperty("timer", phase == Phase.PREPARE || phase == Phase.INTRO || phase == Phase.PAUSE ? (timer + 19) / 20 : 0);
        o.addProperty("timeLeft", Math.max(0, def.prepareSeconds() + introLength() / 20 + def.timeLimitSeconds() - ticks / 20));
        if (breaches() && firstWaveAt >= 0)
            o.addProperty("breachIn", Math.max(0, def.breachSeconds() - (ticks - firstWaveAt) / 20));

        if (def.objective().enabled()) {
            o.addProperty("pressure", pressure);
            o.addProperty("capacity", def.objective().capacity());
        }
        if (!bosses.isEmpty() && level.m_8791_(bosses.iterator().next()) instanceof LivingEntity boss) {
            o.addProperty("boss", boss.m_5446_().getString());
            // The bar fraction uses the exact health service, falls back to plain health when the
            // exact maximum is not positive, maps non-finite values to 0 and clamps to [0, 1].
            BigDecimal max = ChampionsExactHealthService.maximum(boss);
            BigDecimal cur = ChampionsExactHealthService.current(boss);
            double frac = max.signum() <= 0 ? boss.m_21223_() / Math.max(1.0F, boss.m_21233_())
                    : cur.doubleValue() / max.doubleValue();
            o.addProperty("bossHealth", Math.max(0, Math.min(1, Double.isFinite(frac) ? frac : 0)));
            // Fauna bosses have a boss bar of their own.
            if (boss instanceof FaunaEntity) o.addProperty("bossBar", true);
        }
        if (result != null) {
            o.addProperty("result", result);
            o.addProperty("mitigation", mitigation());
        }
        return o;
    }

    /** Summary of the invasion and its participants. */
    public JsonObject report() {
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
        return o;
    }

    /** Breaches resolve in open space only; on the ground the wave itself decides. */
    public boolean breaches() {
        return space && def.breachSeconds() > 0;
    }

    /**
     * In space the point lies along a Gaussian direction with its vertical part halved, at a
     * radius of 3 plus up to min(12, maxDistance / 4); maxDistance 20 gives 3 to 8 blocks. On the
     * ground it makes up to 24 tries in the min/max ring, skipping positions that fail the chunk
     * check, that sit at or below one block above the minimum build height, or whose block below
     * is not dry. After that it falls back to the surface 8 blocks east of the center.
     */
    private Vec3 landingPoint() {
        GalacticDefinition.Landing l = def.landing();
        if (space) {
            // A random offset in a flattened volume around the center.
            double r = 3.0 + level.f_46441_.m_188500_() * Math.min(12, l.maxDistance() * 0.25);
            Vec3 dir = new Vec3(level.f_46441_.m_188583_(), level.f_46441_.m_188583_() * 0.5, level.f_46441_.m_188583_());
            return center.m_82549_((dir.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : dir.m_82541_()).m_82490_(r));
        }
        for (int attempt = 0; attempt < 24; attempt++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2;
            double d = l.minDistance() + level.f_46441_.m_188500_() * (l.maxDistance() - l.minDistance());
            int x = (int) Math.floor(center.f_82479_ + Math.cos(a) * d);
            int z = (int) Math.floor(center.f_82481_ + Math.sin(a) * d);
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (y <= level.m_141937_() + 1) continue;
            if (!level.m_6425_(new BlockPos(x, y - 1, z)).m_76178_()) continue;
            return new Vec3(x + 0.5, y, z + 0.5);
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(center.f_82479_) + 8, (int) Math.floor(center.f_82481_));
        return new Vec3(center.f_82479_ + 8, y, center.f_82481_);
    }

    // --- particles & sounds ----------------------------------------------

    /** Marks the invasion site during the last seconds of preparation. */
    private void beacons() {
        if (space) {
            farParticles(new DustParticleOptions(new Vector3f(0.75F, 0.35F, 1.0F), 3.0F),
                    center.f_82479_, center.f_82480_, center.f_82481_, 18, 3, 3, 3, 0);
            farParticles(ParticleTypes.f_123760_, center.f_82479_, center.f_82480_, center.f_82481_, 30, 2.5, 2.5, 2.5, 0.6);
            return;
        }
        level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.25F, 0.3F), 3.0F),
                center.f_82479_, center.f_82480_ + 34, center.f_82481_, 26, 12, 8, 12, 0);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 60, center.f_82481_, 6, 14, 10, 14, 0.01);
    }

    /** The rotating ring the fleet comes out of, widening as {@code k} grows. */
    private void rift(double k) {
        double radius = 2.0 + 10.0 * k;
        int arc = 24;
        for (int i = 0; i < arc; i++) {
            double a = (Math.PI * 2 * i / arc) + ticks * 0.05;
            farParticles(ParticleTypes.f_123810_, center.f_82479_ + Math.cos(a) * radius,
                    center.f_82480_ + Math.sin(a) * radius * 0.55, center.f_82481_, 1, 0, 0, 0, 0);
        }
        farParticles(new DustParticleOptions(new Vector3f(0.65F, 0.25F, 1.0F), 3.5F),
                center.f_82479_, center.f_82480_, center.f_82481_, 12, radius * 0.3, radius * 0.2, radius * 0.3, 0);
        farParticles(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_, 20,
                radius * 0.25, radius * 0.2, radius * 0.25, 0.2);
    }

    /** Particles at a pod's rift while it opens. */
    private void mouth(Vec3 p, double k) {
        farParticles(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 10, 0.6 + k, 0.6 + k, 0.6 + k, 0.1);
        farParticles(new DustParticleOptions(new Vector3f(0.6F, 0.2F, 1.0F), 2.5F),
                p.f_82479_, p.f_82480_, p.f_82481_, 6, 0.5 + k, 0.5 + k, 0.5 + k, 0);
        farParticles(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.3, 0.3, 0.3, 0.02);
    }

    /** Sends long-range particles to every player within 256 blocks. */
    private void farParticles(ParticleOptions particle,
                              double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20182_().m_82531_(x, y, z) < 256 * 256)
                level.m_8624_(p, particle, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /**
     * Looks the name up in the dragonminez namespace; an unregistered sound is silently skipped.
     */
    private void sound(Vec3 at, String dmz, float volume, float pitch) {
        SoundEvent s = ForgeRegistries.SOUND_EVENTS.getValue(
                new ResourceLocation("dragonminez", dmz));
        if (s != null) level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                s, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * A leading "@" marks a translation key, which is used without the "@"; any other text is
     * shown literally.
     */
    static MutableComponent text(String raw) {
        return raw.startsWith("@") ? Component.m_237115_(raw.substring(1)) : Component.m_237113_(raw);
    }
}
