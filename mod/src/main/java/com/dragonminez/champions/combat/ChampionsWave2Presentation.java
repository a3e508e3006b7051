/*
 * Times and frames the cinematic for three ultimate families, with no stored state. Per-family key
 * ticks (charge start, release, climax, recovery) are laid out as a list of camera cuts, and
 * shotStart maps any tick to the cut it falls in. fov and camera switch on that cut to pick a
 * field of view and a camera frame, taking fighter positions, progress values and the boost tick
 * from ChampionsWave2UltimateChoreography. BIG_BANG uses a fixed cut table and hand-placed shots.
 * The other families derive their cuts from their key ticks and frame most two-shots through pair,
 * which backs the camera off until both fighters fit.
 */
package com.dragonminez.champions.combat;

import java.util.Arrays;
import java.util.stream.IntStream;

import net.minecraft.world.phys.Vec3;

public final class ChampionsWave2Presentation {
    private ChampionsWave2Presentation() {
    }

    /**
     * Tick at which charging begins: 20 for BIG_BANG, 104 for INFINITY_FLASHER, 72 for any other
     * family.
     */
    public static int chargeStart(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.BIG_BANG ? 20 : family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 104 : 72;
    }

    /**
     * Tick at which the attack fires: 132, 174 or 146 in the same family order as chargeStart.
     */
    public static int release(ChampionsUltimateDefinition.Family family) {
        return (family == ChampionsUltimateDefinition.Family.BIG_BANG ? 132 : family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 174 : 146);
    }

    /**
     * BIG_BANG peaks at 126 + 12 = 138; the other families peak 56 ticks after their boost tick.
     */
    public static int climax(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.BIG_BANG ? 126 + 12 : ChampionsWave2UltimateChoreography.boostStart(family) + 56;
    }

    /**
     * Recovery is 188 for BIG_BANG, otherwise 30 ticks after climax, so it moves whenever
     * boostStart does.
     */
    public static int recovery(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.BIG_BANG ? 188 : climax(family) + 30;
    }

    /**
     * A shot is a portrait when it starts at 0, 12 or 52 ticks after charge start, or 28 ticks
     * before the boost. fov and camera test this on shot start ticks, so only exact cut values
     * match.
     */
    public static boolean portrait(ChampionsUltimateDefinition.Family family, int shot) {
        return shot == 0 || shot == chargeStart(family) + 12 || shot == chargeStart(family) + 52 || shot == ChampionsWave2UltimateChoreography.boostStart(family) - 28;
    }

