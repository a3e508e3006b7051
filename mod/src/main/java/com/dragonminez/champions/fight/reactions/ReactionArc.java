package com.dragonminez.champions.fight.reactions;

/**
 * Shared math behind every reaction launch: per-tick drag and gravity shaping,
 * the post-landing skid, juggle hang and the mid-air presentation angles.
 *
 * <p>One flag gates all of it: {@code dragonminez.champions.reactionArc=false}.</p>
 */
public final class ReactionArc {

    /** Arc profiles. */
    public static final int DRIVE = 0;
    public static final int LIFT = 1;
    public static final int SPIKE = 2;
    public static final int BOUNCE = 3;
    public static final int SLIDE = 4;

    /** Vanilla horizontal velocity multiplier applied per tick while airborne. */
    public static final double DRAG_H = 0.91;
    /** Vanilla vertical velocity multiplier applied per tick while airborne. */
    public static final double DRAG_V = 0.98;

    /** Vertical gravity handed to the server (vanilla LivingEntity = 0.08). */
    public static final double GRAVITY = 0.08;

    /** Ticks a driven launch keeps its carry drag. */
    public static final int CARRY = 3;
    /** Ticks over which the carry drag fades into {@link #LATE_DRAG}. */
    public static final int BRAKE = 3;
    public static final double CARRY_DRAG = 0.955;
    public static final double LATE_DRAG = 0.85;
    /** Gravity cap while a driven launch is still carried. */
    public static final double CARRY_GRAVITY = 0.88;

    /** Vertical speed band around the apex of a lifted arc where gravity weakens. */
    public static final double HANG_HI = 0.06;
    public static final double HANG_LO = -0.22;
    public static final double HANG_EDGE = 0.08;
    public static final double HANG_GRAVITY = 0.45;

    /** Downward speed range over which gravity ramps up to {@link #FALL_GRAVITY} (b/t). */
    public static final double FALL_FROM = 0.2;
    public static final double FALL_TO = 0.5;
    public static final double FALL_GRAVITY = 1.25;

    /** A spike drops fast from the first tick. */
    public static final double SPIKE_GRAVITY = 1.35;

    /** Fraction of the launch speed the skid starts with. */
    public static final double SKID_KEEP = 0.6;
    /** Upper bound on the skid's starting speed. */
    public static final double SKID_CAP = 0.7;
    /** Per-tick retention of the skid speed. */
    public static final double SKID_FRICTION = 0.66;
    /** Below this the skid stops. */
    public static final double SKID_MIN = 0.03;
    public static final int SKID_TICKS = 8;

    private ReactionArc() {}

    /** Air hang in ticks, indexed by the number of air hits. */
    private static final int[] JUGGLE_HANG = {6, 4, 3, 2, 0};

    public static final int HANG_MAX = 15;
    /** Travel elevation (degrees) at which the body is not tilted. */
    public static final double CLIP_HEAD_ELEVATION = 22.0;
    /** Fraction of the travel elevation the body follows, kept inside a tuck/lean band. */
    public static final double TILT_FOLLOW = 0.6;
    public static final double TILT_MIN = -25.0;
    public static final double TILT_MAX = 40.0;

    /** At and above this upward speed a lifted body flips (b/t). */
    public static final double FLIP_VY = 1.0;
    /** At and above this speed a driven body spins. */
    public static final double SPIN_SPEED = 1.9;
    public static final int SPIN_TICKS = 9;

    public static final String SWITCH = "dragonminez.champions.reactionArc";

    /** Maps a lance to its arc profile. */
    public static int profile(int lance) {
        // Lance 4 lifts, 5 spikes, and every other value, negatives included, drives.
        return lance == 4 ? LIFT : lance == 5 ? SPIKE : DRIVE;
    }

    /** Per-tick horizontal retention: a driven launch carries, then fades to {@link #LATE_DRAG}. */
    public static double horizontalDrag(int profile, long age) {
        if (profile != DRIVE) return DRAG_H;
        if (age < CARRY) return CARRY_DRAG;
        // Smoothstep fade after the carry: age 3 still gives 0.955, age 4 about 0.928, and age 6
        // and later 0.85.
        return CARRY_DRAG + (LATE_DRAG - CARRY_DRAG) * smooth(0.0, 1.0, (age - CARRY) / (double) BRAKE);
    }

