/*
 * Builds the three Wave-2 ultimate definitions (Big Bang and the two rush variants) as static
 * data, and exposes pure functions of family and tick that place the attacker, victim, beam and
 * blast at any moment. Each definition pairs event cues (teleports, camera cuts, contacts and
 * sounds) with eased scalar and vector keyframe tracks. The rush tracks are keyed on ticks read
 * from ChampionsWave2Presentation, so both agree on timing. The query methods share contactTick,
 * boostStart and progress, so moving a contact or release tick shifts cues, positions, pulses and
 * beam boost together. No mutable state is kept, and every result depends only on the arguments
 * and constants.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Pure, testable blueprint for the three Wave-2 archetypes. */
public final class ChampionsWave2UltimateChoreography {
    public static final String BIG_BANG_ID = "big_bang_ultimate";
    public static final String INFINITY_ID = "infinity_flasher_ultimate";
    public static final String BURST_ID = "burst_rush_ultimate";
    /**
     * Tick constants used both in the cue lists and in the position and direction functions, so
     * changing one retimes the event and the motion together.
     */
    public static final int BIG_BANG_TELEPORT = 88;
    public static final int INFINITY_INTERCEPT = 44;
    public static final int INFINITY_RETURN = 68;
    /**
     * BOOST_ANTICIPATION counts the ticks before boostStart where the brace, the aura sound and
     * the energy dip begin; BOOST_RISE is the span after boostStart over which energy and beam
     * radius climb to their peak.
     */
    public static final int BOOST_ANTICIPATION = 28;
    public static final int BOOST_RISE = 24;
    public static final int BOOST_TRAVEL = 16;

    public static final ChampionsUltimateDefinition BIG_BANG = bigBang();
    public static final ChampionsUltimateDefinition INFINITY = infinity();
    public static final ChampionsUltimateDefinition BURST = burst();