    /**
     * Returns the start ticks of every camera shot; shotStart scans this array in order.
     */
    public static int[] cuts(ChampionsUltimateDefinition.Family family) {
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            return new int[]{0, 16, 40, 60, 74, 88, 96, 132, 138, 143, 158, 172, 188};
        }
        int boost = ChampionsWave2UltimateChoreography.boostStart(family);
        int fire = release(family);
        int charge = chargeStart(family);
        // Opening combo cuts, which are fixed for each family; the key-tick cuts are appended
        // after them.
        int[] combo = family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                ? new int[]{0, 14, 24, 32, 44, 52, 60, 68, 74, 84, 94}
                : new int[]{0, 14, 24, 36, 46, 56, 64};
        // Derived cuts use the key ticks: for a family other than BIG_BANG or INFINITY_FLASHER,
        // charge is 72, so the charge cuts land at 84, 104 and 124, and release adds 146.
        return IntStream.concat(Arrays.stream(combo), IntStream.of(
                charge + 12, charge + 32, charge + 52, fire,
                boost - 28, boost, boost + 12, boost + 24 + 16,
                climax(family), recovery(family))).toArray();
    }

    /**
     * Keeps the last cut in array order that tick has reached. In the BIG_BANG table, tick 100
     * passes 96 but not 132, so it returns 96. A tick below every cut returns 0.
     */
    public static int shotStart(ChampionsUltimateDefinition.Family family, double tick) {
        int start = 0;
        for (int cut : cuts(family)) if (tick >= cut) start = cut;
        return start;
    }

    /**
     * Both sides play the family's clip, and the flag set to false selects the clip with the
     * "_reaction" suffix. The tick is passed through, so clips run on the cinematic's own clock.
     */
    public static ChampionsUltimateDirection.Pose pose(ChampionsUltimateDefinition.Family family, boolean attacker, double tick) {
        String clip = family == ChampionsUltimateDefinition.Family.BIG_BANG ? "ult.big_bang"
                : family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? "ult.infinity_flasher" : "ult.burst_rush";
        return p(attacker ? clip : clip + "_reaction", tick);
    }

    private static ChampionsUltimateDirection.Pose p(String clip, double tick) {
        // Negative ticks are clamped to 0, so a clip never starts before its first frame.
        return new ChampionsUltimateDirection.Pose(clip, Math.max(0, tick));
    }

    /**
     * Returns 0 for every input, and blend depends on it.
     */
    public static int transitionTicks(ChampionsUltimateDefinition.Family family, boolean attacker, double tick) {
        return 0;
    }

    /**
     * Holds the pose to blend from and how far the blend has gone toward the current pose.
     */
    public record Blend(ChampionsUltimateDirection.Pose from, double amount) {
    }

    /**
     * Builds the target pose from pose and the blend length from transitionTicks.
     */
    public static Blend blend(ChampionsUltimateDefinition.Family family, boolean attacker, double tick) {
        int duration = transitionTicks(family, attacker, tick);
        ChampionsUltimateDirection.Pose target = pose(family, attacker, tick);
        // A zero-length transition returns the target at full weight; with transitionTicks
        // returning 0, this is the path blend takes.
        if (duration == 0) return new Blend(target, 1.0);
        for (int at = (int) Math.floor(tick); at >= Math.max(0, tick - duration - 1); at--) {
            ChampionsUltimateDirection.Pose before = pose(family, attacker, Math.max(0, at - 0.001));
            if (!before.clip().equals(target.clip())) {
                return new Blend(before, Math.min(1.0, Math.max(0.0, (tick - at) / duration)));
            }
        }
        return new Blend(target, 1.0);
    }

    /**
     * The field of view is chosen by the current shot's start tick rather than the raw tick, so it
     * changes in steps at cuts and ramps only inside a shot.
     */
    public static double fov(ChampionsUltimateDefinition.Family family, double tick) {
        int shot = shotStart(family, tick);
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            // BIG_BANG shots not listed here (0, 158, 188) use 60 degrees. A ramped case such as
            // 74 subtracts 3 times the progress over ticks 74 to 88 from 38.
            double value = switch (shot) {
                case 88 -> 50.0;
                case 16 -> 48.0;
                case 40 -> 42.0;
                case 60 -> 54.0;
                case 74 -> 38.0 - 3.0 * ChampionsWave2UltimateChoreography.progress(tick, 74, 88);
                case 96 -> 48.0 - 4.0 * ChampionsWave2UltimateChoreography.progress(tick, 96, 127);
                case 132 -> 62.0 + 8.0 * ChampionsWave2UltimateChoreography.progress(tick, 132, 138);
                case 138 -> 46.0;
                case 143 -> 70.0 + 4.0 * ChampionsWave2UltimateChoreography.progress(tick, 143, 158);
                case 172 -> 50.0 - 3.0 * ChampionsWave2UltimateChoreography.progress(tick, 172, 188);
                default -> 60.0;
            };
            // The BIG_BANG value gets short punches on top at the cuts 88, 132, 138 and 143.
            return value + fovPunch(family, tick);
        }
        // Shots before the first combo cut at 14 stay at 48 degrees.
        if (shot < 14) return 48.0;
        // The pre-boost portrait narrows from 48 by 5 times its progress toward the boost tick;
        // the other portraits hold 48.
        if (portrait(family, shot))
            return shot == ChampionsWave2UltimateChoreography.boostStart(family) - 28
                ? 48.0 - 5.0 * ChampionsWave2UltimateChoreography.progress(tick, shot, ChampionsWave2UltimateChoreography.boostStart(family))
                : 48.0;
        // From climax onward the view widens to 64, and other shots use 58.
        if (shot >= climax(family)) return 64.0;
        return 58.0;
    }

    /**
     * Only BIG_BANG has punches; three tighten the view and the one at 143 widens it by 8.
     */
    public static double fovPunch(ChampionsUltimateDefinition.Family family, double tick) {
        return family == ChampionsUltimateDefinition.Family.BIG_BANG
                ? punch(tick, 88, -4, 4) + punch(tick, 132, -5, 4) + punch(tick, 138, -6, 5) + punch(tick, 143, 8, 8)
                : 0.0;
    }

    private static double punch(double t, double at, double amount, double duration) {
        // Outside the window from at to at + duration the punch adds nothing.
        if (t < at || t >= at + duration) return 0.0;
        // The punch rises over the first 0.6 ticks and then falls away over the rest of the
        // window. For the punch at 143, the rise runs to 143.6 and the fall to 151.
        return amount * ChampionsWave2UltimateChoreography.progress(t, at, at + 0.6) * (1.0 - ChampionsWave2UltimateChoreography.progress(t, at + 0.6, at + duration));
    }

    /**
     * Keeps the direction of offset and raises the camera distance until box corners around both
     * fighters fit the view. Each box spans ±0.65 sideways and from -0.12 to 2.15 in height around
     * a fighter's position.
     */
    private static ChampionsCinematicCameraPath.Frame pair(
            Vec3 attackerPos,
            Vec3 victimPos,
            Vec3 focus,
            Vec3 offset,
            double fovDegrees
    ) {
        Vec3 back = offset.m_82541_();
        Vec3 forward = back.m_82490_(-1.0);
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 up = right.m_82537_(forward);

        // The width test assumes a 4:3 frame, and its 0.78 factor leaves side margin. The height
        // test uses 0.72 for its margin.
        double aspect = 4.0 / 3.0;
        double tanV = Math.tan(Math.toRadians(fovDegrees * 0.5));
        double distance = offset.m_82553_();
        for (Vec3 feet : new Vec3[]{attackerPos, victimPos}) {
            for (double x : new double[]{-0.65, 0.65})
                for (double y : new double[]{-0.12, 2.15})
                    for (double z : new double[]{-0.65, 0.65}) {
                        Vec3 delta = feet.m_82520_(x, y, z).m_82546_(focus);
                        double depth = delta.m_82526_(forward);
                        // For each corner, the needed distance is its sideways or vertical offset
                        // divided by the tangent of the half-angle, minus its depth. Distance only
                        // grows from the length of offset, so a close offset is never pulled in.
                        distance = Math.max(distance, Math.abs(delta.m_82526_(right)) / (tanV * aspect * 0.78) - depth);
                        distance = Math.max(distance, Math.abs(delta.m_82526_(up)) / (tanV * 0.72) - depth);
                    }
        }
        // The frame sits back along the offset direction at the widened distance and looks at the
        // focus.
        return new ChampionsCinematicCameraPath.Frame(focus.m_82549_(back.m_82490_(distance)), focus);
    }

    /**
     * Positions come from the choreography at this tick, so the camera follows both fighters as
     * they move.
     */
    public static ChampionsCinematicCameraPath.Frame camera(ChampionsUltimateDefinition.Family family, double tick) {
        Vec3 attackerPos = ChampionsWave2UltimateChoreography.attackerPosition(family, tick);
        Vec3 victimPos = ChampionsWave2UltimateChoreography.victimPosition(family, tick);

        int shot = shotStart(family, tick);
        // Progress across the first 22 ticks of the shot drives most dolly and drift moves.
        double shotProgress = ChampionsWave2UltimateChoreography.progress(tick, shot, shot + 22);
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            Vec3 focus;
            Vec3 offset;
            switch (shot) {
                case 16 -> {
                    focus = attackerPos.m_82520_(0.36, 1.42, 0.0);
                    offset = new Vec3(0.65 - 0.14 * shotProgress, 0.20, 2.65);
                }
                case 40 -> {
                    focus = attackerPos.m_82520_(0.28, 1.58, 0.0);
                    offset = new Vec3(0.55 - 0.08 * shotProgress, 0.09, 1.95);
                }
                case 60 -> {
                    focus = attackerPos.m_82520_(0.32, 1.22, 0.0);
                    offset = new Vec3(0.90 - 0.16 * shotProgress, 0.22, 3.05 - 0.25 * shotProgress);
                }
                case 74 -> {
                    double push = ChampionsWave2UltimateChoreography.progress(tick, 74, 88);
                    focus = attackerPos.m_82520_(0.62, 1.38, 0.0);
                    offset = new Vec3(0.70 - 0.15 * push, 0.05, 1.20 - 0.15 * push);
                }
                case 88 -> {
                    double push = ChampionsWave2UltimateChoreography.progress(tick, 88, 96);
                    focus = attackerPos.m_82520_(0.05, 1.58, 0.0);
                    offset = new Vec3(3.90, 0.60, 1.90).m_82490_(1.0 - 0.08 * push);
                }
                case 96 -> {
                    double orbit = ChampionsWave2UltimateChoreography.progress(tick, 96, 127);
                    double angle = Math.toRadians(66.0 + 38.0 * orbit);
                    double distance = 2.65 - 0.35 * orbit;
                    focus = attackerPos.m_82520_(0.38, 1.43, 0.0);
                    offset = new Vec3(Math.cos(angle) * distance, 0.18 - 0.06 * orbit, Math.sin(angle) * distance);
                }
                case 132 -> {
                    double chase = ChampionsWave2UltimateChoreography.progress(tick, 132, 138);
                    // The focus sits 60% of the way between the two fighters.
                    focus = attackerPos.m_165921_(victimPos, 0.60).m_82520_(0.0, 1.25, 0.0);
                    offset = new Vec3(-2.80 + 0.35 * chase, 0.37, 1.15);
                }
                case 138 -> {
                    double recoil = ChampionsWave2UltimateChoreography.progress(tick, 138, 143);
                    focus = victimPos.m_82520_(0.0, 1.30, 0.0);
                    offset = new Vec3(-1.50, 0.20, 1.60).m_82490_(1.0 + 0.12 * recoil);
                }
                case 143 -> {
                    // climax is 138 for BIG_BANG, so the blast centre is sampled at ticks since
                    // 138; at tick 143 that is 5.
                    focus = ChampionsWave2UltimateChoreography.blastCenter(family, tick - climax(family)).m_82520_(0.0, 0.20, 0.0);
                    offset = new Vec3(-4.20, 2.00, 6.60 + 0.60 * ChampionsWave2UltimateChoreography.progress(tick, 143, 158));
                }
                case 158 -> {
                    focus = attackerPos.m_165921_(victimPos, 0.60).m_82520_(0.0, 1.10, 0.0);
                    offset = new Vec3(-2.0, 1.3, 7.4);
                }
                case 172 -> {
                    double push = ChampionsWave2UltimateChoreography.progress(tick, 172, 188);
                    focus = attackerPos.m_82520_(0.12, 1.42, 0.0);
                    offset = new Vec3(1.45 - 0.20 * push, -0.05, 2.60 - 0.35 * push);
                }
                case 188 -> {
                    focus = attackerPos.m_82520_(0.20, 1.20, 0.0);
                    offset = new Vec3(-2.00, 1.10, 5.80);
                }
                default -> {
                    focus = attackerPos.m_165921_(victimPos, 0.42).m_82520_(0.0, 1.2, 0.0);
                    offset = new Vec3(-2.0, 1.1, 8.0 - 0.3 * shotProgress);
                }
            }
            // BIG_BANG frames are placed directly at focus plus offset, with no fitting through
            // pair.
            return new ChampionsCinematicCameraPath.Frame(focus.m_82549_(offset), focus);
        }

        Vec3 focus;
        Vec3 offset;

        int fire = release(family);

        int boost = ChampionsWave2UltimateChoreography.boostStart(family);

        int hit = climax(family);

        // The opening shot is a close shot on the user whose offset closes by 0.25 over its
        // progress.
        if (shot == 0) {
            focus = attackerPos.m_82520_(0.14, 1.48, 0.0);
            offset = new Vec3(1.30, 0.12, 2.65 - 0.25 * shotProgress);
        } else if (portrait(family, shot)) {
            // The pre-boost portrait turns over the whole run up to the boost and closes from 3.20
            // to 2.72. The other portraits finish turning in 18 ticks and hold their distance at
            // 3.15.
            boolean preparation = shot == boost - 28;
            double turn = ChampionsWave2UltimateChoreography.progress(tick, shot, preparation ? boost : shot + 18);
            // The camera swings from 68 to 88 degrees around the user.
            double angle = Math.toRadians(68.0 + 20.0 * turn);
            focus = attackerPos.m_82520_(0.35, 1.38, 0.0);
            double distance = preparation ? 3.20 - 0.48 * turn : 3.15;
            offset = new Vec3(Math.cos(angle) * distance, 0.26, Math.sin(angle) * distance);
        } else if (shot >= hit && shot < recovery(family)) {
            focus = ChampionsWave2UltimateChoreography.impact(family);
            offset = new Vec3(-4.0, 2.2, 8.0 + shotProgress);
        } else if (shot < recovery(family)) {
            focus = attackerPos.m_165921_(victimPos, 0.50).m_82520_(0.0, 1.12, 0.0);
            // Combo cuts before the third contact tick plus 2 alternate sides by start tick: 24 is
            // divisible by 3 and takes 0.55, while 32 takes -0.40.
            if (shot < 24) offset = new Vec3(-0.70, 0.40, 4.30);
            else if (shot < ChampionsWave2UltimateChoreography.contactTick(family, 3) + 2) offset = new Vec3(shot % 3 == 0 ? 0.55 : -0.40, 0.22, 3.35);
            else if (shot == ChampionsWave2UltimateChoreography.contactTick(family, 3) + 2) offset = new Vec3(-1.40, 1.10, 6.00);
            else if (shot == chargeStart(family) + 32) offset = new Vec3(-1.50, 0.65, 6.20);
            else if (shot == fire) offset = new Vec3(-2.50, 0.70, 6.00);
            else if (shot == boost) offset = new Vec3(-2.20, 0.45, 6.40);
            else if (shot == boost + 12) offset = new Vec3(-1.10, 1.25, 7.40 + 0.80 * shotProgress);
            else offset = new Vec3(-1.40 + 0.40 * shotProgress, 1.10, 7.50);
            // Two-shots pull back until both fighters fit in frame
            return pair(attackerPos, victimPos, focus, offset, fov(family, tick));
        } else {
            // Shots from recovery onward use one fixed wide frame on the user.
            focus = attackerPos.m_82520_(0.35, 1.20, 0.0);
            offset = new Vec3(-2.0, 1.0, 5.7);
        }
        return new ChampionsCinematicCameraPath.Frame(focus.m_82549_(offset), focus);
    }
}