    /** Gravity multiplier for the current tick, shaped by profile, age, vertical speed and hang. */
    public static double gravityScale(int profile, long age, double vy, int hang) {
        // A NaN or infinite speed falls back to plain gravity, so it cannot spread into the arc.
        if (!Double.isFinite(vy)) return 1.0;
        // Spike returns before the caps below, so neither carry nor juggle hang ever softens it.
        if (profile == SPIKE) return SPIKE_GRAVITY;
        double g = 1.0;
        // Fall ramp: vy -0.2 keeps 1.0, -0.35 gives 1.125, and -0.5 or faster gives 1.25.
        if (vy < 0.0) g = 1.0 + (FALL_GRAVITY - 1.0) * smooth(FALL_FROM, FALL_TO, -vy);
        if (profile == LIFT) {
            // Weight of the apex band: fades in below HANG_LO and out above HANG_HI.
            double in = smooth(-0.3, HANG_LO, vy) * (1.0 - smooth(HANG_HI, 0.14, vy));
            // Full hang holds from vy -0.22 up to 0.06; the ramps out to -0.3 and 0.14 blend it
            // back into the fall or climb value.
            g += (HANG_GRAVITY - g) * in;
        }
        // Both caps use min, so they can only lower the value worked out above.
        if (profile == DRIVE && age < CARRY) g = Math.min(g, CARRY_GRAVITY);
        if (hang > 0) g = Math.min(g, HANG_GRAVITY);
        return g;
    }

    /** Corrects a motion vector already stepped by vanilla physics to the arc's drag and gravity. */
    public static double[] correct(double vx, double vy, double vz, double gravity, int profile, long age, int hang) {
        // Vanilla already applied DRAG_H; this ratio swaps it for the arc drag, for example 0.955
        // / 0.91 ≈ 1.049 during carry.
        double k = horizontalDrag(profile, age) / DRAG_H;
        // Undoes vanilla's (vy - gravity) * DRAG_V to get back the pre-step speed that the scale
        // is judged on.
        double before = vy / DRAG_V + gravity;
        double g = gravityScale(profile, age, before, hang);
        // Vanilla took off full gravity, and adding DRAG_V * gravity * (1 - g) back leaves only g
        // of it. With g = 1.25 and gravity 0.08, a further 0.0196 comes off.
        return new double[]{vx * k, vy + DRAG_V * gravity * (1.0 - g), vz * k};
    }

    /** One full arc tick from the given motion. */
    public static double[] step(double vx, double vy, double vz, double gravity, boolean noGravity, int profile,
            long age, int hang) {
        double d = horizontalDrag(profile, age);
        // Gravity is judged on the pre-step speed, and a no-gravity body still gets drag.
        double ny = noGravity ? vy : vy - gravity * gravityScale(profile, age, vy, hang);
        return new double[]{vx * d, ny * DRAG_V, vz * d};
    }

    public static double skidStart(double horizontalSpeed) {
        // The negated compare makes NaN, zero and negative speeds all start no skid.
        if (Double.isFinite(horizontalSpeed) && !(horizontalSpeed <= 0.0)) {
            // A speed of 0.5 starts at 0.3; anything above about 1.17 hits the 0.7 cap.
            return Math.min(SKID_CAP, horizontalSpeed * SKID_KEEP);
        }
        return 0.0;
    }

    /** Skid speed at the given tick: geometric decay, cut off below {@link #SKID_MIN}. */
    public static double skidSpeed(double start, long age) {
        if (age >= 0L && age < SKID_TICKS && start > 0.0) {
            // From 0.7 the speeds run 0.7, 0.462, 0.305, 0.201, 0.133, 0.088, 0.058 and 0.038,
            // then stop from tick 8.
            double v = start * Math.pow(SKID_FRICTION, age);
            return v < SKID_MIN ? 0.0 : v;
        }
        return 0.0;
    }

    /** Distance covered by the skid over at least one tick starting at {@code age}. */
    public static double skidSpan(double start, long age, int steps) {
        double s = 0.0;
        // At least one tick is summed even when steps is zero or negative.
        for (int i = 0; i < Math.max(1, steps); i++) {
            s += skidSpeed(start, age + i);
        }
        return s;
    }

    /**
     * A 0.7 start covers about 1.98 blocks in all.
     */
    public static double skidDistance(double start) {
        return skidSpan(start, 0L, SKID_TICKS);
    }