    private static ChampionsUltimateDefinition bigBang() {
        // Several cues share a tick: the teleport and a camera cut at 88, and the release, a
        // camera cut and two sounds at 132.
        List<ChampionsUltimateTimeline.Cue> cues = List.of(
                cue(16, ChampionsUltimateTimeline.Kind.CHARGE),
                cue(BIG_BANG_TELEPORT, ChampionsUltimateTimeline.Kind.TELEPORT),
                cue(BIG_BANG_TELEPORT, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                cue(96, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                cue(132, ChampionsUltimateTimeline.Kind.RELEASE),
                cue(138, ChampionsUltimateTimeline.Kind.CLIMAX),
                cue(188, ChampionsUltimateTimeline.Kind.RECOVERY),
                cue(132, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                cue(138, ChampionsUltimateTimeline.Kind.CAMERA_CUT),
                sound(20, "ki_beam_charge"),
                sound(132, "ki_beam_fire"),
                sound(132, "ki_explosion_impact"));
        // The 216-tick timeline takes scalar tracks written as flat (tick, value) pairs and camera
        // tracks written as (tick, x, y, z) groups; scalar and vector split these arrays into
        // keys.
        return new ChampionsUltimateDefinition(BIG_BANG_ID,
                new ChampionsUltimateTimeline(216, cues, Map.of(
                        "energy", scalar(0.0, 0.0, 16.0, 0.16, 60.0, 0.65, 88.0, 0.92,
                                132.0, 1.0, 138.0, 1.2, 188.0, 0.0, 216.0, 0.0),
                        "sphere.radius", scalar(0.0, 0.12, 16.0, 0.12, 40.0, 0.22,
                                88.0, 0.36, 125.0, 0.43, 131.0, 0.32, 132.0, 0.43,
                                138.0, 1.0, 168.0, 1.1, 188.0, 0.0),
                        "light.intensity", scalar(0.0, 0.0, 16.0, 0.16, 88.0, 0.70,
                                132.0, 1.0, 138.0, 1.4, 188.0, 0.0),
                        "fov", scalar(0.0, 0.94, 16.0, 0.90, 40.0, 0.78, 60.0, 0.84,
                                88.0, 0.96, 108.0, 1.04, 138.0, 1.10, 188.0, 1.0)),
                        Map.of("camera.position", vector(
                                0.0, -3.0, 2.3, 4.5,
                                16.0, -2.7, 2.3, 3.8,
                                40.0, -1.8, 1.8, 2.4,
                                60.0, -0.8, 1.5, 3.2,
                                88.0, -1.2, 1.6, 2.2,
                                108.0, -1.5, 1.4, 3.8,
                                138.0, -4.0, 2.5, 6.2,
                                168.0, -3.0, 2.1, 5.4,
                                188.0, -2.0, 1.5, 7.0,
                                216.0, -2.0, 1.5, 7.0),
                                "camera.focus", vector(
                                0.0, -1.0, 1.2, 0.0,
                                16.0, -0.9, 1.25, 0.0,
                                40.0, -1.0, 1.3, 0.0,
                                60.0, -0.3, 1.25, 0.0,
                                88.0, 1.4, 1.3, 0.0,
                                108.0, 2.0, 1.35, 0.0,
                                138.0, 0.0, 1.4, 0.0,
                                168.0, 0.0, 1.2, 0.0,
                                188.0, -0.2, 1.1, 0.0,
                                216.0, -0.2, 1.1, 0.0))),
                "ult.big_bang", "ult.big_bang_reaction", 48.0,
                new ChampionsUltimateDefinition.OrbVisuals(0.18, 1.0,
                        0xE5FFFF, 0x4FF7FF, 0x148CFF));
    }

    private static ChampionsUltimateDefinition infinity() {
        return rush(true);
    }

    private static ChampionsUltimateDefinition burst() {
        return rush(false);
    }

    /**
     * gold picks Infinity Flasher (gold colours, radius 0.56, two teleports) over Burst Rush (blue
     * colours, radius 0.48); the release, climax, recovery and cut ticks come from
     * ChampionsWave2Presentation, so the cues match its timing.
     */
    private static ChampionsUltimateDefinition rush(boolean gold) {
        ChampionsUltimateDefinition.Family family = gold
                ? ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                : ChampionsUltimateDefinition.Family.BURST_RUSH;
        int charge = ChampionsWave2Presentation.chargeStart(family);
        int fire = ChampionsWave2Presentation.release(family);
        int boost = boostStart(family);
        int hit = ChampionsWave2Presentation.climax(family);
        int recover = ChampionsWave2Presentation.recovery(family);
        double radius = gold ? 0.56 : 0.48;

        List<ChampionsUltimateTimeline.Cue> cues = new ArrayList<>();
        cues.add(cue(8, ChampionsUltimateTimeline.Kind.CHARGE));
        cues.add(cue(fire, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(cue(boost, ChampionsUltimateTimeline.Kind.BOOST));
        cues.add(cue(hit, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(cue(recover, ChampionsUltimateTimeline.Kind.RECOVERY));
        // Only Infinity Flasher gets the intercept at 44 and the return at 68, the same window in
        // which attackerPosition places the attacker beyond the victim.
        if (gold) {
            cues.add(cue(INFINITY_INTERCEPT, ChampionsUltimateTimeline.Kind.TELEPORT));
            cues.add(cue(INFINITY_RETURN, ChampionsUltimateTimeline.Kind.TELEPORT));
        }
        // Each of the four contacts gets a CONTACT cue carrying its index plus a punch sound;
        // index 3, the launching blow, uses the critical sound.
        for (int i = 0; i < 4; i++) {
            int contact = contactTick(family, i);
            cues.add(cue(contact, ChampionsUltimateTimeline.Kind.CONTACT, i));
            cues.add(sound(contact, i == 3 ? "critic_punch2" : i == 0 ? "punch1" : i == 1 ? "punch3" : "punch5"));
        }
        for (int cut : ChampionsWave2Presentation.cuts(family)) {
            cues.add(cue(cut, ChampionsUltimateTimeline.Kind.CAMERA_CUT));
        }

        cues.add(sound(8, "aura_start"));
        cues.add(sound(charge, gold ? "ki_finalflash_charge" : "ki_kame_charge"));
        cues.add(sound(fire, gold ? "ki_finalflash_fire" : "ki_kame_fire"));
        // The aura sound at boost minus BOOST_ANTICIPATION lines up with the energy dip to 0.85
        // and with the brace in attackerPosition.
        cues.add(sound(boost - BOOST_ANTICIPATION, "aura_start"));
        cues.add(sound(boost, gold ? "ki_finalflash_fire" : "ki_kame_fire"));
        cues.add(sound(hit - 6, "ki_explosion_impact"));

        // The timeline runs 22 ticks past recovery, and both camera tracks hold one fixed pose
        // across that span. beam.radius holds the base radius until boost, widens 2.1 times over
        // BOOST_RISE ticks (0.48 becomes 1.008 for Burst Rush) and falls to 0 at recovery.
        return new ChampionsUltimateDefinition(
                gold ? INFINITY_ID : BURST_ID,
                new ChampionsUltimateTimeline(recover + 22, cues, Map.of(
                        "energy", scalar(0.0, 0.0, 8.0, 0.15, 62.0, 0.40, charge, 0.50,
                                fire, 1.0, boost - BOOST_ANTICIPATION, 0.85,
                                boost, 1.05, boost + BOOST_RISE, 1.65, hit, 1.65,
                                recover, 0.0),
                        "beam.radius", scalar(0.0, radius, fire, radius, boost, radius,
                                boost + BOOST_RISE, radius * 2.1, hit, radius * 2.1, recover, 0.0),
                        "light.intensity", scalar(0.0, 0.0, charge, 0.30, fire, 0.90,
                                boost - BOOST_ANTICIPATION, 0.72, boost, 1.0,
                                boost + BOOST_RISE, 1.50, hit, 1.60, recover, 0.0)),
                        Map.of("camera.position", vector(
                                0.0, -2.0, 2.0, 4.0,
                                recover + 22, -2.0, 2.0, 4.0),
                                "camera.focus", vector(
                                        0.0, 0.0, 1.3, 0.0,
                                        recover + 22, 0.0, 1.3, 0.0))),
                gold ? "ult.infinity_flasher" : "ult.burst_rush",
                gold ? "ult.infinity_flasher_reaction" : "ult.burst_rush_reaction",
                24.0,
                new ChampionsUltimateDefinition.RushVisuals(family, gold ? 0xFFFFEF : 0xDFFFFF,
                        gold ? 0xFFF34C : 0x4FF7FF, gold ? 0xEDB515 : 0x158CFF,
                        radius, 24.0));
    }

    public static boolean isWave2(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.BIG_BANG
                || family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                || family == ChampionsUltimateDefinition.Family.BURST_RUSH;
    }

    public static boolean isRush(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                || family == ChampionsUltimateDefinition.Family.BURST_RUSH;
    }

    /**
     * Burst Rush moves the victim for the whole ultimate; Infinity Flasher does so only from its
     * first contact at tick 30, which is when victimPosition starts pushing the victim out.
     */
    public static boolean movesVictim(ChampionsUltimateDefinition.Family family, double tick) {
        return family == ChampionsUltimateDefinition.Family.BURST_RUSH
                || (family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                && tick >= contactTick(family, 0));
    }

    public static boolean hasPhysicalContacts(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.BURST_RUSH;
    }

    /**
     * Only Burst Rush has contact weights: 0.15 for each of the first three contacts and 0.25 for
     * the fourth, 0.70 in all. Other families and out-of-range indices get 0.
     */
    public static double contactWeight(ChampionsUltimateDefinition.Family family, int index) {
        if (family != ChampionsUltimateDefinition.Family.BURST_RUSH) {
            return 0.0;
        }
        return switch (index) {
            case 0, 1, 2 -> 0.15;
            case 3 -> 0.25;
            default -> 0.0;
        };
    }

    public static boolean isBeamFinish(ChampionsUltimateDefinition.Family family, double tick) {
        return family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                || family == ChampionsUltimateDefinition.Family.BURST_RUSH;
    }

    /**
     * Indices are clamped into 0..3, so index -1 reads 30 and index 7 reads the last tick (92 for
     * Infinity Flasher, 62 otherwise). Every family other than Infinity Flasher, Big Bang
     * included, gets the second array.
     */
    public static int contactTick(ChampionsUltimateDefinition.Family family, int index) {
        int[] values = family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                ? new int[] {30, 58, 80, 92}
                : new int[] {30, 40, 50, 62};
        return values[Math.max(0, Math.min(3, index))];
    }

    /**
     * Rush families start the boost 52 ticks after release. Non-rush families get
     * Integer.MAX_VALUE, which beamBoost treats as no boost.
     */
    public static int boostStart(ChampionsUltimateDefinition.Family family) {
        return isRush(family)
                ? ChampionsWave2Presentation.release(family) + 52
                : Integer.MAX_VALUE;
    }

    /**
     * Returns the tick of the latest teleport already reached, or -1 before any. For Infinity
     * Flasher, tick 50 gives 44 and tick 70 gives 68; Big Bang gives 88 from tick 88 on.
     */
    public static int latestTeleport(ChampionsUltimateDefinition.Family family, double tick) {
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            return tick >= BIG_BANG_TELEPORT ? BIG_BANG_TELEPORT : -1;
        }
        if (family != ChampionsUltimateDefinition.Family.INFINITY_FLASHER) {
            return -1;
        }
        return tick >= INFINITY_RETURN
                ? INFINITY_RETURN
                : tick >= INFINITY_INTERCEPT ? INFINITY_INTERCEPT : -1;
    }

    public static Vec3 attackerDirection(ChampionsUltimateDefinition.Family family, double tick) {
        return new Vec3(family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                && tick >= INFINITY_INTERCEPT && tick < INFINITY_RETURN ? -1.0 : 1.0, 0.0, 0.0);
    }

    /**
     * The victim faces +x only from 58 to 80, which is the return leg in victimPosition where
     * Infinity Flasher brings the victim back toward x 0.
     */
    public static Vec3 victimDirection(ChampionsUltimateDefinition.Family family, double tick) {
        return new Vec3(family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                && tick >= 58.0 && tick < 80.0 ? 1.0 : -1.0, 0.0, 0.0);
    }

    /**
     * Big Bang's attacker eases from x -8.0 to -7.82 over the first 16 ticks and holds at -2.92
     * from the teleport tick 88.
     */
    public static Vec3 attackerPosition(ChampionsUltimateDefinition.Family family, double tick) {
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            return new Vec3(tick < 88.0 ? -8.0 + 0.18 * progress(tick, 0.0, 16.0) : -2.92, 0.0, 0.0);
        }
        if (isRush(family)) {
            // Rush entry eases x from -5.20 to -0.92 between ticks 14 and 24. -0.92 is also the
            // base of the formula used after tick 24, so the position does not jump there.
            if (tick < 24.0) {
                double entry = progress(tick, 14.0, 24.0);
                return new Vec3(-5.20 + 4.28 * entry, 0.0, 0.0);
            }
            // Each contact adds a lunge of up to 0.065 that eases in over the 3 ticks before the
            // contact and back out between 1 and 6 ticks after it, so the four lunges do not
            // accumulate.
            double advance = 0.0;
            for (int i = 0; i < 4; i++) {
                int contact = contactTick(family, i);
                advance += 0.065 * progress(tick, contact - 3, contact)
                        * (1.0 - progress(tick, contact + 1, contact + 6));
            }
            // In the intercept window the Infinity Flasher attacker stands at x 4.92, y 0.45,
            // beyond the victim's furthest push of x 4.0, and attackerDirection turns it to face
            // -x.
            if (family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER
                    && tick >= INFINITY_INTERCEPT && tick < INFINITY_RETURN) {
                return new Vec3(4.92 - advance, 0.45, 0.0);
            }
            // The brace pulls back by 0.22 ahead of the boost, and the boost then pushes forward
            // by 0.38 over 12 ticks, for a net +0.16 once both are complete.
            double brace = progress(tick, boostStart(family) - BOOST_ANTICIPATION, boostStart(family) - 4);
            double boost = progress(tick, boostStart(family), boostStart(family) + 12);
            return new Vec3(-0.92 + advance - 0.22 * brace + 0.38 * boost, 0.0, 0.0);
        }
        return new Vec3(-1.25, 0.0, 0.0);
    }

    public static Vec3 victimPosition(ChampionsUltimateDefinition.Family family, double tick) {
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            return Vec3.f_82478_;
        }
        // Until the fourth contact the victim stays at the fixed Vec3 constant. Infinity Flasher
        // is the exception: it pushes the victim out to x 4.0 and up 0.45 from tick 30 to 58, and
        // brings it back by tick 80.
        if (isRush(family)) {
            int launch = contactTick(family, 3);
            if (tick < launch) {
                if (family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER) {
                    if (tick < 30.0) return Vec3.f_82478_;
                    if (tick < 58.0) {
                        return new Vec3(4.0 * travelEase((tick - 30.0) / 28.0),
                                0.45 * progress(tick, 30.0, 58.0), 0.0);
                    }
                    if (tick < 80.0) {
                        return new Vec3(4.0 * (1.0 - travelEase((tick - 58.0) / 22.0)),
                                0.45 * (1.0 - progress(tick, 58.0, 80.0)), 0.0);
                    }
                    return Vec3.f_82478_;
                }
                return Vec3.f_82478_;
            }
            int impact = ChampionsWave2Presentation.climax(family);
            // After the launch contact the victim drifts linearly and rises along exponential
            // curves, and age is clamped at the climax so the victim freezes there. At age 7: x =
            // 0.735 + 0.9 × 0.632 ≈ 1.30 and y = 0.85 × 0.541 ≈ 0.46.
            double age = Math.max(0.0, Math.min(tick, impact) - launch);
            double x = 0.105 * age + 0.90 * (1.0 - Math.exp(-age / 7.0));
            double y = 0.85 * (1.0 - Math.exp(-age / 9.0));
            return new Vec3(x, y, 0.0);
        }
        return Vec3.f_82478_;
    }

    /**
     * Quadratic ease-out clamped to 0..1: 0.5 maps to 0.75 and 1 maps to 1, so travel is fastest
     * at the start.
     */
    private static double travelEase(double progress) {
        double unit = Math.max(0.0, Math.min(1.0, progress));
        return unit * (2.0 - unit);
    }

    /**
     * For the rush families the impact point is the victim's climax position raised by 1.1, so any
     * change to victimPosition also moves the blast. Big Bang uses a fixed point.
     */
    public static Vec3 impact(ChampionsUltimateDefinition.Family family) {
        return switch (family) {
            case BIG_BANG -> new Vec3(0.0, 1.1, 0.0);
            case INFINITY_FLASHER, BURST_RUSH -> victimPosition(family,
                    ChampionsWave2Presentation.climax(family)).m_82520_(0.0, 1.1, 0.0);
            default -> Vec3.f_82478_;
        };
    }

    /**
     * Big Bang's blast drifts 1.25 along x over its first 8 ticks of age, while rush blasts stay
     * where they are.
     */
    public static Vec3 blastCenter(ChampionsUltimateDefinition.Family family, double age) {
        Vec3 center = impact(family);
        return family == ChampionsUltimateDefinition.Family.BIG_BANG
                ? center.m_82520_(1.25 * progress(age, 0.0, 8.0), 0.0, 0.0)
                : center;
    }

    /**
     * The radius starts at 12% of its maximum and eases to full size over 8 ticks for Infinity
     * Flasher or 11 ticks otherwise. Big Bang starts at 3.2 × 0.12 = 0.384.
     */
    public static double blastRadius(ChampionsUltimateDefinition.Family family, double age) {
        double maximum = family == ChampionsUltimateDefinition.Family.BIG_BANG ? BIG_BANG_BLAST_RADIUS : 3.8;
        return maximum * (0.12 + 0.88 * progress(age, 0.0,
                family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER ? 8.0 : 11.0));
    }

    public static Vec3 energyOrigin(ChampionsUltimateDefinition.Family family, double tick) {
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            return attackerPosition(family, tick).m_82520_(0.75, 1.35, 0.0);
        }
        // Over the 2 ticks before release, Burst Rush's origin moves from (0.12, 1.20, 0.36) to
        // (0.85, 1.35, 0) relative to the attacker. Infinity Flasher keeps x at 0.85 and only
        // rises.
        double fire = progress(tick, ChampionsWave2Presentation.release(family) - 2,
                ChampionsWave2Presentation.release(family));
        return attackerPosition(family, tick).m_82520_(
                family == ChampionsUltimateDefinition.Family.BURST_RUSH ? 0.12 + 0.73 * fire : 0.85,
                1.20 + 0.15 * fire,
                family == ChampionsUltimateDefinition.Family.BURST_RUSH ? 0.36 * (1.0 - fire) : 0.0);
    }

    /**
     * Rush beams extend with the travelEase curve over 9 ticks after release, so 4.5 ticks in
     * gives 0.75. Big Bang eases from release to climax through progress.
     */
    public static double beamProgress(ChampionsUltimateDefinition.Family family, double tick) {
        if (isRush(family)) {
            double unit = Math.max(0.0, Math.min(1.0,
                    (tick - ChampionsWave2Presentation.release(family)) / 9.0));
            return unit * (2.0 - unit);
        }
        return progress(tick, ChampionsWave2Presentation.release(family),
                ChampionsWave2Presentation.climax(family));
    }

    public static Vec3 beamTarget(ChampionsUltimateDefinition.Family family, double tick) {
        return isRush(family) ? victimPosition(family, tick).m_82520_(0.0, 1.1, 0.0) : impact(family);
    }

    /**
     * The boost grows over 24 ticks from boostStart, holds through climax + 8 and then fades to 0
     * at recovery. The product of the two factors is clamped to 0..1.
     */
    public static double beamBoost(ChampionsUltimateDefinition.Family family, double tick) {
        int start = boostStart(family);
        if (start == Integer.MAX_VALUE || !Double.isFinite(tick)) {
            return 0.0;
        }
        int climax = ChampionsWave2Presentation.climax(family);
        double grow = progress(tick, start, start + 24);
        double collapse = tick <= climax + 8
                ? 1.0
                : 1.0 - progress(tick, climax + 8, ChampionsWave2Presentation.recovery(family));
        return Math.max(0.0, Math.min(1.0, grow * collapse));
    }

    /**
     * Big Bang's projectile travels from release to tick 138 along unit² × (2 - unit), so it is
     * slow at first: halfway in time gives 0.375.
     */
    public static double projectileProgress(double tick) {
        int launch = ChampionsWave2Presentation.release(ChampionsUltimateDefinition.Family.BIG_BANG);
        double unit = Math.max(0.0, Math.min(1.0,
                (tick - launch) / (138.0 - launch)));
        return unit * unit * (2.0 - unit);
    }

    /**
     * Overlapping pulses are combined by maximum, not by sum. Contacts peak at 0.45 for Burst Rush
     * and 0.25 for Infinity Flasher, Big Bang has fixed beats, and every family gets a 1.0 climax
     * pulse lasting 14 ticks.
     */
    public static double impactPulse(ChampionsUltimateDefinition.Family family, double tick) {
        double physical = 0.0;
        if (hasPhysicalContacts(family)) {
            for (int i = 0; i < 4; i++) {
                physical = Math.max(physical, pulse(tick, contactTick(family, i), 6.0, 0.45));
            }
        }
        if (family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER) {
            for (int i = 0; i < 4; i++) {
                physical = Math.max(physical, pulse(tick, contactTick(family, i), 6.0, 0.25));
            }
        }
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) {
            physical = Math.max(physical, pulse(tick, 16.0, 6.0, 0.20));
            physical = Math.max(physical, pulse(tick, 60.0, 8.0, 0.28));
            physical = Math.max(physical, pulse(tick, 74.0, 6.0, 0.22));
            physical = Math.max(physical, pulse(tick, BIG_BANG_TELEPORT, 6.0, 0.45));
            physical = Math.max(physical, pulse(tick, 132.0, 6.0, 0.60));
            physical = Math.max(physical, pulse(tick, 143.0, 10.0, 0.70));
        }
        int climax = family == ChampionsUltimateDefinition.Family.BIG_BANG
                ? 138 : ChampionsWave2Presentation.climax(family);
        return Math.max(physical, pulse(tick, climax, 14.0, 1.0));
    }

    /**
     * Rises to amplitude within 0.55 ticks of start, then falls back to 0 at start + duration. For
     * example, pulse(t, 30, 6, 0.45) is 0.45 at 30.55 and 0 from 36 on.
     */
    private static double pulse(double tick, double start, double duration, double amplitude) {
        return amplitude * progress(tick, start, start + 0.55)
                * (1.0 - progress(tick, start + 0.55, start + duration));
    }

    public static double progress(double tick, double start, double end) {
        // A non-finite tick or an empty or reversed range gives a step: 0 before start and 1
        // otherwise. A NaN tick fails the comparison and so gives 1.
        if (!Double.isFinite(tick) || end <= start) return tick < start ? 0.0 : 1.0;
        return ChampionsCinematicTimeline.smootherstep((tick - start) / (end - start));
    }

    private static ChampionsUltimateTimeline.Cue cue(
            int tick, ChampionsUltimateTimeline.Kind kind) {
        return new ChampionsUltimateTimeline.Cue(tick, kind, 0);
    }

    private static ChampionsUltimateTimeline.Cue cue(
            int tick, ChampionsUltimateTimeline.Kind kind, int index) {
        return new ChampionsUltimateTimeline.Cue(tick, kind, index);
    }

    /**
     * Every sound cue id gets the dragonminez namespace prefix.
     */
    private static ChampionsUltimateTimeline.Cue sound(int tick, String id) {
        return new ChampionsUltimateTimeline.Cue(
                tick, ChampionsUltimateTimeline.Kind.SOUND, 0, "dragonminez:" + id);
    }

    /**
     * The flat array is read as (tick, value) pairs with smooth easing; an odd trailing element is
     * dropped by the integer division.
     */
    private static ChampionsUltimateTimeline.ScalarTrack scalar(double... data) {
        var keys = new ChampionsUltimateTimeline.Key[data.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new ChampionsUltimateTimeline.Key(data[i * 2], data[i * 2 + 1],
                    ChampionsUltimateTimeline.Easing.SMOOTH);
        }
        return new ChampionsUltimateTimeline.ScalarTrack(keys);
    }

    /**
     * The array is read in groups of four: tick, then x, y and z. Leftover elements that do not
     * make a full group are ignored.
     */
    private static ChampionsUltimateTimeline.VectorTrack vector(double... data) {
        var keys = new ChampionsUltimateTimeline.VectorKey[data.length / 4];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new ChampionsUltimateTimeline.VectorKey(data[i * 4],
                    new Vec3(data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]),
                    ChampionsUltimateTimeline.Easing.SMOOTH);
        }
        return new ChampionsUltimateTimeline.VectorTrack(keys);
    }

    public static final double BIG_BANG_BLAST_RADIUS = 3.2;
    public static final double BIG_BANG_BLAST_DRIFT = 1.25;

    private ChampionsWave2UltimateChoreography() { }
}
