/*
 * Computes where the wolf is on the ground, where it faces and which animation clip it plays at
 * any cinematic tick. A static initializer samples a fixed route into a polyline with cumulative
 * arc lengths. It then solves, by bisection, for a cruise speed that brings the wolf to takeoff
 * exactly at tick LEAP, and caches per-quarter-tick distance and gait-phase tables. position,
 * direction and clip read those tables up to LEAP, switch to a parabolic leap toward the victim
 * until BITE, and then hold at the landing mark. Turn, roll and pitch are derived from sampled yaw
 * and position differences.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Ground path and pose of the wolf: a Bezier lead-in from the intro mark, a circular arch, a straight run,
 * a half-circle hook and a final straight, followed by the leap onto the victim and the bite.
 */
public final class ChampionsWolfFangPath {
    public static final double SCALE = 0.85, LEAP_HEIGHT = 3D;
    /**
     * Cinematic ticks: the run starts at RUN, the wolf leaves the ground at LEAP and lands for the
     * bite at BITE.
     */
    public static final int RUN = 40, LEAP = 126, BITE = 150;
    private static final double[] X, Z, DISTANCE, TABLE, PHASE;
    /**
     * STRIDE is blocks per gait cycle, MIN_CYCLE keeps the gait ticking when nearly still, and
     * RUN_CLIP_TICKS is the length of one run-clip loop.
     */
    private static final double STRIDE = 3.2, MIN_CYCLE = 0.02, RUN_CLIP_TICKS = 8D, PHASE_SHIFT, TAKEOFF_DISTANCE;

