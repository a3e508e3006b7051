/*
 * Computes, from a tick number alone, where the attacker and the opponent stand and face during
 * Instant Rush, and the size and fade of each flash, streak, disc and dust effect. The static
 * initializer checks the strike table against ChampionsInstantRushData.HITS and derives the paired
 * VANISHES and APPEARANCES ticks from each strike's visibility window. The attacker, victim and
 * effect queries all read those shared arrays. Every public query keeps no state and accepts
 * fractional ticks, so a renderer can sample it every frame. definition() wraps the data class's
 * cues, tracks and camera into a ChampionsUltimateDefinition.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The geometry of Instant Rush: the teleport strike line, the final barrage, the launch, the
 * beam and the ground impact.
 *
 * <p>The impact ticks must match {@link ChampionsInstantRushData}. This class adds where the
 * attacker and victim stand, how they face, and which flash, streak or disc shows on which beat.
 */
public final class ChampionsInstantRush {
    public static final String ID = "instant_rush_ultimate";
    /**
     * Total length in ticks; the explosion has faded out by tick 272, inside this span.
     */
    public static final int DURATION = 280;
    public static final Vec3 START = new Vec3(-7.0D, 0.0D, 0.0D);
    /**
     * The attacker stands at START until half a tick past this, and it is VANISHES[0].
     */
    public static final int FIRST_VANISH = 18;
    /**
     * The victim's spot through the barrage and the start of the launch; also the final strike's
     * target.
     */
    public static final Vec3 BARRAGE_SPOT = new Vec3(2.5D, 4.9D, 0.0D);
    /**
     * Same tick as the final strike's contact, so the launch starts on that hit.
     */
    public static final int LAUNCH = 108;
    /**
     * From half a tick before this the attacker is shown at the far position, and it is the last
     * entry of APPEARANCES.
     */
    public static final int APPEAR_FAR = 114;
    public static final int CHARGE = 116;
    public static final int FIRE = 136;
    /**
     * One tick after FIRE, which is when beamFront reaches 1.
     */
    public static final int BEAM_CATCH = 137;
    public static final int GROUND = 160;
    public static final int CLIMAX = 166;
    public static final int BEAM_END = 172;
    public static final int RECOVERY = 242;
    public static final Vec3 LAUNCH_END = new Vec3(17.0D, 6.2D, 0.0D);
    public static final Vec3 FAR = new Vec3(24.0D, 6.0D, 0.0D);
    public static final Vec3 SLAM = new Vec3(2.0D, 0.0D, 0.0D);
    public static final Vec3 LANDING = new Vec3(21.0D, 0.0D, 0.0D);
    public static final Vec3 CRATER = new Vec3(1.1D, 0.0D, 0.0D);
    /**
     * The attacker glides from the far point to LANDING between these ticks, and landingDust
     * starts at the second one.
     */
    public static final int[] DESCENT = {178, 206};
    /**
     * The far attacker's half turn runs over these ticks, from facing -x to facing +x.
     */
    public static final int[] TURN = {228, 240};
    /**
     * Ticks after a contact during which the victim and the attacker's lunge stay frozen.
     */
    public static final double HOLD = 1.5D;
    /**
     * Start and end tick of the opponent's full turn in victimDirection.
     */
    public static final double[] SPIN = {109.5D, 134.0D};
    public static final double RECOIL = 0.30D;
    public static final int GHOST_LIFE = 8;

    /**
     * from names the side the attacker strikes from and sets the push direction. target is the
     * victim's spot after contact, null for barrage hits. before and after bound the visibility
     * window, and a positive lunge overrides the default reach.
     */
    private record Strike(int tick, String from, Vec3 target, int before, int after, double lunge, boolean barrage) {}

