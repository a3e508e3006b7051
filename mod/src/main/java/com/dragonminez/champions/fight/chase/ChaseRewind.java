package com.dragonminez.champions.fight.chase;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.PvpChaseConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Transient per-player positional history and the rewind lookups for {@code pvp.chase.rewind}.
 *
 * <p>Samples are timestamped on the combat clock ({@link ChampionsCombatClock}), not in server
 * ticks; {@link #msPerTick()} is measured for observability only.
 *
 * <p>Players are sampled on {@code ServerTickEvent.START}, and the lookups record the target's
 * current position before reading, so the newest sample is where the target stands now.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChaseRewind {

    /** A jump between samples farther than this breaks the trail. */
    static final double MAX_JUMP = 24.0;
    static final long WEAPON_STEP_MS = 50L;

    /** Spacing of the sample times {@link #scan} walks back through. */
    static final long STEP_MS = 25L;

    /**
     * Trails are dropped only on logout, on server stop, or all at once while rewind is off.
     */
    private static final Map<UUID, ChaseHistory> TRILHAS = new HashMap<>();
    private static long ultimoInicioNs;
    private static double msPorTick = 50.0;

    // Shared scratch buffers, filled in place; no caller retains them.
    private static final double[] P = new double[3];
    private static final double[] Q = new double[3];
    /**
     * 48 slots cover STEP_MS spacing back to 1150 ms. A longer window jumps from there straight to
     * its final entry.
     */
    private static final long[] TEMPOS = new long[48];

    private ChaseRewind() {
    }

    static PvpChaseConfig cfg() {
        // Falls back to the defaults when the config is not available.
        try {
            // Any runtime failure reading the config yields fresh defaults, built on every call.
            return ConfigManager.getCombatConfig().getPvpChase();
        } catch (RuntimeException e) {
            return new PvpChaseConfig();
        }
    }

    // -------------------------------------------------------------------------------------
    // Recording
    // -------------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Sampling at START makes a tick's samples precede the hits handled later in that tick.
        if (event.phase != TickEvent.Phase.START) return;

        long ns = System.nanoTime();
        // Smoothed wall time between tick starts.
        if (ultimoInicioNs != 0L) {
            double ms = (ns - ultimoInicioNs) / 1_000_000.0;
            // Gaps of 2 s or more, and non-positive gaps, are ignored. From 50 ms, a 60 ms gap
            // moves the average to 52.
            if (ms > 0 && ms < 2000) msPorTick += (ms - msPorTick) * 0.2;
        }
        ultimoInicioNs = ns;

        // Turning rewind off drops every trail, so re-enabling never interpolates across the off
        // period.
        if (!cfg().rewindActive()) {
            if (!TRILHAS.isEmpty()) TRILHAS.clear();
            return;
        }

        MinecraftServer server = event.getServer();
        if (server == null) return;

        long agora = ChampionsCombatClock.nowMs();
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                amostrar(player, agora);
            }
        }
    }

    /**
     * Records the entity's current position; a jump past {@link #MAX_JUMP} from the newest sample
     * clears the trail first.
     */
    private static void amostrar(Entity e, long agora) {
        if (e == null || e.m_213877_()) return;
        ChaseHistory h = TRILHAS.computeIfAbsent(e.m_20148_(), k -> new ChaseHistory());
        // Fills Q only when the trail is non-empty; Q is read only under that same condition.
        h.newest(Q);
        if (h.size() > 0) {
            double dx = e.m_20185_() - Q[0];
            double dy = e.m_20186_() - Q[1];
            double dz = e.m_20189_() - Q[2];
            // A jump this far is not walking; start a fresh trail.
            if (dx * dx + dy * dy + dz * dz > MAX_JUMP * MAX_JUMP) h.clear();
        }
        // A second sample in the same millisecond overwrites the newest rather than adding, so
        // lookups sampling again do not grow the ring.
        h.add(agora, e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    /**
     * Discards the trail, so the positions before and after a teleport, respawn or dimension change
     * are never joined by interpolation.
     */
    public static void breakTrail(Entity e) {
        if (e == null) return;
        ChaseHistory h = TRILHAS.get(e.m_20148_());
        if (h != null) h.clear();
    }

    public static double msPerTick() {
        return msPorTick;
    }

    // -------------------------------------------------------------------------------------
    // Reading
    // -------------------------------------------------------------------------------------

    /** Whether a shot of {@code attacker} at {@code target} should be scanned against history at all. */
    public static boolean active(Entity attacker, Entity target) {
        return cfg().rewindActive()
                && attacker instanceof ServerPlayer
                && target instanceof ServerPlayer
                && attacker != target;
    }

    /**
     * How far back a hit from {@code attacker} on {@code target} may rewind, from the attacker's
     * measured latency capped by the config. Zero when rewind does not apply to the pair.
     */
    public static long windowMs(Entity attacker, Entity target) {
        PvpChaseConfig c = cfg();
        if (!active(attacker, target)) return 0L;
        return ChaseMath.windowMs(((ServerPlayer) attacker).f_8943_, c.rewindLatencyCapMs(), c.rewindMaxMs());
    }

    /**
     * Positions the target held over the rewind window plus one step, spread evenly back from now,
     * stopping at the end of the trail or once a position lies farther than the max shift from the
     * current one.
     *
     * @param out {@code [x0,y0,z0, x1,y1,z1, ...]} written in place.
     * @return how many samples were written.
     */
    public static int seenPositions(Entity attacker, Entity target, double[] out, int max) {
        if (!active(attacker, target) || out == null || max <= 0) return 0;

        long w = windowMs(attacker, target) + 50L;
        ChaseHistory h = TRILHAS.get(target.m_20148_());
        // Checked before sampling, so a target with no trail is not given one here.
        if (h == null || h.size() == 0) return 0;

        long agora = ChampionsCombatClock.nowMs();
        amostrar(target, agora);
        if (h.size() == 0) return 0;

        int n = 0;
        int steps = Math.min(max, out.length / 3);
        double maxShift = cfg().rewindMaxShiftBlocks();
        double x = target.m_20185_(), y = target.m_20186_(), z = target.m_20189_();
        for (int i = 1; i <= steps; i++) {
            // i starts at 1, so "now" itself is never written. w 150 with 3 steps gives now-50,
            // now-100 and now-150.
            long t = agora - w * i / steps;
            if (!h.at(t, P)) break;
            double dx = P[0] - x, dy = P[1] - y, dz = P[2] - z;
            // Measured from the current position, whereas scan measures from the anchor position.
            if (dx * dx + dy * dy + dz * dz > maxShift * maxShift) break;
            out[n * 3] = P[0];
            out[n * 3 + 1] = P[1];
            out[n * 3 + 2] = P[2];
            n++;
        }
        return n;
    }

    public record Seen(long backMs, Vec3 offset) {
    }

    /**
     * Walks back from the anchor through the rewind window in {@link #STEP_MS} steps and returns the
     * first sampled instant whose offset from the target's current position passes {@code test}.
     * Stops at the end of the trail or once a sample lies farther than the max shift from the anchor
     * position.
     *
     * <p>{@code anchorMs <= 0} means now; an anchor in the future is clamped to now.
     *
     * @return how long ago that instant was and its world-space offset from the player's
     *         <em>current</em> position, or {@code null} when no sampled instant passes.
     */
    public static Seen scan(Entity attacker, Entity target, long anchorMs, Predicate<Vec3> test) {
        if (!active(attacker, target) || test == null) return null;

        long w = windowMs(attacker, target);
        ChaseHistory h = TRILHAS.get(target.m_20148_());
        if (h == null || h.size() == 0) return null;

        long agora = ChampionsCombatClock.nowMs();
        // Make sure the newest sample is the current position.
        amostrar(target, agora);
        if (h.size() == 0) return null;
        long ancora = Math.min(agora, anchorMs > 0 ? anchorMs : agora);
        // The later of the two bounds wins. Now 1000, anchor 900, w 150 and max 200 give 800, a
        // span of 100. An anchor older than max makes the span negative, which sampleTimes treats
        // as zero.
        long fundo = Math.max(ancora - w, agora - cfg().rewindMaxMs());
        int n = ChaseMath.sampleTimes(ancora, ancora - fundo, STEP_MS, TEMPOS);
        double maxShift = cfg().rewindMaxShiftBlocks();

        // No position at the anchor means nothing to measure the shift against.
        if (!h.at(ancora, Q)) return null;

        for (int i = 0; i < n; i++) {
            if (!h.at(TEMPOS[i], P)) break; // walked off the end of the ring

            // Gated on total displacement from the anchor position.
            double sx = P[0] - Q[0], sy = P[1] - Q[1], sz = P[2] - Q[2];
            if (sx * sx + sy * sy + sz * sz > maxShift * maxShift) break;

            // The offset is taken from the current position, not the anchor, since that is what
            // the test and Seen report.
            Vec3 off = new Vec3(P[0] - target.m_20185_(), P[1] - target.m_20186_(), P[2] - target.m_20189_());
            // Past the anchor, a sample that has not moved the target offers nothing new.
            if (off.m_82556_() < 1.0e-6 && i > 0) continue;
            if (!test.test(off)) continue;
            // backMs is measured from now, not from the anchor.
            return new Seen(agora - TEMPOS[i], off);
        }
        return null;
    }

    // -------------------------------------------------------------------------------------
    // Motion
    // -------------------------------------------------------------------------------------

    /**
     * A player's measured velocity, in blocks per tick, from the trail over the trailing
     * {@code spanMs} (at least 50 ms) up to the newest sample.
     *
     * <p>A span the trail cannot reach yields {@code null}, not a rate over the shorter run that is
     * available.
     */
    public static Vec3 velocityPerTick(Entity e, long spanMs) {
        if (e == null || !cfg().rewindActive()) return null;

        ChaseHistory h = TRILHAS.get(e.m_20148_());
        // Needs two samples before adding the current one.
        if (h == null || h.size() < 2) return null;

        long agora = ChampionsCombatClock.nowMs();
        amostrar(e, agora);
        long span = Math.max(50L, spanMs);
        // oldestMs, not size: a trail that does not reach back far enough gives no rate.
        if (h.oldestMs() > agora - span) return null;
        if (!h.at(agora - span, P)) return null;
        if (!h.newest(Q)) return null;
        // Scales displacement over the span to one 50 ms tick: 0.6 blocks over 100 ms gives 0.3
        // blocks per tick.
        double k = 50.0 / span;
        return new Vec3((Q[0] - P[0]) * k, (Q[1] - P[1]) * k, (Q[2] - P[2]) * k);
    }

    /**
     * Signed speed, in blocks/tick, at which the target moves away from {@code from}'s current place,
     * measured over the last 100 ms of its trail. Positive is a retreat; negative is closing.
     * {@code Double.NaN} when no rate is available.
     */
    public static double awaySpeed(Entity from, Entity target) {
        Vec3 v = velocityPerTick(target, 100L);
        if (v == null || from == null) return Double.NaN;
        Vec3 e = target.m_20182_().m_82546_(from.m_20182_());
        double em = e.m_82553_();
        // A target on top of from gives 0, not NaN.
        if (em < 1.0e-6) return 0;
        return v.m_82526_(e) / em;
    }

    /**
     * Closing speed, in blocks/tick, of the attacker toward the target over the last 100 ms -
     * positive is approaching, negative pulling away: the relative velocity projected onto the gap.
     *
     * <p>NaN when the attacker has no usable rate.
     */
    public static double closingSpeed(Entity attacker, Entity target) {
        Vec3 va = velocityPerTick(attacker, 100L);
        if (va == null || target == null) return Double.NaN;
        // Non-player targets use their own motion vector; players use their trail.
        Vec3 vt = target instanceof ServerPlayer ? velocityPerTick(target, 100L) : target.m_20184_();
        if (vt == null) vt = Vec3.f_82478_; // a player target without a usable trail counts as standing still
        Vec3 e = target.m_20182_().m_82546_(attacker.m_20182_());
        double em = e.m_82553_();
        if (em < 1.0e-6) return va.m_82546_(vt).m_82553_(); // collocated: no gap to project onto, fall back to relative speed
        return va.m_82546_(vt).m_82526_(e) / em;
    }

    // -------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTeleport(EntityTeleportEvent event) {
        // Only one that happened: a cancelled teleport left them standing where they were.
        if (!event.isCanceled()) breakTrail(event.getEntity());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        breakTrail(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        breakTrail(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        breakTrail(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout discards the trail itself, not just its samples.
        TRILHAS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        TRILHAS.clear();
        // Reset so the first tick after a restart does not measure across the downtime.
        ultimoInicioNs = 0L;
        msPorTick = 50.0;
    }
}