    static {
        List<double[]> control = new ArrayList<>();
        Vec3 intro = ChampionsWave3UltimateChoreography.wolfAttacker(20D).m_82520_(-1.2D, 0D, -1.6D);
        double cx = 0.3D, cz = 0D, radius = 3.9D, downstage = 2.25D, hook = -4.2D,
                topStart = 250D, topEnd = 450D;
        // Joining point on the circle at 250 degrees; the Bezier lead-in ends here so the arc
        // continues from it.
        double sharedX = cx + radius * Math.cos(Math.toRadians(topStart)),
                sharedZ = cz + radius * Math.sin(Math.toRadians(topStart));
        double separationTangent = Math.toRadians(topStart + 90D), separationHandle = 1.8D;
        // The second handle points +X from the intro mark. The third sits 1.8 blocks back along
        // the circle's tangent at the joining point, so the curve meets the arc without a kink.
        double firstX = intro.f_82479_, firstZ = intro.f_82481_, secondX = intro.f_82479_ + separationHandle,
                secondZ = intro.f_82481_,
                thirdX = sharedX - separationHandle * Math.cos(separationTangent),
                thirdZ = sharedZ - separationHandle * Math.sin(separationTangent);
        // 60 cubic Bezier samples with t in [0, 1); t = 1 is left out because the arc loop adds
        // that same point next.
        for (int i = 0; i < 60; i++) {
            double t = i / 60D, inverse = 1D - t;
            control.add(new double[]{
                    inverse * inverse * inverse * firstX + 3D * inverse * inverse * t * secondX
                            + 3D * inverse * t * t * thirdX + t * t * t * sharedX,
                    inverse * inverse * inverse * firstZ + 3D * inverse * inverse * t * secondZ
                            + 3D * inverse * t * t * thirdZ + t * t * t * sharedZ});
        }
        // One point per degree from 250 to 449; 450 degrees equals 90, so the arc ends at the top
        // of the circle.
        for (int d = (int) topStart; d < topEnd; d++) {
            control.add(new double[]{cx + radius * Math.cos(Math.toRadians(d)),
                    cz + radius * Math.sin(Math.toRadians(d))});
        }
        double topX = cx + radius * Math.cos(Math.toRadians(topEnd)),
                topZ = cz + radius * Math.sin(Math.toRadians(topEnd));
        // Straight run toward -X at the top's Z, stopping short of the hook X so the half-circle
        // supplies that point.
        for (double x = topX; x > hook; x -= 0.05D) control.add(new double[]{x, topZ});
        double firstCenterZ = topZ - downstage;
        // Half-circle around (hook, topZ - 2.25) from 90 to 269 degrees: it swings through -X and
        // ends 4.5 blocks below topZ, turning the wolf back toward +X.
        for (int d = 90; d < 270; d++) {
            control.add(new double[]{hook + downstage * Math.cos(Math.toRadians(d)),
                    firstCenterZ + downstage * Math.sin(Math.toRadians(d))});
        }
        for (double x = hook; x <= 1.5D; x += 0.05D) control.add(new double[]{x, topZ - 2D * downstage});
        X = new double[control.size()];
        Z = new double[control.size()];
        DISTANCE = new double[control.size()];
        for (int i = 0; i < control.size(); i++) {
            X[i] = control.get(i)[0];
            Z[i] = control.get(i)[1];
            // Cumulative arc length, so DISTANCE is non-decreasing and atDistance can
            // binary-search it.
            if (i > 0) DISTANCE[i] = DISTANCE[i - 1] + Math.hypot(X[i] - X[i - 1], Z[i] - Z[i - 1]);
        }

        // Takeoff happens 3.8 blocks before the end of the polyline.
        TAKEOFF_DISTANCE = DISTANCE[DISTANCE.length - 1] - 3.8D;
        double low = 0.1D, high = 1D;
        // Bisection over cruise speed in [0.1, 1]; travelled grows with speed, so after 50
        // halvings travelled(LEAP, speed) matches TAKEOFF_DISTANCE to rounding, or settles at a
        // bound if no speed in range reaches it.
        for (int i = 0; i < 50; i++) {
            double speed = (low + high) / 2D;
            if (travelled(LEAP, speed) < TAKEOFF_DISTANCE) low = speed; else high = speed;
        }
        double cruiseSpeed = (low + high) / 2D;

        // Quarter-tick samples from RUN to LEAP.
        int intervals = (int) Math.round(344D);
        // 344 quarter ticks span exactly LEAP - RUN = 86 ticks, so TABLE's last entry is the
        // takeoff distance.
        TABLE = new double[intervals + 1];
        for (int i = 0; i <= intervals; i++) TABLE[i] = travelled(RUN + i * 0.25D, cruiseSpeed);
        // Quarter-tick samples over 130 ticks from RUN.
        int phaseIntervals = (int) Math.round(520D);
        PHASE = new double[phaseIntervals + 1];
        for (int i = 1; i <= phaseIntervals; i++) {
            double tick = RUN + (i - 1) * 0.25D;
            // Ground speed in blocks per tick from one quarter-tick step of position; this relies
            // on TABLE already being filled.
            double speed = position(tick + 0.25D).m_82546_(position(tick)).m_82553_() * 4D;
            // Gait cycles per tick = speed / STRIDE, floored at MIN_CYCLE, times 0.25 per step.
            // Example: at 0.32 blocks per tick, each quarter tick adds 0.025 cycles.
            PHASE[i] = PHASE[i - 1] + Math.max(speed / STRIDE, MIN_CYCLE) * 0.25D;
        }
        // Offset that makes the run cycle's fraction equal 0.2 one tick before takeoff; the double
        // modulo keeps a negative difference inside [0, 1).
        PHASE_SHIFT = ((0.2D - rawPhase(LEAP - 1D)) % 1D + 1D) % 1D;
    }

    private ChampionsWolfFangPath() {}

    /**
     * Midpoint-rule integral, over quarter ticks, of a speed profile in blocks per tick. The
     * profile is cruise speed eased by smootherstep((middle - RUN) / 7) before tick 102, is
     * blended toward the sprint speed 0.31 over ticks 102 to 114, and is 0.31 after that.
     */
    private static double travelled(double end, double speed) {
        double sprint = 0.31D, distance = 0D;
        for (double tick = RUN; tick < end; tick += 0.25D) {
            double middle = tick + 0.125D;
            double value = tick < 102D
                    ? speed * (middle < 102D
                    ? ChampionsCinematicTimeline.smootherstep((middle - RUN) / 7D) : 1D)
                    : tick < 102D + 12D
                    ? speed + (sprint - speed) * ChampionsCinematicTimeline.smootherstep(
                    (middle - 102D) / 12D) : sprint;
            distance += value * 0.25D;
        }
        return distance;
    }