    /*
     * Tick is the contact frame. The attacker is visible from tick - before to tick + after and
     * vanishes in between strikes.
     */
    private static final Strike[] STRIKES = {
            new Strike(24, "-x", new Vec3(0.0D, 0.0D, 0.0D), 3, 4, 0.0D, false),
            new Strike(36, "+x", new Vec3(4.2D, 1.5D, 0.3D), 3, 4, 0.0D, false),
            new Strike(47, "-x", new Vec3(0.9D, 2.6D, -0.2D), 3, 4, 0.6D, false),
            new Strike(57, "+x", new Vec3(4.3D, 4.3D, 0.2D), 3, 3, 0.0D, false),
            new Strike(66, "-x", new Vec3(1.3D, 3.4D, 0.4D), 2, 2, 0.7D, false),
            new Strike(74, "+x", new Vec3(4.0D, 4.0D, -0.3D), 2, 2, 0.0D, false),
            new Strike(81, "-x", new Vec3(1.5D, 4.4D, 0.2D), 2, 2, 0.0D, false),
            new Strike(87, "+x", new Vec3(3.6D, 4.7D, -0.2D), 2, 2, 0.55D, false),
            new Strike(93, "-x", null, 1, 1, 0.0D, true),
            new Strike(96, "+z", null, 1, 1, 0.0D, true),
            new Strike(99, "+x", null, 1, 1, 0.4D, true),
            new Strike(102, "-z", null, 1, 1, 0.4D, true),
            new Strike(108, "-x", BARRAGE_SPOT, 3, 3, 0.95D, false)};

    /**
     * Index k of VANISHES and APPEARANCES pairs one disappearance with the next reappearance, for
     * example 18 with 21 for strike 0, and 111 with APPEAR_FAR at the end.
     */
    public static final int STRIKE_COUNT = STRIKES.length;
    public static final int[] VANISHES = new int[STRIKES.length + 1];
    public static final int[] APPEARANCES = new int[STRIKES.length + 1];

    static {
        /* A rewritten beat table must not drift away from ChampionsInstantRushData. */
        if (ChampionsInstantRushData.HITS.length != STRIKES.length) {
            throw new IllegalStateException("roteiro hits");
        }
        // Strike i's appearance is stored at index i, but its vanish is stored at i + 1, one slot
        // later, behind the opening vanish.
        VANISHES[0] = FIRST_VANISH;
        for (int i = 0; i < STRIKES.length; i++) {
            if (ChampionsInstantRushData.HITS[i].tick() != STRIKES[i].tick) {
                throw new IllegalStateException("roteiro hit " + i);
            }
            VANISHES[i + 1] = window(i)[1];
            APPEARANCES[i] = window(i)[0];
        }
        APPEARANCES[STRIKES.length] = APPEAR_FAR;
    }

    private ChampionsInstantRush() {
    }

    /**
     * Builds a fresh definition on each call, using DURATION and the timeline data owned by
     * ChampionsInstantRushData.
     */
    public static ChampionsUltimateDefinition definition() {
        return new ChampionsUltimateDefinition(ID,
                new ChampionsUltimateTimeline(DURATION, ChampionsInstantRushData.cues(),
                        ChampionsInstantRushData.tracks(), ChampionsInstantRushData.camera()),
                "ult.instant_rush", "ult.instant_rush_reaction", 16.0D,
                new ChampionsUltimateDefinition.Wave3Visuals(
                        ChampionsUltimateDefinition.Family.INSTANT_RUSH,
                        0xFFFAD2, 0xFFD646, 0xD98A00, 0.95D));
    }

    /**
     * The index is not range-checked here, so a bad index throws ArrayIndexOutOfBoundsException,
     * as do the other per-strike getters.
     */
    public static int strikeTick(int strike) {
        return STRIKES[strike].tick;
    }

    /**
     * Heaviness comes from the data class, not from this class's strike table.
     */
    public static boolean heavy(int strike) {
        return ChampionsInstantRushData.HITS[strike].heavy();
    }

    public static boolean barrage(int strike) {
        return STRIKES[strike].barrage;
    }

    public static Vec3 contact(int strike) {
        return ChampionsInstantRushData.HITS[strike].contact();
    }

    /**
     * Returns a new array each call, for example [21, 28] for strike 0 (tick 24, 3 before, 4
     * after).
     */
    public static int[] window(int strike) {
        return new int[]{STRIKES[strike].tick - STRIKES[strike].before,
                STRIKES[strike].tick + STRIKES[strike].after};
    }