    /** Air hang in ticks for the given number of air hits. */
    public static int juggleHang(int airHits) {
        if (airHits <= 0) return 0;
        // One hit hangs 6 ticks, two hang 4, three hang 3, four hang 2, and five or more hang 0.
        return JUGGLE_HANG[Math.min(airHits, JUGGLE_HANG.length) - 1];
    }

    /** Fraction of downward speed a hit lets through; longer hangs cancel more of it. */
    public static double juggleCatch(int hang) {
        // A 6-tick hang keeps 35% of the fall, a 2-tick hang 80%, and no hang all of it.
        return hang >= 6 ? 0.35 : hang >= 4 ? 0.5 : hang >= 3 ? 0.65 : hang >= 1 ? 0.8 : 1.0;
    }

    /** Vertical velocity after a juggle hit: only downward motion is damped. */
    public static double juggleVy(double vy, int hang) {
        return vy < 0.0 && Double.isFinite(vy) ? vy * juggleCatch(hang) : vy;
    }

    /**
     * Whether a landing rebounds off the ground: only once, never off a wall, and
     * only with real downward speed.
     */
    public static boolean bounces(double vyBefore, boolean bounced, boolean wall) {
        // The threshold is inclusive, so a landing at exactly -0.9 b/t bounces.
        return !bounced && !wall && Double.isFinite(vyBefore) && -vyBefore >= 0.9;
    }

    /** Body tilt in degrees following the travel elevation, faded in with speed. */
    public static double tilt(double horizontal, double vy) {
        if (Double.isFinite(horizontal) && Double.isFinite(vy)) {
            double speed = Math.hypot(horizontal, vy);
            if (speed < 0.0001) return 0.0;
            double gamma = Math.toDegrees(Math.atan2(vy, Math.abs(horizontal)));
            // Level travel leans 0.6 × 22 = 13.2°; straight up would give -40.8, clamped to -25.
            double lean = clamp(TILT_FOLLOW * (CLIP_HEAD_ELEVATION - gamma), TILT_MIN, TILT_MAX);
            // Tilt fades in between a total speed of 0.1 and 0.35.
            return lean * smooth(0.1, 0.35, speed);
        }
        return 0.0;
    }

    /** Flip duration in ticks for a strong lift, scaled by the time to the apex. */
    public static int flipTicks(int profile, double vy) {
        if (profile == LIFT && vy >= FLIP_VY) {
            // Ticks to apex times 0.7, clamped: vy 1.0 gives 8.75, rounded to 9; vy 2.0 gives
            // 17.5, capped at 16.
            return (int) Math.round(clamp(vy / GRAVITY * 0.7, 8.0, 16.0));
        }
        return 0;
    }

    /** A full spin for a fast driven launch, otherwise none. */
    public static float spinDegrees(int profile, double speed) {
        return profile == DRIVE && Double.isFinite(speed) && speed >= SPIN_SPEED ? 360f : 0f;
    }

    /** Cubic ease-out on [0, 1]. */
    public static double easeOut(double u) {
        double x = clamp(u, 0.0, 1.0);
        return 1.0 - Math.pow(1.0 - x, 3.0);
    }

    /** Smoothstep from 0 at {@code e0} to 1 at {@code e1}. */
    static double smooth(double e0, double e1, double x) {
        double t = clamp((x - e0) / (e1 - e0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Read once at class load, so later property changes need devOverride. Any value but "false",
     * ignoring case, keeps it on.
     */
    private static final boolean ON = !"false".equalsIgnoreCase(System.getProperty(SWITCH, "true"));

    /** Per-feature switches. */
    private static final boolean SKID = !"false".equalsIgnoreCase(System.getProperty(SWITCH + ".skid", "true"));
    private static final boolean JUGGLE = !"false".equalsIgnoreCase(System.getProperty(SWITCH + ".juggle", "true"));
    private static final boolean LAG = !"false".equalsIgnoreCase(System.getProperty(SWITCH + ".lag", "true"));

    /** Runtime override; when set it wins over the system property. */
    public static volatile Boolean devOverride = null;

    public static boolean enabled() {
        Boolean o = devOverride;
        return o != null ? o : ON;
    }

    /**
     * Feature switches only narrow the master switch; none can turn a feature on while it is off.
     */
    public static boolean skidEnabled() { return enabled() && SKID; }
    public static boolean juggleEnabled() { return enabled() && JUGGLE; }
    public static boolean lagEnabled() { return enabled() && LAG; }
}