    private static double distance(double tick) {
        if (tick <= RUN) return 0D;
        // Fractional table index, capped at the last entry so ticks past LEAP return the takeoff
        // distance.
        double index = Math.min(TABLE.length - 1, (tick - RUN) / 0.25D);
        int i = (int) Math.floor(index);
        return i >= TABLE.length - 1 ? TABLE[TABLE.length - 1] : TABLE[i] + (TABLE[i + 1] - TABLE[i]) * (index - i);
    }

    /**
     * Clamps to the path length, then binary-searches for the segment whose start is at or before
     * the distance. It interpolates linearly, and the zero-span guard covers repeated points. The
     * result always has Y 0.
     */
    private static Vec3 atDistance(double distance) {
        distance = Math.max(0D, Math.min(DISTANCE[DISTANCE.length - 1], distance));
        int before = 0, after = DISTANCE.length - 1;
        while (after - before > 1) {
            int middle = (before + after) >>> 1;
            if (DISTANCE[middle] <= distance) before = middle; else after = middle;
        }
        double span = DISTANCE[after] - DISTANCE[before];
        double alpha = span == 0D ? 0D : (distance - DISTANCE[before]) / span;
        return new Vec3(X[before] + (X[after] - X[before]) * alpha, 0D,
                Z[before] + (Z[after] - Z[before]) * alpha);
    }

    private static Vec3 takeoff() {
        return atDistance(distance(LEAP));
    }

    private static Vec3 landing() {
        return ChampionsWave3UltimateChoreography.wolfVictim(BITE).m_82520_(-1.7D, 0.1D, 0D);
    }

    public static Vec3 position(double tick) {
        if (!Double.isFinite(tick)) tick = 0D;
        if (tick < LEAP) return atDistance(distance(tick));
        if (tick < BITE) {
            // Ground position is interpolated from takeoff to landing, plus a parabola 4h·a(1 - a)
            // that peaks at LEAP_HEIGHT (3 blocks) when alpha is 0.5, at tick 138.
            double alpha = (tick - LEAP) / (BITE - LEAP);
            Vec3 ground = takeoff().m_165921_(landing(), alpha);
            return ground.m_82520_(0D, LEAP_HEIGHT * 4D * alpha * (1D - alpha), 0D);
        }
        // After the bite the anchor eases 0.5 blocks along +X over eight ticks.
        return landing().m_82520_(0.5D * ChampionsCinematicTimeline.smootherstep((tick - BITE) / 8D), 0D, 0D);
    }

    private static Vec3 tangent(double tick) {
        double distance = distance(tick);
        // Central difference over 0.35 blocks each way; near the path ends the clamping in
        // atDistance makes it one-sided.
        Vec3 delta = atDistance(distance + 0.35D).m_82546_(atDistance(distance - 0.35D));
        // Falls back to +X when the squared difference is below 1e-10, so normalizing never
        // divides by zero.
        return delta.m_82556_() < 1D / 10_000_000_000D ? new Vec3(1D, 0D, 0D) : delta.m_82541_();
    }

    public static Vec3 direction(double tick) {
        if (!Double.isFinite(tick)) tick = 0D;
        // Before the run, the heading is 60 percent of the way from +X to the path tangent just
        // after RUN.
        if (tick < RUN) return new Vec3(1D, 0D, 0D).m_165921_(tangent(RUN + 0.5D), 0.6D).m_82541_();
        if (tick >= LEAP) {
            // After takeoff, the heading blends over 6 ticks from the last ground tangent to the
            // horizontal takeoff-to-landing direction.
            Vec3 toMark = landing().m_82546_(takeoff()).m_82542_(1D, 0D, 1D).m_82541_();
            return tangent(LEAP - 0.5D).m_165921_(toMark,
                    ChampionsCinematicTimeline.smootherstep((tick - LEAP) / 6D)).m_82541_();
        }
        return tangent(tick);
    }

    private static double yaw(double tick) {
        Vec3 direction = direction(tick);
        // Yaw in degrees, measured with Z negated, so +X is 0.
        return Math.toDegrees(Math.atan2(-direction.f_82481_, direction.f_82479_));
    }

    public static double turn(double tick) {
        // Yaw change across one tick, wrapped to [-180, 180]. Example: 179 then -179 gives -358,
        // which wraps to +2.
        double local = yaw(tick + 0.5D) - yaw(tick - 0.5D);
        while (local > 180D) local -= 360D;
        while (local < -180D) local += 360D;
        return local;
    }