    /**
     * A unit vector pointing away from the side the attacker strikes from.
     */
    public static Vec3 push(int strike) {
        return direction(STRIKES[strike]);
    }

    /**
     * Contact weight of a strike: the final strike weighs most, barrage hits least, and an
     * index out of range weighs nothing.
     */
    public static double contactWeight(int strike) {
        // For example, index 12 gives 0.07, index 9 (a barrage hit) gives 0.020 and index 3 gives
        // 0.035.
        if (strike < 0 || strike >= STRIKES.length) {
            return 0.0D;
        }
        if (strike == STRIKES.length - 1) {
            return 0.07D;
        }
        return STRIKES[strike].barrage ? 0.020D : 0.035D;
    }

    /**
     * The opponent's path: eased arcs between the strike targets, a jitter during the barrage,
     * the launch towards LAUNCH_END until the beam catch, and the fall onto SLAM.
     */
    public static Vec3 victim(double tick) {
        // A non-finite tick is treated as 0, so it lands in the opening hold below.
        if (!Double.isFinite(tick)) {
            tick = 0.0D;
        }
        // The victim stays still until strike 0's contact plus HOLD, which is tick 25.5.
        if (tick <= STRIKES[0].tick + HOLD) {
            return Vec3.f_82478_;
        }
        // Segments run from strike k to strike k + 1 for k up to 7. Strike 8 is the first barrage
        // hit and has a null target, so segment 7 heads for BARRAGE_SPOT.
        for (int k = 0; k < 8; k++) {
            Strike a = STRIKES[k];
            int bTick = STRIKES[k + 1].tick;
            Vec3 bSpot = k < 7 ? STRIKES[k + 1].target : BARRAGE_SPOT;
            if (tick <= bTick) {
                if (tick <= a.tick + HOLD) {
                    return a.target;
                }
                // Example for k = 0 at tick 30.75: u = (30.75 - 25.5) / (36 - 25.5) = 0.5. Then e
                // = 1 - 0.5^3 = 0.875, and the lift is 0.9 * sin(π/2) = 0.9.
                double u = clamp01((tick - a.tick - HOLD) / (bTick - a.tick - HOLD));
                double e = 1.0D - Math.pow(1.0D - u, 3.0D);
                double arc = k == 0 ? 0.9D : 0.35D;
                return a.target.m_165921_(bSpot, e).m_82520_(0.0D, arc * Math.sin(Math.PI * u), 0.0D);
            }
        }
        // Between tick 93 and tick 108, each barrage hit adds a knock along its push direction.
        // The knock ramps to full over half a tick and then decays with a time constant of 2.2
        // ticks. A small sine bob is added on top.
        if (tick < LAUNCH) {
            Vec3 p = BARRAGE_SPOT;
            for (Strike s : STRIKES) {
                if (s.barrage) {
                    double k = tick < s.tick ? 0.0D
                            : Math.exp(-(tick - s.tick) / 2.2D) * clamp01((tick - s.tick) * 2.0D);
                    p = p.m_82549_(direction(s).m_82490_(0.16D * k));
                }
            }
            return p.m_82520_(0.0D, 0.06D * Math.sin(tick * 0.9D), 0.0D);
        }
        if (tick <= LAUNCH + HOLD) {
            return BARRAGE_SPOT;
        }
        if (tick <= BEAM_CATCH) {
            // The launch runs from 109.5 to 137. e mixes 72% ease-out with 28% linear, so it still
            // reaches exactly 1 at the catch, and a lift of up to 1.3 peaks midway.
            double u = clamp01((tick - LAUNCH - HOLD) / (BEAM_CATCH - LAUNCH - HOLD));
            double e = 0.72D * (1.0D - Math.pow(1.0D - u, 2.6D)) + 0.28D * u;
            return BARRAGE_SPOT.m_165921_(LAUNCH_END, e).m_82520_(0.0D, 1.3D * Math.sin(Math.PI * u), 0.0D);
        }
        if (tick <= GROUND) {
            // The exponent 1.6 makes the fall from LAUNCH_END onto SLAM speed up towards tick 160.
            return LAUNCH_END.m_165921_(SLAM, Math.pow(clamp01((tick - BEAM_CATCH) / (GROUND - BEAM_CATCH)), 1.6D));
        }
        return SLAM;
    }

    /** One eased full turn of the opponent over the SPIN interval. */
    public static Vec3 victimDirection(double tick) {
        double u = clamp01((tick - SPIN[0]) / (SPIN[1] - SPIN[0]));
        // An ease-out angle from 0 to 2π, so before SPIN[0] and after SPIN[1] the opponent faces
        // -x.
        double angle = 2.0D * Math.PI * (1.0D - (1.0D - u) * (1.0D - u));
        return new Vec3(-Math.cos(angle), 0.0D, -Math.sin(angle));
    }

    public static Vec3 victimChest(double tick) {
        return victim(tick).m_82520_(0.0D, 1.0D, 0.0D);
    }

    /** Index of the strike whose window covers the tick, or -1. */
    public static int windowAt(double tick) {
        // Each window is widened by half a tick on both sides, and the widened half-open ranges in
        // the table do not overlap, so at most one strike matches.
        for (int i = 0; i < STRIKES.length; i++) {
            int[] w = window(i);
            if (tick >= w[0] - 0.5D && tick < w[1] + 0.5D) {
                return i;
            }
        }
        return -1;
    }

    public static boolean attackerVisible(double tick) {
        return tick < FIRST_VANISH + 0.5D || windowAt(tick) >= 0 || tick >= APPEAR_FAR - 0.5D;
    }

    public static Vec3 attacker(double tick) {
        if (!Double.isFinite(tick)) {
            tick = 0.0D;
        }
        // The attacker waits at START until tick 18.5, and after tick 113.5 stays in the far and
        // descent phase.
        if (tick < FIRST_VANISH + 0.5D) {
            return START;
        }
        if (tick >= APPEAR_FAR - 0.5D) {
            if (tick < DESCENT[0]) {
                return far(tick);
            }
            // The eased descent fraction blends x and z towards LANDING and scales the height
            // straight down to ground level.
            double u = ChampionsCinematicTimeline.smootherstep(
                    clamp01((tick - DESCENT[0]) / (DESCENT[1] - DESCENT[0])));
            Vec3 farPoint = far(DESCENT[0]);
            return new Vec3(farPoint.f_82479_ + (LANDING.f_82479_ - farPoint.f_82479_) * u, farPoint.f_82480_ * (1.0D - u),
                    farPoint.f_82481_ + (LANDING.f_82481_ - farPoint.f_82481_) * u);
        }
        int i = windowAt(tick);
        if (i >= 0) {
            // The data class's anchor for this hit, shifted along the push direction by the
            // current lunge offset.
            return ChampionsInstantRushData.HITS[i].attacker()
                    .m_82549_(direction(STRIKES[i]).m_82490_(lunge(STRIKES[i], tick)));
        }
        int k = lastVanished(tick);
        // While hidden, the attacker is placed where the last window ended, so the vanish flash
        // and the streak start there. That end tick lies inside its own window, so the recursion
        // stops after one step. Between ticks 18.5 and 20.5 no window has ended yet, so the result
        // is START.
        return k < 0 ? START : attacker(window(k)[1]);
    }