    public static double roll(double tick) {
        double total = 0D;
        int samples = 0;
        // 17 samples at half-tick offsets from -4 to +4, averaged to smooth out jitter from the
        // turn estimate.
        for (double offset = -4D; offset <= 4D; offset += 0.5D) {
            total += rawRoll(tick + offset);
            samples++;
        }
        return total / samples;
    }

    private static double rawRoll(double tick) {
        if (tick < RUN || tick > LEAP) return 0D;
        double speed = position(tick + 0.5D).m_82546_(position(tick - 0.5D)).m_82553_();
        // Speed in blocks per tick times turn in radians. Example: 0.3 × 3 degrees (0.0524 rad) =
        // 0.0157; atan2 against 0.08 gives 11.1 degrees, and × 0.55 gives about 6.1 degrees of
        // lean, capped at ±22.
        double angular = speed * Math.toRadians(turn(tick));
        return Math.max(-22D, Math.min(22D, Math.toDegrees(Math.atan2(angular, 0.08D)) * 0.55D));
    }

    public static double smoothTurn(double tick) {
        double total = 0D;
        int samples = 0;
        for (double offset = -4D; offset <= 4D; offset += 0.5D) {
            total += turn(tick + offset);
            samples++;
        }
        return total / samples;
    }

    /** Nose pitch along the leap arc, eased in at takeoff and halved after the bite. */
    public static double pitch(double tick) {
        if (tick < LEAP) return 0D;
        double alpha = Math.min(1D, (tick - LEAP) / (BITE - LEAP));
        double length = landing().m_82546_(takeoff()).m_82553_();
        if (length < 1E-6D) length = 1D;
        // Slope angle of the leap arc: the parabola's rate of change, 4h(1 - 2a), against the
        // horizontal leap length. Alpha is capped at 1, so after the bite it stays at the landing
        // slope. Example: for a 6-block leap at takeoff, atan2(12.1, 6) is about 63.6 degrees,
        // scaled by 0.32 to about 20.4.
        double gradient = Math.toDegrees(Math.atan2(LEAP_HEIGHT * 4D * (1D - 2D * alpha) + 0.1D, length));
        double launch = ChampionsCinematicTimeline.smootherstep((tick - LEAP) / 4D);
        double impact = 1D - ChampionsCinematicTimeline.smootherstep((tick - BITE - 2D) / 8D) * 0.5D;
        return gradient * 0.32D * launch * impact;
    }

    /** Head point, offset forward and up from the body along its current direction. */
    public static Vec3 head(double tick) {
        double scale = 1.7D / 32D;
        Vec3 direction = direction(tick);
        // Offsets are 1.16875 blocks forward along the heading and 1.59375 blocks up.
        return position(tick).m_82520_(direction.f_82479_ * 22D * scale, 30D * scale,
                direction.f_82481_ * 22D * scale);
    }

    private static double rawPhase(double tick) {
        double index = Math.max(0D, (tick - RUN) / 0.25D);
        // Index is floored at 0 and i is capped at the next-to-last entry, so a tick past the
        // table extends the last segment linearly.
        int i = Math.min(PHASE.length - 2, (int) Math.floor(index));
        return PHASE[i] + (PHASE[i + 1] - PHASE[i]) * (index - i);
    }

    /**
     * Animation clip name with the tick to sample inside that clip.
     */
    public record Clip(String name, double tick) {}

    public static Clip clip(double tick) {
        if (tick < RUN) return new Clip("howl", Math.max(0D, tick - 20D));
        if (tick < LEAP) {
            double cycle = rawPhase(tick) + PHASE_SHIFT;
            // The fractional part of the shifted gait phase maps onto the 8-tick run loop, so the
            // loop speeds up and slows down with ground speed.
            return new Clip("run", (cycle - Math.floor(cycle)) * RUN_CLIP_TICKS);
        }
        if (tick < BITE) return new Clip("leap", tick - LEAP);
        return new Clip("bite", tick - BITE);
    }

    /** Speed at the end of the run table, in blocks per second. */
    public static double cruiseSpeed() {
        // The last TABLE step covers a quarter tick: ×4 gives blocks per tick and ×20 gives blocks
        // per second. At the sprint speed of 0.31 that is 6.2.
        return (TABLE[TABLE.length - 1] - TABLE[TABLE.length - 2]) * 4D * 20D;
    }
}