    public static Vec3 attackerDirection(double tick) {
        if (tick < FIRST_VANISH + 0.5D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        if (tick >= APPEAR_FAR - 0.5D) {
            // Before TURN[0] the progress is 0 and the result is (-1, 0, 0), facing back towards
            // the victim. After TURN[1] it is (1, 0, 0).
            double angle = Math.PI * progress(tick, TURN[0], TURN[1]);
            return new Vec3(-Math.cos(angle), 0.0D, Math.sin(angle));
        }
        int i = windowAt(tick);
        if (i >= 0) {
            return direction(STRIKES[i]);
        }
        int k = lastVanished(tick);
        return k < 0 ? new Vec3(1.0D, 0.0D, 0.0D) : direction(STRIKES[k]);
    }

    /**
     * Before the charge, the ki source sits at chest height, pushed half a block along the facing.
     * During the charge it is above the head. From FIRE it is offset 0.9 towards -x, the side the
     * far attacker faces.
     */
    public static Vec3 energyOrigin(double tick) {
        Vec3 body = attacker(tick);
        if (tick < CHARGE) {
            return body.m_82520_(0.5D * attackerDirection(tick).f_82479_, 1.2D, 0.0D);
        }
        if (tick < FIRE) {
            return body.m_82520_(0.0D, 2.15D, 0.0D);
        }
        return body.m_82520_(-0.9D, 1.35D, 0.0D);
    }

    private static Vec3 far(double tick) {
        // Shifts the far spot 0.3 along +x, away from the victim, over the five ticks after FIRE.
        return FAR.m_82520_(0.3D * progress(tick, FIRE, FIRE + 5.0D), 0.0D, 0.0D);
    }

    /**
     * Returns the last strike whose window ended at least half a tick ago, or -1 if none has. The
     * scan does not stop early, so the highest such index wins.
     */
    private static int lastVanished(double tick) {
        int k = -1;
        for (int j = 0; j < STRIKES.length; j++) {
            if (window(j)[1] + 0.5D <= tick) {
                k = j;
            }
        }
        return k;
    }

    /** Offset along the strike direction: pulled back before contact, a small follow-through after. */
    private static double lunge(Strike s, double tick) {
        int[] w = {s.tick - s.before, s.tick + s.after};
        // Without its own lunge value, a strike reaches 0.22 for a barrage hit and 0.42 otherwise.
        double reach = s.lunge > 0.0D ? s.lunge : s.barrage ? 0.22D : 0.42D;
        if (tick < s.tick) {
            // Strike 0 has a window of [21, 28] and a reach of 0.42. At 20.5, u = 0 and the offset
            // is -0.42. At 22.25, u = 0.5 and the offset is -0.105.
            double u = clamp01((tick - (w[0] - 0.5D)) / (s.tick - (w[0] - 0.5D)));
            return -reach * (1.0D - u) * (1.0D - u);
        }
        if (tick <= s.tick + HOLD) {
            return 0.0D;
        }
        // After HOLD, the follow-through eases up to 0.12 at half a tick past the window end.
        return 0.12D * ChampionsCinematicTimeline.smootherstep(
                (tick - s.tick - HOLD) / (w[1] + 0.5D - s.tick - HOLD));
    }

    private static Vec3 direction(Strike s) {
        // Any from value other than "+x", "+z" or "-z", including "-x", pushes towards +x.
        return switch (s.from) {
            case "+x" -> new Vec3(-1.0D, 0.0D, 0.0D);
            case "+z" -> new Vec3(0.0D, 0.0D, -1.0D);
            case "-z" -> new Vec3(0.0D, 0.0D, 1.0D);
            default -> new Vec3(1.0D, 0.0D, 0.0D);
        };
    }

    public record Ghost(Vec3 position, Vec3 direction, int poseTick, double alpha) {
    }

    /**
     * Each ghost from the data class lives for life ticks from its start tick. Because the step
     * loop does not break, the last step that covers the age sets the alpha. Ghosts whose alpha is
     * zero are dropped.
     */
    public static List<Ghost> ghosts(double tick) {
        List<Ghost> out = new ArrayList<>();
        for (ChampionsInstantRushData.Ghost g : ChampionsInstantRushData.GHOSTS) {
            double age = tick - g.tick();
            if (age < 0.0D || age >= g.life()) {
                continue;
            }
            double alpha = 0.0D;
            for (double[] step : ChampionsInstantRushData.GHOST_STEPS) {
                if (age >= step[0] && age < step[1]) {
                    alpha = step[2];
                }
            }
            if (alpha > 0.0D) {
                out.add(new Ghost(g.position(), g.direction(), g.poseTick(), alpha));
            }
        }
        return out;
    }

    public record Ball(Vec3 center, double radius, double alpha) {
    }

    public record Streak(Vec3 start, Vec3 end, double radius, double alpha) {
    }

    public record Disc(Vec3 center, Vec3 normal, double radius, double alpha) {
    }

    /** Shrinking flash where the attacker reappears. */
    public static Ball appearFlash(double tick) {
        for (int appearTick : APPEARANCES) {
            // The flash starts half a tick before the appearance and lasts two ticks. Its radius
            // shrinks from 0.85 to 0.25 and its alpha falls from 1 to 0.5. At appearTick + 0.5 the
            // radius is 0.55 and the alpha 0.75. The first appearance that matches wins.
            if (tick >= appearTick - 0.5D && tick < appearTick + 1.5D) {
                return new Ball(attacker(appearTick).m_82520_(0.0D, 1.0D, 0.0D),
                        0.85D - 0.60D * clamp01((tick - appearTick + 0.5D) / 2.0D),
                        1.0D - 0.50D * clamp01((tick - appearTick + 0.5D) / 2.0D));
            }
        }
        return null;
    }

    /** Flash where the attacker vanishes, kept separate from the appear flash. */
    public static Ball vanishFlash(double tick) {
        for (int v : VANISHES) {
            // The flash starts at v + 0.5, the moment the attacker is hidden. Its radius starts
            // near 0.50, peaks at a fraction of 0.375 and reaches 0 after two ticks, while the
            // alpha falls linearly to 0.
            if (tick >= v + 0.5D && tick < v + 2.5D) {
                return new Ball(attacker(v).m_82520_(0.0D, 1.0D, 0.0D),
                        0.85D * Math.sin(Math.PI * (0.2D + 0.8D * clamp01((tick - v - 0.5D) / 2.0D))),
                        1.0D - clamp01((tick - v - 0.5D) / 2.0D));
            }
        }
        return null;
    }

    public static Streak teleportStreak(double tick) {
        for (int k = 0; k < VANISHES.length; k++) {
            int v = VANISHES[k];
            int appear = APPEARANCES[k];
            if (tick < v + 0.5D || tick >= appear + 0.5D) {
                continue;
            }
            // The head of the streak runs at 1.6 times the progress, and the tail only leaves once
            // u passes 0.375. For k = 0 (18 to 21) at tick 20, u = 0.5: the head is at
            // smootherstep(0.8), the tail at smootherstep(0.2), the radius is 0.07 and the alpha
            // 0.6375.
            double u = clamp01((tick - v - 0.5D) / (appear - v));
            Vec3 fromPos = attacker(v).m_82520_(0.0D, 1.0D, 0.0D);
            Vec3 toPos = attacker(appear).m_82520_(0.0D, 1.0D, 0.0D);
            return new Streak(
                    fromPos.m_165921_(toPos, ChampionsCinematicTimeline.smootherstep(Math.max(0.0D, 1.6D * u - 0.6D))),
                    fromPos.m_165921_(toPos, ChampionsCinematicTimeline.smootherstep(Math.min(1.0D, 1.6D * u))),
                    0.09D * (1.0D - u) + 0.025D, 0.85D * (1.0D - 0.5D * u));
        }
        return null;
    }

    /** A fresh impact disc for every strike; its size follows the kind of hit. */
    public static Disc impactDisc(double tick) {
        for (int i = 0; i < STRIKES.length; i++) {
            int tick0 = STRIKES[i].tick;
            // Each disc lasts two ticks from contact. Its radius grows with the square root of u
            // and it fades linearly. Heaviness is checked first, so a heavy barrage hit gets the
            // 0.60 size.
            if (tick < tick0 || tick >= tick0 + 2) {
                continue;
            }
            double u = (tick - tick0) / 2.0D;
            return new Disc(contact(i), direction(STRIKES[i]),
                    0.16D + (heavy(i) ? 0.60D : STRIKES[i].barrage ? 0.30D : 0.42D) * Math.sqrt(u), 1.0D - u);
        }
        return null;
    }

    /** Shockwaves of the heavy strikes, then of the beam catch, then of the ground impact. */
    public static Disc shockwave(double tick, Vec3 chestAtCatch) {
        // Only the first active wave is returned, so a heavy strike's wave hides a catch or ground
        // wave that overlaps it. The caller supplies the chest position at the catch.
        for (int i = 0; i < STRIKES.length; i++) {
            if (!heavy(i)) {
                continue;
            }
            Disc d = wave(tick, STRIKES[i].tick, contact(i), direction(STRIKES[i]), false);
            if (d != null) {
                return d;
            }
        }
        Disc catchWave = wave(tick, BEAM_CATCH, chestAtCatch, new Vec3(-1.0D, 0.0D, 0.0D), false);
        if (catchWave != null) {
            return catchWave;
        }
        return wave(tick, GROUND, CRATER.m_82520_(0.0D, 0.1D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), true);
    }

    private static Disc wave(double tick, double start, Vec3 at, Vec3 normal, boolean ground) {
        // A wave lasts 4.5 ticks and grows with an ease-out. At u = 0.5 an air wave is 0.3 + 1.6 ×
        // 0.75 = 1.5 and a ground wave is 3.35.
        if (tick < start || tick >= start + 4.5D) {
            return null;
        }
        double u = (tick - start) / 4.5D;
        return new Disc(at, normal, (ground ? 0.8D : 0.3D) + (ground ? 3.4D : 1.6D) * (1.0D - (1.0D - u) * (1.0D - u)),
                1.0D - u);
    }

    public static double chargeOpacity(double tick) {
        // Hidden until tick 118, then fades in by tick 122, and is cut off at BEAM_CATCH.
        return tick < CHARGE + 2 || tick >= BEAM_CATCH ? 0.0D : progress(tick, CHARGE + 2, CHARGE + 6);
    }

    public static double beamFront(double tick) {
        // Rises linearly from 0 at FIRE to 1 one tick later.
        return clamp01(tick - FIRE);
    }

    public static boolean beamVisible(double tick) {
        return tick >= FIRE && tick < BEAM_END + 2.0D;
    }

    public static Vec3 beamTarget(double tick) {
        // Before the catch the beam aims where the chest will be at BEAM_CATCH, follows the
        // falling victim until GROUND, and then aims at the crater.
        return tick < GROUND ? victimChest(Math.max(tick, BEAM_CATCH)) : CRATER.m_82520_(0.0D, 0.3D, 0.0D);
    }

    /** The beam head shows from the catch until the climax. */
    public static boolean beamHeadVisible(double tick) {
        return tick >= BEAM_CATCH && tick < CLIMAX;
    }

    public static double explosionRadius(double tick) {
        if (tick < CLIMAX || tick >= 272.0D) {
            return 0.0D;
        }
        // At CLIMAX the radius is 5.2 × 0.12 = 0.624. It reaches 5.2 by tick 173, settles to 3.0
        // between 188 and 204, and shrinks to 0 between 250 and 272.
        double inflate = 5.2D * (0.12D + 0.88D * progress(tick, CLIMAX, CLIMAX + 7.0D))
                - 2.2D * progress(tick, 188.0D, 188.0D + 16.0D);
        return inflate * (1.0D - progress(tick, 250.0D, 272.0D));
    }

    public static Vec3 explosionCenter(double tick) {
        // The centre sinks from 0.6 to 0.3 above CRATER between ticks 188 and 204.
        return CRATER.m_82520_(0.0D, 0.6D - 0.3D * progress(tick, 188.0D, 204.0D), 0.0D);
    }

    public static double craterDust(double tick) {
        // Peaks at 1.4 at tick 163 and fades out by tick 168.
        return tick < GROUND || tick >= GROUND + 8 ? 0.0D
                : 1.4D * progress(tick, GROUND, GROUND + 3.0D) * (1.0D - progress(tick, GROUND + 3.0D, GROUND + 8.0D));
    }

    public static double landingDust(double tick) {
        double land = DESCENT[1];
        // Rises to 0.8 within 1.5 ticks of landing, holds until tick 209 and fades out by tick
        // 218.
        return tick < land || tick >= land + 12.0D ? 0.0D
                : 0.8D * progress(tick, land, land + 1.5D) * (1.0D - progress(tick, land + 3.0D, land + 12.0D));
    }

    static double progress(double tick, double from, double to) {
        // An empty or reversed range becomes a step at from. A NaN tick gives 1.
        if (!Double.isFinite(tick) || to <= from) {
            return tick < from ? 0.0D : 1.0D;
        }
        return ChampionsCinematicTimeline.smootherstep((tick - from) / (to - from));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
