/*
 * Defines five scripted ultimate attacks as data plus closed-form motion functions, and answers
 * every per-attack question through a switch on ChampionsUltimateDefinition.Family, handing the
 * instant-rush family to ChampionsInstantRush. Each definition builds a ChampionsUltimateTimeline
 * from three parts: camera keyframes and cut cues from the nested Shots builder, phase, contact
 * and namespaced sound cues, and eased scalar tracks such as fov, energy and light.intensity.
 * Fighter, orb and beam placement is not stored in the timeline but computed on demand from the
 * tick constants through progress, path and the per-family position functions. As a result, cue
 * ticks, contact indexes and motion formulas must be kept aligned by hand. Static fields
 * initialise in textual order, and later fields such as the slot table, PB_XC and the five
 * definitions read earlier constants and helpers while the class loads.
 */
package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class ChampionsWave3UltimateChoreography {
    /**
     * Identifiers passed as the first argument of each ChampionsUltimateDefinition built below.
     */
    public static final String SUPERNOVA_ID = "supernova_ultimate";
    public static final String METEOR_ID = "meteor_combo_ultimate";
    public static final String WOLF_ID = "wolf_fang_ultimate";
    public static final String HELLZONE_ID = "hellzone_grenade_ultimate";
    public static final String POINT_BLANK_ID = "point_blank_kamehameha_ultimate";

    /**
     * Supernova phase ticks. The timeline cues, the sphere radius track, the opacity ramps and the
     * centre path all read these, so moving one tick shifts several effects together.
     */
    public static final int SN_CHARGE = 40;
    public static final int SN_MANIFEST = 44;
    public static final int SN_DETACH = 150;
    public static final int SN_RELEASE = 156;
    public static final int SN_CONTACT = 196;
    public static final int SN_CLIMAX = 236;
    public static final int SN_VANISH = 268;
    public static final int SN_LANDED = 272;
    public static final int SN_RECOVERY = 277;
    public static final int SN_DURATION = 296;
    /**
     * Gap between the hand and the bottom of the sphere; the sphere centre sits radius plus this
     * value above the hand.
     */
    public static final double SN_FINGER = 0.35;
    /**
     * Hand offset from the caster's feet, used to anchor the sphere until SN_DETACH.
     */
    public static final Vec3 SN_HAND = new Vec3(0.0, 1.86, 0.37);
    /**
     * Tick and radius pairs. The sphere is absent until tick 43, grows to 3.6 by the detach tick,
     * dips slightly to 3.4 at the climax, swells to 7.6 at 256 and collapses to zero at 268, which
     * matches SN_VANISH.
     */
    private static final ChampionsUltimateTimeline.ScalarTrack SN_RADIUS = scalar(
        0.0, 0.0, 43.0, 0.0, 44.0, 0.15, 70.0, 0.6, 100.0, 1.6, 130.0, 3.0,
        150.0, 3.6, 236.0, 3.4, 244.0, 7.0, 256.0, 7.6, 268.0, 0.0
    );

    /**
     * Four strike ticks. Each position is both the cue index and the contactWeight index, and the
     * first entry is the tick from which the victim starts moving.
     */
    public static final int[] MT_CONTACTS = { 24, 34, 44, 76 };
    public static final int MT_TELEPORT = 52;
    public static final int MT_GROUND = 92;
    public static final int MT_CHARGE = 100;
    public static final int MT_RELEASE = 156;
    public static final int MT_BEAM_HIT = 162;
    public static final int MT_CLIMAX = 196;
    public static final int MT_LANDED = 240;
    public static final int MT_RECOVERY = 245;
    public static final int MT_DURATION = 262;
    /**
     * The fixed beam aim point and the crater sit at the same x of 0.72 where meteorVictim comes
     * to rest after the fall.
     */
    public static final Vec3 MT_BEAM_TARGET = new Vec3(0.72, 0.25, 0.0);
    public static final Vec3 MT_CRATER = new Vec3(0.72, 0.4, 0.0);

    /**
     * Ten claw ticks. Each one emits a contact cue, a sound and a pulse, and pushes the victim
     * 0.12 forward in wolfVictim. The palm strike that follows uses contact index 10, one past the
     * last claw.
     */
    public static final int[] WOLF_CLAWS = { 56, 61, 66, 71, 76, 80, 84, 88, 92, 96 };
    public static final int WOLF_CHARGE = 12;
    public static final int WOLF_MANIFEST = 20;
    public static final int WOLF_RUN = 40;
    public static final int WOLF_PALMS = 112;
    public static final int WOLF_LEAP = 126;
    public static final int WOLF_BITE = 150;
    public static final int WOLF_RECOVERY = 200;
    public static final int WOLF_DURATION = 224;

    /**
     * Number of orbs. This sizes the slot table, the firing loop and the per-orb pulses, and with
     * hellzoneShot spacing the last orb fires at 30 + 23 × 3.4 = 108.2.
     */
    public static final int HZ_ORBS = 24;
    public static final int HZ_CHARGE = 28;
    public static final int HZ_RELEASE = 166;
    public static final int HZ_CLIMAX = 174;
    public static final int HZ_LANDED = 226;
    public static final int HZ_RECOVERY = 233;
    public static final int HZ_DURATION = 250;
    /**
     * Must be declared before HZ_SLOTS, because the slot table is computed from it during class
     * initialisation.
     */
    public static final Vec3 HZ_CENTER = new Vec3(0.0, 1.2, 0.0);
    /**
     * One fixed hover position per orb, computed once at class load.
     */
    private static final Vec3[] HZ_SLOTS = hellzoneSlots();

    public static final int PB_DASH = 44;
    public static final int PB_KICK = 52;
    public static final int PB_JAB = 100;
    public static final int PB_LAUNCH = 106;
    public static final int PB_CHARGE = 118;
    public static final int PB_CHASE = 128;
    public static final int PB_FIRE = 164;
    public static final int PB_RECOIL = 166;
    public static final int PB_GROUND = 186;
    public static final int PB_STOP = 190;
    public static final int PB_CLIMAX = 196;
    public static final int PB_LANDED = 222;
    public static final int PB_RECOVERY = 226;
    public static final int PB_DURATION = 270;
    /**
     * Barrage hit times. They may be fractional. Pulses and recoil use the exact values, while
     * cues round up, so 71.5 produces a cue at tick 72.
     */
    public static final double[] PB_BARRAGE = { 64, 68, 71.5, 75, 78, 80.5, 83, 85.5, 88, 90, 92, 94 };
    /**
     * Each pair is a take-off tick and a landing tick. A landing must come before the next
     * take-off, because pointBlankStepAt and pointBlankStepGlow read the gap between them.
     */
    public static final int[][] PB_JUMPS = { { 128, 132 }, { 134, 138 }, { 140, 144 }, { 146, 150 }, { 152, 157 } };
    /**
     * Footholds between the jumps. The path runs from the start spot, through these four, to the
     * point above the victim, so this array must stay one shorter than PB_JUMPS.
     */
    public static final Vec3[] PB_STEPS = { new Vec3(2.5, 1.7, 1.5), new Vec3(3.9, 3.2, -1.5),
            new Vec3(5.1, 4.7, 1.3), new Vec3(5.9, 6.5, -1.0) };
    public static final Vec3 PB_CRATER = new Vec3(7.2, 0.0, 0.0);
    public static final Vec3 PB_LANDING = new Vec3(1.6, 0.0, 0.0);
    /**
     * Displacement added to the firing position by the beam's recoil between PB_RECOIL and
     * PB_RECOIL + 10.
     */
    public static final Vec3 PB_KICKBACK = new Vec3(-1.0, 1.9, 0.0);
    /**
     * Peak of the victim's launch. Its x is also where the victim falls, and where PB_CRATER is
     * placed.
     */
    public static final Vec3 PB_APEX = new Vec3(7.2, 6.0, 0.0);
    /**
     * Offset from the victim's chest at the firing tick to the spot where the caster hovers to
     * fire downward.
     */
    public static final Vec3 PB_OFFSET = new Vec3(-1.3, 1.55, 0.0);
    /**
     * Chest offset once the victim lies flat; pointBlankChest blends toward it from a standing 1.2
     * during the launch.
     */
    public static final Vec3 PB_CHEST_LYING = new Vec3(1.05, -0.05, 0.0);
    public static final double PB_HA_GAP = 0.8;
    /**
     * Standing x for the caster after the launch, computed at class load from the recoil at tick
     * 106. With every ramp finished that is 0.35 + 12 × 0.035 + 0.55 = 1.32, minus 0.44, giving
     * 0.88. PB_BARRAGE must therefore be initialised above this line.
     */
    private static final double PB_XC = pointBlankRecoil(106) - 0.44;

    /**
     * Built after every constant above, because the builders read SN_RADIUS, PB_XC and the
     * position functions while the class loads.
     */
    public static final ChampionsUltimateDefinition SUPERNOVA = supernova();
    public static final ChampionsUltimateDefinition METEOR = meteor();
    public static final ChampionsUltimateDefinition WOLF = wolf();
    public static final ChampionsUltimateDefinition HELLZONE = hellzone();
    public static final ChampionsUltimateDefinition POINT_BLANK = pointBlank();
    /**
     * Built by ChampionsInstantRush. impactPulse reads its camera.shake track through this field.
     */
    public static final ChampionsUltimateDefinition INSTANT_RUSH = ChampionsInstantRush.definition();
    /**
     * Lifetime of a blast effect, in the same ticks as age; blastOpacity returns zero from here
     * on.
     */
    public static final int BLAST_LIFE = 32;

    private ChampionsWave3UltimateChoreography() {}

    /**
     * Lists exactly the six families that definition maps to a non-null value.
     */
    public static boolean isWave3(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.SUPERNOVA
            || family == ChampionsUltimateDefinition.Family.METEOR_COMBO
            || family == ChampionsUltimateDefinition.Family.WOLF_FANG
            || family == ChampionsUltimateDefinition.Family.HELLZONE_GRENADE
            || family == ChampionsUltimateDefinition.Family.POINT_BLANK_KAMEHAMEHA
            || family == ChampionsUltimateDefinition.Family.INSTANT_RUSH;
    }

    /**
     * Returns null for any family outside the six, so lightPower checks for null. visuals and the
     * colour getters do not.
     */
    public static ChampionsUltimateDefinition definition(ChampionsUltimateDefinition.Family family) {
        return switch (family) {
            case SUPERNOVA -> SUPERNOVA;
            case METEOR_COMBO -> METEOR;
            case WOLF_FANG -> WOLF;
            case HELLZONE_GRENADE -> HELLZONE;
            case POINT_BLANK_KAMEHAMEHA -> POINT_BLANK;
            case INSTANT_RUSH -> INSTANT_RUSH;
            default -> null;
        };
    }

    /**
     * Camera shots come first, because shots.cuts() supplies the list that all later cues are
     * appended to.
     */
    private static ChampionsUltimateDefinition supernova() {
        // Each shot holds a start and end tick, then the eye start, eye end, focus start and focus
        // end as twelve coordinates, relative to the victim's starting spot.
        Shots shots = new Shots()
            .shot(0, 20, -5.6, 1.7, 1.3, -5.9, 1.7, 1.0, -7.0, 1.55, 0.0, -7.0, 1.6, 0.0)
            .shot(20, 44, -5.6, 0.8, 2.6, -6.4, 5.6, 2.8, -7.0, 1.4, 0.0, -9.0, 8.2, 0.0)
            .shot(44, 80, -7.0, 6.2, 2.6, -6.6, 6.0, 3.4, -9.0, 8.9, 0.0, -9.0, 10.2, 0.0)
            .shot(80, 110, -6.8, 8.7, 1.7, -7.0, 8.8, 1.5, -9.0, 9.2, 0.0, -9.0, 9.3, 0.0)
            .shot(110, 156, 4.5, 1.4, 8.5, 5.0, 1.6, 9.5, -4.5, 6.0, 0.0, -4.5, 6.4, 0.0)
            .shot(156, 176, -13.8, 6.4, 6.2, -13.2, 6.0, 6.8, -7.0, 8.6, 0.0, -3.5, 5.2, 0.0)
            .shot(176, 196, 1.8, 0.45, 1.7, 1.9, 0.45, 1.8, -3.0, 5.0, 0.0, -2.4, 4.2, 0.0)
            .shot(196, 218, 1.9, 1.3, 2.8, 1.7, 1.2, 2.4, -0.4, 1.7, 0.0, 0.2, 1.6, 0.0)
            .shot(218, 236, -2.0, 3.0, 14.0, -1.5, 3.0, 13.0, -1.0, 3.0, 0.0, -0.8, 3.0, 0.0)
            .shot(236, 250, -4.0, 6.0, 15.0, -4.0, 6.5, 17.0, -1.0, 3.5, 0.0, -1.0, 4.0, 0.0)
            .shot(250, 272, -6.4, 7.6, 4.6, -6.8, 1.9, 4.6, -9.0, 7.9, 0.0, -9.0, 1.2, 0.0)
            .shot(272, 296, -6.8, 1.9, 4.6, -7.4, 1.75, 3.9, -9.0, 1.2, 0.0, -9.0, 1.35, 0.0);
        // The cut list returned here is a new mutable ArrayList, so adding phase and sound cues to
        // it does not touch the Shots builder.
        List<ChampionsUltimateTimeline.Cue> cues = shots.cuts();
        cues.add(cue(SN_CHARGE, ChampionsUltimateTimeline.Kind.CHARGE));
        cues.add(cue(SN_MANIFEST, ChampionsUltimateTimeline.Kind.MANIFEST));
        cues.add(cue(SN_RELEASE, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(cue(SN_CONTACT, ChampionsUltimateTimeline.Kind.CONTACT));
        cues.add(cue(SN_CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(cue(SN_RECOVERY, ChampionsUltimateTimeline.Kind.RECOVERY));
        // Sound cues take a bare name; sound() adds the dragonminez namespace.
        cues.add(sound(20, "aura_start", 0.7, 1.0));
        cues.add(sound(156, "ki_supernova_fire", 0.9, 1.0));
        cues.add(sound(196, "champions_sun_pressure", 0.7, 1.0));
        cues.add(sound(226, "champions_explosion_build", 0.8, 1.0));
        cues.add(sound(SN_CLIMAX, "champions_ultimate_explosion", 1.0, 1.0));
        // The arguments are the ID, the timeline with scalar tracks and camera vector tracks, the
        // two animation clip names for the two sides, a numeric value and the Wave3Visuals colour
        // profile that the colour getters read back.
        return new ChampionsUltimateDefinition(
            SUPERNOVA_ID,
            new ChampionsUltimateTimeline(SN_DURATION, cues, Map.of(
                "fov", scalar(0, 0.95, 44, 0.9, 80, 0.82, 110, 1.05, 156, 1.0, 176, 1.12, 196, 0.9, 236, 1.1, 280, 1.0),
                "energy", scalar(0, 0.0, 40, 0.2, 150, 1.0, 196, 1.1, 236, 1.5, 256, 0.0),
                "light.intensity", scalar(0, 0.0, 44, 0.2, 150, 0.9, 196, 1.0, 236, 1.4, 256, 0.3, 270, 0.0),
                "sphere.radius", SN_RADIUS
            ), shots.tracks()),
            "ult.supernova",
            "ult.supernova_reaction",
            32.0,
            new ChampionsUltimateDefinition.Wave3Visuals(ChampionsUltimateDefinition.Family.SUPERNOVA, 0xFFE0B8, 0xFF4A1A, 0xA30E06, 3.6)
        );
    }

    /**
     * Mixes two-key shots with multi-key Hermite paths. The path groups are tick, eye xyz and
     * focus xyz, seven numbers per key.
     */
    private static ChampionsUltimateDefinition meteor() {
        Shots shots = new Shots()
            .shot(0, 10, -3.7, 1.7, 1.4, -3.9, 1.7, 1.2, -5.0, 1.6, 0.0, -5.0, 1.6, 0.0)
            .shot(10, 22, -3.0, 1.2, 5.0, -2.0, 1.2, 5.0, -4.0, 1.1, 0.0, -0.6, 1.1, 0.0)
            .shot(22, 44, -0.6, 1.5, 3.6, -0.4, 1.5, 3.4, -0.5, 1.1, 0.0, -0.4, 1.3, 0.0)
            .path(44.0, 1.9, 0.4, 2.4, 0.1, 1.6, 0.0, 52.0, 1.9, 1.0, 2.9, 0.1, 5.4, 0.0,
                66.0, 1.7, 2.4, 3.6, -0.2, 9.9, 0.0)
            .path(66.0, -0.2, 10.8, 4.6, -0.1, 10.3, 0.0, 79.0, -0.1, 10.6, 4.9, 0.2, 9.6, 0.0)
            .path(79.0, 4.6, 1.2, 6.8, 0.35, 8.4, 0.0, 94.0, 4.4, 1.1, 6.6, 0.72, 0.7, 0.0,
                100.0, 4.3, 1.1, 6.5, 0.72, 0.6, 0.0)
            .path(100.0, 1.6, 11.75, 2.0, -0.6, 12.0, 0.0, 112.0, 1.55, 13.5, 1.95, -0.6, 13.75, 0.0,
                128.0, 1.45, 14.2, 1.85, -0.6, 14.45, 0.0)
            .path(128.0, -3.5, 16.0, 0.6, -0.14, 12.35, 0.0, MT_RELEASE, -3.3, 15.8, 1.0, -0.16, 12.0, 0.2)
            .shot(MT_RELEASE, 176, -0.5, 6.5, 13.0, -0.5, 6.5, 13.5, 0.0, 6.3, 0.0, 0.0, 6.3, 0.0)
            .shot(176, MT_CLIMAX, 2.6, 1.7, 2.4, 2.4, 1.6, 2.2, 0.7, 0.4, 0.0, 0.7, 0.4, 0.0)
            .shot(MT_CLIMAX, 216, -5.0, 4.5, 12.0, -5.5, 5.0, 13.5, 0.5, 2.0, 0.0, 0.5, 2.2, 0.0)
            .path(216.0, 2.0, 2.4, 6.4, -0.45, 11.8, 0.0,
                MT_LANDED, 1.5, 1.6, 5.6, -2.5, 1.2, 0.0,
                262.0, 1.3, 1.55, 5.2, -2.5, 1.2, 0.0);
        // Contact cues are indexed 0 to 3 in tick order, matching the four branches of
        // contactWeight for this family.
        List<ChampionsUltimateTimeline.Cue> cues = shots.cuts();
        for (int i = 0; i < MT_CONTACTS.length; i++) {
            cues.add(cue(MT_CONTACTS[i], ChampionsUltimateTimeline.Kind.CONTACT, i));
        }
        cues.add(cue(MT_TELEPORT, ChampionsUltimateTimeline.Kind.TELEPORT));
        // Index 0 marks the victim hitting the ground and index 1 marks the beam hit at
        // MT_BEAM_HIT, so listeners tell the two IMPACT cues apart by index.
        cues.add(cue(MT_GROUND, ChampionsUltimateTimeline.Kind.IMPACT, 0));
        cues.add(cue(MT_CHARGE, ChampionsUltimateTimeline.Kind.CHARGE));
        cues.add(cue(MT_RELEASE, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(cue(MT_BEAM_HIT, ChampionsUltimateTimeline.Kind.IMPACT, 1));
        cues.add(cue(MT_CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(cue(MT_RECOVERY, ChampionsUltimateTimeline.Kind.RECOVERY));
        cues.add(sound(10, "champions_zanzoken_tight", 0.8, 1.0));
        cues.add(sound(MT_CONTACTS[0], "punch3", 0.9, 1.0));
        cues.add(sound(MT_CONTACTS[1], "punch5", 0.9, 1.0));
        cues.add(sound(MT_CONTACTS[2], "critic_punch1", 1.0, 1.0));
        cues.add(sound(MT_CONTACTS[3], "critic_punch2", 1.0, 1.0));
        // Two sounds share the last contact tick: the hit itself and the whoosh of the fall that
        // follows it.
        cues.add(sound(MT_CONTACTS[3], "champions_fall_whoosh", 0.7, 1.0));
        cues.add(sound(90, "champions_ground_impact", 1.0, 1.0));
        cues.add(sound(MT_RELEASE, "ki_kame_fire", 0.95, 1.0));
        cues.add(sound(MT_BEAM_HIT, "champions_explosion_pop", 0.55, 1.0));
        cues.add(sound(MT_CLIMAX, "champions_ultimate_explosion", 1.0, 1.0));
        return new ChampionsUltimateDefinition(
            METEOR_ID,
            new ChampionsUltimateTimeline(MT_DURATION, cues, Map.of(
                "fov", scalar(0, 0.95, 10, 1.05, 22, 0.92, 44, 1.1, 52, 1.0, 66, 0.88, 76, 1.1, 92, 1.0, 100, 0.95, MT_RELEASE, 1.1, MT_CLIMAX, 1.15, 216, 1.0, 250, 1.0),
                "energy", scalar(0, 0.0, 20, 0.3, 44, 0.6, 76, 0.8, MT_CHARGE, 0.5, MT_RELEASE, 1.1, MT_CLIMAX, 1.5, 216, 0.0),
                "light.intensity", scalar(0, 0.0, MT_CHARGE, 0.2, 150, 0.8, MT_RELEASE, 1.0, MT_CLIMAX, 1.4, 216, 0.2, 230, 0.0),
                "beam.radius", scalar(0, 0.35, MT_RELEASE, 0.35, MT_BEAM_HIT, 0.55, MT_CLIMAX, 0.75, 206, 0.75, 216, 0.0),
                "sphere.radius", scalar(0, 0.1, MT_CHARGE, 0.1, 150, 0.5, MT_RELEASE, 0.35)
            ), shots.tracks()),
            "ult.meteor_combo",
            "ult.meteor_combo_reaction",
            18.0,
            new ChampionsUltimateDefinition.Wave3Visuals(ChampionsUltimateDefinition.Family.METEOR_COMBO, 0xDFFFFF, 0x4FF7FF, 0x158CFF, 0.75)
        );
    }

    /**
     * Camera cuts fall on the charge, run, palm, leap and bite ticks, so each phase opens on a new
     * shot.
     */
    private static ChampionsUltimateDefinition wolf() {
        Shots shots = new Shots()
            .shot(0, WOLF_CHARGE, -3.2, 1.3, 1.6, -3.3, 1.2, 1.4, -4.5, 1.1, 0.0, -4.5, 1.0, 0.0)
            .shot(WOLF_CHARGE, 26, -2.3, 0.7, -2.7, -2.4, 0.7, -2.5, -4.5, 1.4, 0.0, -4.5, 1.5, 0.0)
            .shot(26, WOLF_RUN, -1.2, 2.2, 6.2, -1.4, 2.2, 5.8, -5.0, 1.6, 0.0, -5.0, 1.6, 0.0)
            .shot(WOLF_RUN, 54, -2.8, 1.2, 6.4, -1.8, 1.2, 6.2, -3.8, 1.0, 0.0, -1.2, 1.0, 0.0)
            .shot(54, 76, 0.2, 1.5, 3.3, 0.5, 1.5, 3.1, -0.4, 1.1, 0.0, 0.1, 1.1, 0.0)
            .shot(76, 100, 1.6, 3.0, -7.6, 2.0, 3.0, -7.4, 0.4, 1.2, 0.0, 0.8, 1.2, 0.0)
            .shot(100, WOLF_PALMS, 0.9, 0.9, 2.3, 0.8, 0.9, 2.1, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0)
            .shot(WOLF_PALMS, WOLF_LEAP, 1.6, 1.6, 7.0, 3.2, 1.6, 7.2, 2.6, 1.2, 0.0, 5.4, 1.2, 0.0)
            .shot(WOLF_LEAP, WOLF_BITE, -3.2, 2.4, 1.9, -3.0, 2.6, 1.8, 3.5, 2.4, 0.0, 6.5, 1.4, 0.0)
            .shot(WOLF_BITE, 176, 3.2, 3.0, 9.0, 3.0, 3.3, 10.0, 7.2, 1.2, 0.0, 6.8, 1.3, 0.0)
            .shot(176, WOLF_DURATION, -2.3, 1.7, 2.9, -1.8, 1.6, 2.4, 2.0, 1.25, 0.0, 1.4, 1.3, 0.0);
        List<ChampionsUltimateTimeline.Cue> cues = shots.cuts();
        cues.add(cue(WOLF_CHARGE, ChampionsUltimateTimeline.Kind.CHARGE));
        cues.add(cue(WOLF_MANIFEST, ChampionsUltimateTimeline.Kind.MANIFEST));
        cues.add(cue(WOLF_RUN, ChampionsUltimateTimeline.Kind.RELEASE));
        // Each claw adds a contact cue indexed 0 to 9 and a punch sound.
        for (int i = 0; i < WOLF_CLAWS.length; i++) {
            cues.add(cue(WOLF_CLAWS[i], ChampionsUltimateTimeline.Kind.CONTACT, i));
            // Sound names cycle punch1 to punch6 and then punch1 to punch4. Odd claws play at
            // pitch 1.06 so that repeated hits sound different.
            cues.add(sound(WOLF_CLAWS[i], "punch" + (1 + i % 6), 0.6, i % 2 == 1 ? 1.06 : 1.0));
        }
        // The palm strike takes index WOLF_CLAWS.length, which is 10. This is the only index
        // contactWeight gives 0.15 for this family.
        cues.add(cue(WOLF_PALMS, ChampionsUltimateTimeline.Kind.CONTACT, WOLF_CLAWS.length));
        cues.add(cue(WOLF_BITE, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(cue(WOLF_RECOVERY, ChampionsUltimateTimeline.Kind.RECOVERY));
        cues.add(sound(12, "aura_start", 0.6, 1.0));
        cues.add(sound(WOLF_MANIFEST, "champions_wolf_howl", 0.85, 1.0));
        // Three dash sounds four ticks apart, with rising pitch, line up with the three waypoints
        // of the run in wolfAttacker at 44, 48 and 52.
        cues.add(sound(40, "champions_zanzoken_tight", 0.55, 1.0));
        cues.add(sound(44, "champions_zanzoken_tight", 0.55, 1.05));
        cues.add(sound(48, "champions_zanzoken_tight", 0.55, 1.1));
        cues.add(sound(WOLF_PALMS, "critic_punch2", 1.0, 1.0));
        cues.add(sound(125, "champions_wolf_growl", 0.9, 1.0));
        cues.add(sound(147, "champions_wolf_bite", 1.0, 1.0));
        cues.add(sound(WOLF_BITE, "champions_ultimate_explosion", 0.9, 1.0));
        return new ChampionsUltimateDefinition(
            WOLF_ID,
            new ChampionsUltimateTimeline(WOLF_DURATION, cues, Map.of(
                "fov", scalar(0, 0.95, 12, 0.88, 26, 1.0, WOLF_RUN, 1.08, 54, 0.95, 100, 0.9, WOLF_PALMS, 1.1, WOLF_BITE, 1.12, 180, 1.0, 220, 1.0),
                "energy", scalar(0, 0.0, 12, 0.3, WOLF_MANIFEST, 0.7, 54, 0.9, WOLF_PALMS, 1.2, WOLF_BITE, 1.5, 180, 0.0),
                "light.intensity", scalar(0, 0.0, WOLF_MANIFEST, 0.4, WOLF_PALMS, 0.8, WOLF_BITE, 1.3, 180, 0.0),
                "wolf.reveal", scalar(0, 0.0, WOLF_MANIFEST, 0.0, 34, 1.0, WOLF_BITE, 1.0, 164, 0.0)
            ), shots.tracks()),
            "ult.wolf_fang",
            "ult.wolf_fang_reaction",
            18.0,
            new ChampionsUltimateDefinition.Wave3Visuals(ChampionsUltimateDefinition.Family.WOLF_FANG, 0xE8F7FF, 0x8FD8FF, 0x2E7BFF, 0.85)
        );
    }

    /**
     * The one orbit shot circles the hover field while the orbs are placed, and the other shots
     * are two-key moves.
     */
    private static ChampionsUltimateDefinition hellzone() {
        Shots shots = new Shots()
            .shot(0, 8, -7.6, 1.7, 1.4, -7.7, 1.7, 1.3, -9.0, 1.6, 0.0, -9.0, 1.6, 0.0)
            .shot(8, 26, -6.6, 1.4, 3.6, -6.8, 2.8, 3.6, -9.0, 1.4, 0.0, -9.0, 3.8, 0.0)
            .shot(26, 52, -11.2, 4.9, 1.9, -11.0, 4.8, 1.7, -2.0, 1.6, 0.0, 0.0, 1.3, 0.0)
            .shot(52, 76, 1.9, 1.5, 2.3, 2.1, 1.5, 2.1, -0.2, 1.3, 0.0, -0.2, 1.3, 0.0)
            .shot(76, 110, -4.0, 9.0, 10.0, -3.5, 9.5, 11.0, -2.5, 1.6, 0.0, -2.0, 1.4, 0.0)
            .orbit(110, 150, new Vec3(0.0, 1.4, 0.0), 5.6, 2.2, 120.0, 240.0, 4.0)
            .shot(150, 166, -7.0, 3.5, 2.6, -7.1, 3.6, 2.4, -8.6, 4.1, 0.0, -8.6, 4.15, 0.0)
            .shot(166, 174, 4.2, 3.6, 7.2, 4.0, 3.4, 6.8, 0.0, 1.3, 0.0, 0.0, 1.3, 0.0)
            .shot(174, 206, -3.0, 4.0, 11.0, -3.3, 4.6, 12.5, 0.0, 2.0, 0.0, 0.0, 2.2, 0.0)
            .shot(206, 226, -7.3, 3.8, 3.2, -7.2, 1.6, 3.0, -9.0, 3.9, 0.0, -9.0, 1.3, 0.0)
            .shot(226, 250, -7.2, 1.6, 3.0, -7.3, 1.6, 2.8, -9.0, 1.3, 0.0, -9.0, 1.35, 0.0);
        List<ChampionsUltimateTimeline.Cue> cues = shots.cuts();
        cues.add(cue(HZ_CHARGE, ChampionsUltimateTimeline.Kind.CHARGE));
        cues.add(cue(HZ_RELEASE, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(cue(HZ_CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(cue(HZ_RECOVERY, ChampionsUltimateTimeline.Kind.RECOVERY));
        cues.add(sound(8, "aura_start", 0.7, 1.0));
        // Pitches cycle every four orbs so the 24 launch sounds vary.
        double[] shotPitch = { 1.0, 1.08, 0.95, 1.04 };
        for (int i = 0; i < HZ_ORBS; i++) {
            // Sound ticks are rounded from the fractional launch times; orb 1 at 33.4 plays at
            // tick 33.
            cues.add(sound((int) Math.round(hellzoneShot(i)), "champions_kiblast_short", 0.42, shotPitch[i % 4]));
        }
        cues.add(sound(112, "ki_sparks", 0.35, 1.0));
        cues.add(sound(157, "champions_explosion_build", 0.7, 1.0));
        cues.add(sound(162, "champions_orbs_converge", 0.7, 1.0));
        cues.add(sound(HZ_CLIMAX, "champions_ultimate_explosion", 1.0, 1.0));
        cues.add(sound(181, "champions_explosion_pop", 0.45, 1.0));
        cues.add(sound(188, "champions_explosion_pop", 0.4, 0.92));
        return new ChampionsUltimateDefinition(
            HELLZONE_ID,
            new ChampionsUltimateTimeline(HZ_DURATION, cues, Map.of(
                "fov", scalar(0, 0.95, 8, 1.05, 26, 1.0, 52, 0.92, 76, 1.08, 110, 1.0, 150, 0.85, HZ_RELEASE, 1.1, HZ_CLIMAX, 1.15, 206, 1.0, 240, 1.0),
                "energy", scalar(0, 0.0, HZ_CHARGE, 0.3, 110, 0.7, 150, 0.9, HZ_RELEASE, 1.2, HZ_CLIMAX, 1.5, 206, 0.0),
                "light.intensity", scalar(0, 0.0, HZ_CHARGE, 0.3, 110, 0.5, HZ_RELEASE, 0.9, HZ_CLIMAX, 1.4, 206, 0.0),
                "orbs.converge", scalar(0, 0.0, HZ_RELEASE, 0.0, HZ_CLIMAX, 1.0)
            ), shots.tracks()),
            "ult.hellzone_grenade",
            "ult.hellzone_grenade_reaction",
            32.0,
            new ChampionsUltimateDefinition.Wave3Visuals(ChampionsUltimateDefinition.Family.HELLZONE_GRENADE, 0xFFFFE2, 0xFFE03A, 0xE08A00, 0.32)
        );
    }

    /**
     * Several camera coordinates come from computed positions: PB_XC, the hover point above the
     * victim and PB_APEX. So changes to the victim's path also move the camera.
     */
    private static ChampionsUltimateDefinition pointBlank() {
        // Hover point above the victim at the firing tick; the shot from 152 to 164 frames the
        // camera relative to its x and y.
        Vec3 e = pointBlankAbove();
        // Opens with a cut at 14; the path from 36 to 52 tracks the dash and ends as the kick
        // lands at PB_KICK.
        Shots shots = new Shots()
            .shot(0, 14, -10.2, 1.3, 3.4, -9.8, 1.4, 3.1, -6.5, 1.5, 0.0, -6.5, 1.6, 0.0)
            .shot(14, 36, -5.35, 1.25, 0.75, -5.45, 1.3, 0.55, -6.5, 1.6, 0.0, -6.5, 1.65, 0.0)
            .path(36.0, -3.4, 1.2, 7.6, -5.8, 1.0, 0.0, 44.0, -3.4, 1.2, 7.4, -5.2, 1.0, 0.0,
                52.0, -2.6, 1.2, 6.8, -1.6, 1.1, 0.0)
            .shot(52, 62, 1.4, 0.45, 2.4, 1.3, 0.5, 2.2, -0.3, 1.2, 0.0, -0.3, 1.2, 0.0)
            .shot(62, 100, 1.75, 2.0, 1.45, 1.95, 2.05, 1.3, -0.55, 1.45, 0.0, -0.25, 1.45, 0.0)
            .shot(100, 112, 0.4, 1.35, 3.3, 1.2, 2.2, 3.9, 0.5, 1.4, 0.0, 3.4, 3.4, 0.0)
            .shot(112, 128, PB_XC + 1.7, 0.85, 1.9, PB_XC + 1.5, 0.85, 1.7, PB_XC, 1.0, 0.0, PB_XC, 1.0, 0.0)
            .shot(128, 152, -0.2, 0.8, 3.2, 4.2, 4.8, 3.2, 1.9, 1.9, 0.0, 6.0, 6.2, 0.0)
            .shot(152, 164, e.f_82479_ + 1.8, e.f_82480_ - 1.0, -3.1, e.f_82479_ + 1.5, e.f_82480_ - 0.9, -2.6,
                e.f_82479_ + 1.0, e.f_82480_ - 0.75, 0.0, e.f_82479_ + 1.0, e.f_82480_ - 0.7, 0.0)
            .path(164.0, PB_APEX.f_82479_ + 0.7, 6.7, 2.6, PB_APEX.f_82479_ + 0.8, 6.7, 0.0,
                170.0, PB_APEX.f_82479_ + 0.4, 7.0, 3.2, PB_APEX.f_82479_ + 0.6, 6.8, 0.0,
                186.0, PB_APEX.f_82479_ - 3.2, 5.4, 10.0, PB_APEX.f_82479_ + 0.2, 3.8, 0.0)
            .shot(186, 226, 1.2, 4.0, 9.6, 0.6, 4.4, 10.4, PB_CRATER.f_82479_, 1.8, 0.0, PB_CRATER.f_82479_, 2.1, 0.0)
            .shot(226, 270, 0.3, 1.5, 3.3, 0.1, 1.45, 3.6, 3.6, 1.2, 0.0, 3.8, 1.2, 0.0);
        // Contact indexes run as follows: 0 is the kick, 1 to 12 are barrage hits, 13 is the jab
        // and 14 is the launch. contactWeight for this family relies on exactly this numbering.
        List<ChampionsUltimateTimeline.Cue> cues = shots.cuts();
        cues.add(cue(PB_DASH, ChampionsUltimateTimeline.Kind.BOOST, 0));
        cues.add(cue(PB_KICK, ChampionsUltimateTimeline.Kind.CONTACT, 0));
        cues.add(sound(0, "aura_start", 0.8, 1.0));
        cues.add(sound(42, "champions_dash_comet", 0.85, 1.0));
        cues.add(sound(PB_KICK, "critic_punch1", 1.0, 1.0));
        // Each barrage hit adds a contact cue and a punch sound.
        for (int i = 0; i < PB_BARRAGE.length; i++) {
            // Rounding up keeps a cue from landing before the fractional hit time that the pulses
            // and recoil use.
            int tick = (int) Math.ceil(PB_BARRAGE[i]);
            cues.add(cue(tick, ChampionsUltimateTimeline.Kind.CONTACT, i + 1));
            // Pitch rises evenly from 1.0 on the first hit to 1.14 on the twelfth; the sixth hit,
            // i = 5, plays at about 1.064.
            cues.add(sound(tick, "punch" + (1 + i % 6), 0.55, 1.0 + 0.14 * i / (PB_BARRAGE.length - 1)));
        }
        // Indexes 13 and 14 equal PB_BARRAGE.length + 1 and + 2; they must follow the barrage size
        // if it changes.
        cues.add(cue(PB_JAB, ChampionsUltimateTimeline.Kind.CONTACT, 13));
        cues.add(sound(PB_JAB, "critic_punch2", 1.0, 1.0));
        cues.add(cue(PB_LAUNCH, ChampionsUltimateTimeline.Kind.CONTACT, 14));
        cues.add(sound(PB_LAUNCH, "critic_punch1", 1.0, 1.0));
        cues.add(cue(PB_CHARGE, ChampionsUltimateTimeline.Kind.CHARGE));
        // BOOST indexes 1 to 5 mark the take-offs, and index 0 is already used by the dash.
        for (int k = 0; k < PB_JUMPS.length; k++) {
            cues.add(cue(PB_JUMPS[k][0], ChampionsUltimateTimeline.Kind.BOOST, k + 1));
            cues.add(sound(PB_JUMPS[k][0], "champions_zanzoken_tight", 0.35, 1.1));
        }
        cues.add(cue(PB_FIRE, ChampionsUltimateTimeline.Kind.RELEASE));
        cues.add(sound(PB_FIRE, "ki_kame_fire", 1.0, 1.0));
        cues.add(sound(165, "champions_explosion_pop", 0.35, 1.0));
        cues.add(cue(PB_GROUND, ChampionsUltimateTimeline.Kind.IMPACT, 0));
        cues.add(sound(184, "champions_ground_impact", 0.9, 1.0));
        cues.add(cue(PB_CLIMAX, ChampionsUltimateTimeline.Kind.CLIMAX));
        cues.add(sound(PB_CLIMAX, "champions_ultimate_explosion", 1.0, 1.0));
        cues.add(cue(PB_RECOVERY, ChampionsUltimateTimeline.Kind.RECOVERY));
        return new ChampionsUltimateDefinition(
            POINT_BLANK_ID,
            new ChampionsUltimateTimeline(PB_DURATION, cues, Map.of(
                "fov", scalar(0, 0.95, 14, 0.85, 36, 0.9, 44, 1.12, 52, 0.95, 62, 0.88, 100, 1.05, 106, 1.1, 118, 0.9, 138, 1.08, 156, 0.8, 164, 1.15, 186, 1.1, 196, 1.15, 226, 1.0, 270, 1.0),
                "energy", scalar(0, 0.3, 12, 0.8, 30, 0.4, 44, 0.9, 100, 0.8, 118, 0.6, 164, 1.3, 196, 1.6, 226, 0.3, 270, 0.0),
                "light.intensity", scalar(0, 0.2, 12, 0.6, 30, 0.2, 118, 0.3, 162, 1.0, 164, 1.4, 196, 1.5, 226, 0.2, 270, 0.0),
                "beam.radius", scalar(0, 0.4, 164, 0.4, 170, 0.75, 186, 0.9, 190, 0.6, 194, 0.0),
                "sphere.radius", scalar(0, 0.0, 164, 0.4, 172, 1.6, 180, 2.2, 186, 2.4, 190, 1.2, 194, 0.0),
                "charge.radius", scalar(0, 0.1, 118, 0.1, 136, 0.35, 162, 0.55, 164, 0.4)
            ), shots.tracks()),
            "ult.point_blank_kamehameha",
            "ult.point_blank_kamehameha_reaction",
            16.0,
            new ChampionsUltimateDefinition.Wave3Visuals(ChampionsUltimateDefinition.Family.POINT_BLANK_KAMEHAMEHA, 0xDFFFFF, 0x4FF7FF, 0x158CFF, 0.9)
        );
    }

    /**
     * Maps a family and a side to an animation clip name and a playback time.
     */
    public static ChampionsUltimateDirection.Pose pose(
            ChampionsUltimateDefinition.Family family,
            boolean attacker,
            double t
    ) {
        String base = switch (family) {
            case INSTANT_RUSH -> "ult.instant_rush";
            case SUPERNOVA -> "ult.supernova";
            case METEOR_COMBO -> "ult.meteor_combo";
            case WOLF_FANG -> "ult.wolf_fang";
            case HELLZONE_GRENADE -> "ult.hellzone_grenade";
            // Any family not listed, including POINT_BLANK_KAMEHAMEHA, falls through to the
            // point-blank clip.
            default -> "ult.point_blank_kamehameha";
        };
        String clip = base;
        // The other side uses the same base with a _reaction suffix, and negative times are
        // clamped to zero.
        return new ChampionsUltimateDirection.Pose(attacker ? clip : clip + "_reaction", Math.max(0.0, t));
    }

    /**
     * Returns whether the victim's scripted motion has begun at this age. It is false for
     * HELLZONE_GRENADE and for any unlisted family, so its victim is never driven.
     */
    public static boolean movesVictim(ChampionsUltimateDefinition.Family family, double age) {
        return switch (family) {
            case SUPERNOVA -> age >= SN_CONTACT;
            case METEOR_COMBO -> age >= MT_CONTACTS[0];
            case WOLF_FANG -> age >= WOLF_CLAWS[0];
            case POINT_BLANK_KAMEHAMEHA -> age >= PB_KICK;
            case INSTANT_RUSH -> age >= ChampionsInstantRush.strikeTick(0);
            default -> false;
        };
    }

    /**
     * Supernova has a victim path without physical contacts; its victim is pushed by the sphere
     * instead.
     */
    public static boolean hasVictimPath(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.SUPERNOVA || hasPhysicalContacts(family);
    }

    public static boolean hasPhysicalContacts(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.METEOR_COMBO
            || family == ChampionsUltimateDefinition.Family.WOLF_FANG
            || family == ChampionsUltimateDefinition.Family.POINT_BLANK_KAMEHAMEHA
            || family == ChampionsUltimateDefinition.Family.INSTANT_RUSH;
    }

    /**
     * Share of damage per contact index. Meteor sums to 0.55 over indexes 0 to 3. Wolf gives 10 ×
     * 0.04 plus 0.15 for the palm, also 0.55. Point-blank gives 0.06 + 12 × 0.02 + 0.07 + 0.08 =
     * 0.45. Any index outside the scheme yields 0.
     */
    public static double contactWeight(ChampionsUltimateDefinition.Family family, int index) {
        return switch (family) {
            case METEOR_COMBO -> switch (index) {
                case 0, 1 -> 0.10;
                case 2 -> 0.15;
                case 3 -> 0.20;
                default -> 0.0;
            };
            // Claw indexes 0 to 9 weigh 0.04 each, and the palm at index 10 weighs 0.15.
            case WOLF_FANG ->
                index >= 0 && index < WOLF_CLAWS.length
                ? 0.04
                : index == WOLF_CLAWS.length ? 0.15 : 0.0;
            // The index order is kick, then barrage, then jab, then launch, matching the cue
            // indexes set in pointBlank.
            case POINT_BLANK_KAMEHAMEHA ->
                index == 0
                ? 0.06
                : index >= 1 && index <= PB_BARRAGE.length
                ? 0.02
                : index == PB_BARRAGE.length + 1
                ? 0.07
                : index == PB_BARRAGE.length + 2 ? 0.08 : 0.0;
            case INSTANT_RUSH -> ChampionsInstantRush.contactWeight(index);
            default -> 0.0;
        };
    }

    /**
     * Only wolf fang ends with a STRIKE finisher; every other family ends with a KI finisher.
     */
    public static ChampionsUltimateDefinition.DamageKind finisherKind(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.WOLF_FANG
            ? ChampionsUltimateDefinition.DamageKind.STRIKE
            : ChampionsUltimateDefinition.DamageKind.KI;
    }

    /**
     * Non-finite ages are reset to zero so the position formulas never return NaN coordinates.
     * Unlisted families use the point-blank path.
     */
    public static Vec3 attackerPosition(ChampionsUltimateDefinition.Family family, double age) {
        if (!Double.isFinite(age)) {
            age = 0.0;
        }
        return switch (family) {
            case SUPERNOVA -> supernovaAttacker(age);
            case METEOR_COMBO -> meteorAttacker(age);
            case WOLF_FANG -> wolfAttacker(age);
            case HELLZONE_GRENADE -> hellzoneAttacker(age);
            case INSTANT_RUSH -> ChampionsInstantRush.attacker(age);
            default -> pointBlankAttacker(age);
        };
    }

    /**
     * Families without a victim path, which here means hellzone, keep the victim at the origin.
     */
    public static Vec3 victimPosition(ChampionsUltimateDefinition.Family family, double age) {
        if (!Double.isFinite(age)) {
            age = 0.0;
        }
        return switch (family) {
            case SUPERNOVA -> supernovaVictim(age);
            case METEOR_COMBO -> meteorVictim(age);
            case WOLF_FANG -> wolfVictim(age);
            case POINT_BLANK_KAMEHAMEHA -> pointBlankVictim(age);
            case INSTANT_RUSH -> ChampionsInstantRush.victim(age);
            default -> Vec3.f_82478_;
        };
    }

    /**
     * Facing is +x for every family except two. Instant rush delegates to its own logic, and wolf
     * fang turns the caster to face the victim while it circles.
     */
    public static Vec3 attackerDirection(ChampionsUltimateDefinition.Family family, double age) {
        if (family == ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
            return ChampionsInstantRush.attackerDirection(age);
        }
        // The y component is zeroed so the facing stays horizontal. If the two are closer than
        // 1e-4, the code falls back to +x to avoid normalising a zero vector.
        if (family == ChampionsUltimateDefinition.Family.WOLF_FANG && age < WOLF_PALMS) {
            Vec3 toVictim = wolfVictim(age).m_82546_(wolfAttacker(age)).m_82542_(1.0, 0.0, 1.0);
            return toVictim.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : toVictim.m_82541_();
        }
        return new Vec3(1.0, 0.0, 0.0);
    }

    /**
     * Mirror of the caster facing: the victim faces −x, or during the wolf run it turns toward the
     * circling caster, with the same zero-length fallback.
     */
    public static Vec3 victimDirection(ChampionsUltimateDefinition.Family family, double age) {
        if (family == ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
            return ChampionsInstantRush.victimDirection(age);
        }
        if (family == ChampionsUltimateDefinition.Family.WOLF_FANG && age < WOLF_PALMS) {
            Vec3 toAttacker = wolfAttacker(age).m_82546_(wolfVictim(age)).m_82542_(1.0, 0.0, 1.0);
            return toAttacker.m_82556_() < 1.0e-8 ? new Vec3(-1.0, 0.0, 0.0) : toAttacker.m_82541_();
        }
        return new Vec3(-1.0, 0.0, 0.0);
    }

    /**
     * Point where ki effects start, relative to the caster position at the same age.
     */
    public static Vec3 energyOrigin(ChampionsUltimateDefinition.Family family, double age) {
        Vec3 attacker = attackerPosition(family, age);
        return switch (family) {
            // The sphere is held at the raised hand until SN_DETACH, then the origin drops to a
            // lower offset near the body.
            case SUPERNOVA -> attacker.m_82549_(age < SN_DETACH ? SN_HAND : new Vec3(0.45, 1.35, 0.3));
            // Before the charge the origin sits at the fist. After it, the origin starts 2.15
            // above the caster and slides to a point ahead and below during 150 to 156, so the
            // beam fires downward at the grounded victim.
            case METEOR_COMBO ->
                age < MT_CHARGE
                ? attacker.m_82520_(0.5, 1.2, 0.0)
                : attacker.m_82549_(new Vec3(0.0, 2.15, 0.0)
                    .m_165921_(new Vec3(1.26, -0.38, 0.0), progress(age, 150.0, MT_RELEASE)));
            // Alternates the hand by the most recent orb index, using the same ±0.30 side offset
            // as hellzoneAuthoredHand.
            case HELLZONE_GRENADE ->
                attacker.m_82520_(0.55, 1.15, hellzoneRightHand(hellzoneIndexAt(age)) ? 0.30 : -0.30);
            // There are three stages: the fist until the charge, a cupped-hands point at the chest
            // while charging, and a point 1.3 ahead and 0.67 below once the beam fires down at the
            // victim.
            case POINT_BLANK_KAMEHAMEHA ->
                age < PB_CHARGE
                ? attacker.m_82520_(0.5, 1.2, 0.0)
                : age < PB_FIRE
                ? attacker.m_82520_(-0.10, 0.92, 0.32)
                : attacker.m_82520_(1.3, -0.67, 0.0);
            case INSTANT_RUSH -> ChampionsInstantRush.energyOrigin(age);
            default -> attacker.m_82520_(0.55, 1.10, 0.0);
        };
    }

    /**
     * Where the finishing explosion is centred. For supernova it is the sphere centre at the
     * climax, taken from the preset release point rather than a live hand position.
     */
    public static Vec3 impact(ChampionsUltimateDefinition.Family family) {
        return switch (family) {
            case SUPERNOVA -> supernovaCenter(SN_CLIMAX, supernovaAuthoredRelease());
            case METEOR_COMBO -> MT_CRATER;
            case WOLF_FANG -> wolfVictim(WOLF_BITE).m_82520_(0.0, 1.0, 0.0);
            case HELLZONE_GRENADE -> HZ_CENTER;
            case INSTANT_RUSH -> ChampionsInstantRush.explosionCenter(166.0);
            default -> PB_CRATER.m_82520_(0.0, 0.6, 0.0);
        };
    }

    /**
     * Supernova returns zero here. The others grow from 12% of their peak to the full radius over
     * a few ticks; for meteor that is 0.504 at the start rising to 4.2 after 10 ticks.
     */
    public static double blastRadius(ChampionsUltimateDefinition.Family family, double age) {
        return switch (family) {
            case SUPERNOVA -> 0.0;
            case METEOR_COMBO -> 4.2 * (0.12 + 0.88 * progress(age, 0.0, 10.0));
            case WOLF_FANG -> 3.2 * (0.12 + 0.88 * progress(age, 0.0, 8.0));
            case HELLZONE_GRENADE -> 4.2 * (0.12 + 0.88 * progress(age, 0.0, 9.0));
            case INSTANT_RUSH -> 5.2 * (0.12 + 0.88 * progress(age, 0.0, 7.0));
            default -> 4.6 * (0.12 + 0.88 * progress(age, 0.0, 12.0));
        };
    }

    /**
     * Fraction of the beam length drawn at this age, in the range 0 to 1.
     */
    public static double beamProgress(ChampionsUltimateDefinition.Family family, double age) {
        if (family == ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
            return ChampionsInstantRush.beamFront(age);
        }
        int fire = family == ChampionsUltimateDefinition.Family.METEOR_COMBO ? MT_RELEASE : PB_FIRE;
        // Meteor's beam extends over 6 ticks from MT_RELEASE, and any other family takes 3 ticks
        // from PB_FIRE.
        double u = Math.max(0.0, Math.min(1.0, (age - fire) / (family == ChampionsUltimateDefinition.Family.METEOR_COMBO ? 6.0 : 3.0)));
        // u × (2 − u) is an ease-out curve; for meteor at age 159, u = 0.5, so the beam is 0.75
        // drawn.
        return u * (2.0 - u);
    }

    /**
     * Meteor aims at a fixed ground point. Point-blank tracks the victim's chest, which moves and
     * tips over as the victim falls.
     */
    public static Vec3 beamTarget(ChampionsUltimateDefinition.Family family, double age) {
        if (family == ChampionsUltimateDefinition.Family.INSTANT_RUSH) {
            return ChampionsInstantRush.beamTarget(age);
        }
        return family == ChampionsUltimateDefinition.Family.METEOR_COMBO ? MT_BEAM_TARGET : pointBlankChest(age);
    }

    /**
     * Combines overlapping impact pulses by taking the maximum, not the sum. Two hits close
     * together therefore never exceed the stronger one, and the climax pulse caps the family at
     * 1.0.
     */
    public static double impactPulse(ChampionsUltimateDefinition.Family family, double age) {
        if (!Double.isFinite(age)) {
            return 0.0;
        }
        double value = 0.0;
        switch (family) {
            case SUPERNOVA -> {
                value = Math.max(value, pulse(age, SN_MANIFEST, 6.0, 0.2));
                value = Math.max(value, pulse(age, SN_RELEASE, 8.0, 0.35));
                value = Math.max(value, pulse(age, SN_CONTACT, 8.0, 0.55));
                value = Math.max(value, pulse(age, SN_CLIMAX, 14.0, 1.0));
            }
            case METEOR_COMBO -> {
                // The three arrays run in parallel and must stay the same length. They cover the
                // three early contacts, the teleport, the fourth contact, the ground impact, the
                // release, the beam hit and the climax.
                double[] starts = { 24.0, 34.0, 44.0, 52.0, 76.0, MT_GROUND, MT_RELEASE,
                    MT_BEAM_HIT, MT_CLIMAX };
                double[] lengths = { 6.0, 6.0, 7.0, 6.0, 8.0, 9.0, 6.0, 8.0, 14.0 };
                double[] powers = { 0.45, 0.45, 0.6, 0.4, 0.7, 0.8, 0.4, 0.6, 1.0 };
                for (int i = 0; i < starts.length; i++) {
                    value = Math.max(value, pulse(age, starts[i], lengths[i], powers[i]));
                }
            }
            case WOLF_FANG -> {
                for (int claw : WOLF_CLAWS) {
                    value = Math.max(value, pulse(age, claw, 4.0, 0.3));
                }
                value = Math.max(value, pulse(age, WOLF_MANIFEST, 6.0, 0.25));
                value = Math.max(value, pulse(age, WOLF_PALMS, 9.0, 0.7));
                value = Math.max(value, pulse(age, WOLF_BITE, 14.0, 1.0));
            }
            case HELLZONE_GRENADE -> {
                for (int i = 0; i < HZ_ORBS; i++) {
                    value = Math.max(value, pulse(age, hellzoneShot(i), 3.0, 0.10));
                }
                value = Math.max(value, pulse(age, HZ_RELEASE, 6.0, 0.45));
                value = Math.max(value, pulse(age, HZ_CLIMAX, 14.0, 1.0));
                value = Math.max(value, pulse(age, 181.0, 8.0, 0.5));
                value = Math.max(value, pulse(age, 188.0, 8.0, 0.45));
            }
            case POINT_BLANK_KAMEHAMEHA -> {
                value = Math.max(value, pulse(age, PB_DASH, 6.0, 0.35));
                value = Math.max(value, pulse(age, PB_KICK, 7.0, 0.55));
                for (double hit : PB_BARRAGE) {
                    value = Math.max(value, pulse(age, hit, 3.0, 0.25));
                }
                value = Math.max(value, pulse(age, PB_JAB, 6.0, 0.5));
                value = Math.max(value, pulse(age, PB_LAUNCH, 8.0, 0.7));
                for (int[] jump : PB_JUMPS) {
                    value = Math.max(value, pulse(age, jump[0], 4.0, 0.15));
                }
                value = Math.max(value, pulse(age, PB_FIRE, 8.0, 0.8));
                value = Math.max(value, pulse(age, PB_GROUND, 9.0, 0.6));
                value = Math.max(value, pulse(age, PB_CLIMAX, 14.0, 1.0));
            }
            // Instant rush reads shake from its own timeline track, with 0 as the fallback.
            case INSTANT_RUSH -> value = INSTANT_RUSH.timeline().sample("camera.shake", age, 0.0);
            default -> {
            }
        }
        return value;
    }

    /**
     * Light strength in the range 0 to 1 for rendering. It is zero for an unknown family or a
     * non-finite age.
     */
    public static double lightPower(ChampionsUltimateDefinition.Family family, double age) {
        ChampionsUltimateDefinition definition = definition(family);
        if (definition == null || !Double.isFinite(age)) {
            return 0.0;
        }
        // The authored intensity can exceed 1 near the climax, so it is clamped before the bump is
        // added.
        double envelope = Math.max(0.0, Math.min(1.0, definition.timeline().sample("light.intensity", age, 0.0)));
        double climax = definition.timeline().at(ChampionsUltimateTimeline.Kind.CLIMAX);
        // Adds a Gaussian bump of 0.18 centred on the CLIMAX cue with a width of 9 ticks, and caps
        // the total at 1. Nine ticks from the climax the bump has fallen to about 0.066.
        return Math.min(1.0, envelope + 0.18 * Math.exp(-Math.pow((age - climax) / 9.0, 2.0)));
    }

    /**
     * The three colour getters read the Wave3Visuals profile from the family's definition.
     */
    public static int coreColor(ChampionsUltimateDefinition.Family family) {
        return visuals(family).coreColor();
    }

    public static int borderColor(ChampionsUltimateDefinition.Family family) {
        return visuals(family).borderColor();
    }

    public static int outlineColor(ChampionsUltimateDefinition.Family family) {
        return visuals(family).outlineColor();
    }

    /**
     * Casts the definition's profile to Wave3Visuals; it relies on definition returning non-null
     * for the family.
     */
    private static ChampionsUltimateDefinition.Wave3Visuals visuals(ChampionsUltimateDefinition.Family family) {
        return (ChampionsUltimateDefinition.Wave3Visuals) definition(family).profile();
    }

    /**
     * Groups of tick, x, y, z. The caster stands at −7, rises to (−9, 7) by tick 40, hovers there
     * until 250 and returns to the ground by 272, which is SN_LANDED.
     */
    public static Vec3 supernovaAttacker(double t) {
        return path(t, 0.0, -7.0, 0.0, 0.0, 20.0, -7.0, 0.0, 0.0,
            40.0, -9.0, 7.0, 0.0, 250.0, -9.0, 7.0, 0.0, 272.0, -9.0, 0.0, 0.0);
    }

    /**
     * Pushed 1.2 forward while it holds the sphere from contact to climax, then a further 1.4
     * until tick 250.
     */
    public static Vec3 supernovaVictim(double t) {
        return new Vec3(1.2 * progress(t, SN_CONTACT, SN_CLIMAX)
            + 1.4 * progress(t, SN_CLIMAX, 250.0), 0.0, 0.0);
    }

    /**
     * Hands are 0.30 behind and 1.52 above the victim's feet. They sag up to 0.22 as the sphere
     * presses in, and age is capped at the climax so they stop sagging there.
     */
    public static Vec3 supernovaVictimHands(double t) {
        return supernovaVictim(t).m_82520_(-0.30, 1.52
            - 0.22 * progress(Math.min(t, SN_CLIMAX), SN_CONTACT, SN_CLIMAX), 0.0);
    }

    /**
     * Reads the SN_RADIUS track directly; it is zero before tick 43 and after 268.
     */
    public static double supernovaRadius(double t) {
        return SN_RADIUS.sample(t);
    }

    /**
     * Places the sphere centre radius + SN_FINGER above the hand, so its surface always sits 0.35
     * above the hand as it grows.
     */
    public static Vec3 supernovaOnFinger(double t, Vec3 rightHand) {
        return rightHand.m_82520_(0.0, supernovaRadius(t) + SN_FINGER, 0.0);
    }

    /**
     * The sphere position at the moment it detaches, taking the radius at SN_DETACH.
     */
    public static Vec3 supernovaRelease(Vec3 handAtDetach) {
        return supernovaOnFinger(SN_DETACH, handAtDetach);
    }

    /**
     * Uses the scripted hand position rather than a live one. The caster is at (−9, 7, 0) at tick
     * 150, the hand is at (−9, 8.86, 0.37), and with the track's 3.6 key the centre is at (−9,
     * 12.81, 0.37).
     */
    public static Vec3 supernovaAuthoredRelease() {
        return supernovaRelease(supernovaAttacker(SN_DETACH).m_82549_(SN_HAND));
    }

    /**
     * Takes the release point so that a live hand position can be used instead of the scripted
     * one.
     */
    public static Vec3 supernovaCenter(double t, Vec3 release) {
        // Until the release tick the sphere stays at the release point.
        if (t < SN_RELEASE) {
            return release;
        }
        // The contact point lies on the line from the victim's hands toward the release point, one
        // sphere radius out from the hands. The sphere surface therefore meets the hands rather
        // than passing through them.
        Vec3 hands = supernovaVictimHands(SN_CONTACT);
        Vec3 away = release.m_82546_(hands);
        // If the release point coincides with the hands, the direction falls back to straight up
        // rather than normalising a zero vector.
        Vec3 contact = hands.m_82549_((away.m_82556_() < 1.0e-8 ? new Vec3(0.0, 1.0, 0.0) : away.m_82541_())
            .m_82490_(supernovaRadius(SN_CONTACT)));
        // Between release and contact, the sphere moves in an eased line from the release point to
        // the contact point.
        if (t < SN_CONTACT) {
            return release.m_165921_(contact, progress(t, SN_RELEASE, SN_CONTACT));
        }
        // After contact, the sphere moves 1.2 forward and 0.25 down along with the victim, and the
        // age is capped at the climax so it then stays put.
        double push = progress(Math.min(t, SN_CLIMAX), SN_CONTACT, SN_CLIMAX);
        return contact.m_82520_(1.2 * push, -0.25 * push, 0.0);
    }

    /**
     * Caster position for meteor combo. Its three phases are the ground combo, a stretch in the
     * air after the teleport, and a descent back to the ground.
     */
    public static Vec3 meteorAttacker(double t) {
        // Walks from −5 to −1.15 by tick 20, then steps in 0.10 over the three ticks before each
        // of the first three contacts.
        if (t < 52.0) {
            Vec3 base = path(t, 0.0, -5.0, 0.0, 0.0, 10.0, -5.0, 0.0, 0.0, 20.0, -1.15, 0.0, 0.0);
            double step = 0.0;
            for (int c : new int[] { 24, 34, 44 }) {
                step += 0.10 * progress(t, c - 3, c);
            }
            // A half-sine hop, 0.70 high between ticks 41 and 51, carries the caster up after the
            // third hit. With the extra 0.30 step, x is −0.55 just before the jump at 52.
            double hop = t >= 41.0 && t < 51.0
                ? 0.70 * Math.sin(Math.PI * (t - 41.0) / 10.0)
                : 0.0;
            return base.m_82520_(step + 0.30 * progress(t, 41.0, 44.0), hop, 0.0);
        }
        // From tick 52, which is MT_TELEPORT, the caster jumps to (−0.45, 9.9) above the victim,
        // holds there until 96 and rises to 12.6 by 120 for the beam.
        if (t < 216.0) {
            return path(t, 52.0, -0.45, 9.9, 0.0, 96.0, -0.45, 9.9, 0.0, 120.0, -0.45, 12.6, 0.0);
        }
        // Descends from (−0.45, 12.6) to the ground at x = −2.60 by tick 240, which is MT_LANDED.
        return path(t, 216.0, -0.45, 12.6, 0.0, 240.0, -2.60, 0.0, 0.0);
    }

    /**
     * A piecewise path for the victim of meteor combo. It stays at the origin until the first hit,
     * slides 0.22, is lifted 0.5, is thrown up and then dropped into the crater.
     */
    public static Vec3 meteorVictim(double t) {
        if (t < 24.0) {
            return Vec3.f_82478_;
        }
        if (t < 34.0) {
            return new Vec3(0.22 * progress(t, 24.0, 28.0), 0.0, 0.0);
        }
        if (t < 44.0) {
            return new Vec3(0.22, 0.50 * progress(t, 34.0, 40.0), 0.0);
        }
        // An ease-out rise over 26 ticks from 0.50 to 9.20, where the next piece continues. At
        // tick 57, u = 0.5 gives 0.5 + 8.7 × 0.75 = 7.025.
        if (t < 70.0) {
            double u = (t - 44.0) / 26.0;
            return new Vec3(0.22, 0.50 + 8.70 * (1.0 - (1.0 - u) * (1.0 - u)), 0.0);
        }
        if (t < 76.0) {
            return new Vec3(0.22, 9.20 + 0.10 * progress(t, 70.0, 76.0), 0.0);
        }
        // Falls with y = 9.30 × (1 − u²) over 16 ticks, from 9.30 to ground at MT_GROUND, while x
        // drifts to 0.72 to line up with MT_CRATER.
        if (t < MT_GROUND) {
            double u = (t - 76.0) / 16.0;
            return new Vec3(0.22 + 0.50 * u, 9.30 * (1.0 - u * u), 0.0);
        }
        // Bounces 0.35 high for 8 ticks after hitting the ground, then lies still from MT_CHARGE.
        return new Vec3(0.72, t < MT_CHARGE
            ? 0.35 * Math.sin(Math.PI * (t - MT_GROUND) / 8.0)
            : 0.0, 0.0);
    }

    /**
     * Each claw adds up to 0.12 over three ticks; the palms then add 5.8 along an ease-out curve
     * over 30 ticks, and the bite adds 0.8. With every ramp finished the total is 1.2 + 5.8 + 0.8
     * = 7.8.
     */
    public static Vec3 wolfVictim(double t) {
        double x = 0.0;
        for (int c : WOLF_CLAWS) {
            x += 0.12 * progress(t, c, c + 3);
        }
        // u is clamped by hand here because this ease-out curve does not go through progress.
        if (t >= WOLF_PALMS) {
            double u = Math.max(0.0, Math.min(1.0, (t - WOLF_PALMS) / 30.0));
            x += 5.8 * (1.0 - (1.0 - u) * (1.0 - u));
        }
        if (t >= WOLF_BITE) {
            x += 0.8 * progress(t, WOLF_BITE, 160.0);
        }
        // A 0.9-high half-sine arc over the 30 ticks after the palms. It ends at tick 142, where
        // the sine returns to zero, so the cut-off leaves no jump.
        double y = t >= WOLF_PALMS && t < 142.0
            ? 0.9 * Math.sin(Math.PI * (t - WOLF_PALMS) / 30.0)
            : 0.0;
        return new Vec3(x, y, 0.0);
    }

    /**
     * Runs from −4.5 through three zig-zag waypoints to 1.05 behind the victim by tick 52.
     */
    public static Vec3 wolfAttacker(double t) {
        if (t < 54.0) {
            return path(t, 0.0, -4.5, 0.0, 0.0, 40.0, -4.5, 0.0, 0.0,
                44.0, -3.3, 0.0, 1.1, 48.0, -2.2, 0.0, -0.9, 52.0, -1.05, 0.0, 0.15);
        }
        // After tick 54 the caster stays 1.05 behind the victim. The victim's position is frozen
        // at tick 100, so the caster stops following before the palm launch, and its sideways z
        // offset of 0.15 eases out by tick 70.
        return new Vec3(-1.05 + wolfVictim(Math.min(t, 100.0)).f_82479_, 0.0, 0.15 * (1.0 - progress(t, 54.0, 70.0)));
    }

    /**
     * Stands at −9, rises to a hover 2.6 high by tick 22, holds there through the barrage, and
     * lands again between 206 and 226.
     */
    public static Vec3 hellzoneAttacker(double t) {
        return path(t, 0.0, -9.0, 0.0, 0.0, 8.0, -9.0, 0.0, 0.0, 22.0, -9.0, 2.6, 0.0,
            206.0, -9.0, 2.6, 0.0, 226.0, -9.0, 0.0, 0.0);
    }

    /**
     * Launch time of orb i, spaced 3.4 ticks apart from tick 30; orb 10 fires at 64.
     */
    public static double hellzoneShot(int i) {
        return 30.0 + i * 3.4;
    }

    /**
     * Even orbs come from the right hand and odd orbs from the left.
     */
    public static boolean hellzoneRightHand(int i) {
        return i % 2 == 0;
    }

    /**
     * Returns the precomputed hover spot and does no bounds check; i must be in the range 0 to
     * HZ_ORBS − 1.
     */
    public static Vec3 hellzoneSlot(int i) {
        return HZ_SLOTS[i];
    }

    /**
     * Returns the latest orb launched at or before t; orb 0 is returned before any launch. At t =
     * 40 this is orb 2, since 30 + 2 × 3.4 = 36.8 ≤ 40 < 40.2.
     */
    public static int hellzoneIndexAt(double t) {
        int index = 0;
        for (int i = 0; i < HZ_ORBS; i++) {
            if (t >= hellzoneShot(i)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Hand position at an orb's launch tick. It uses the same offsets as energyOrigin so the orb
     * starts exactly at the hand.
     */
    public static Vec3 hellzoneAuthoredHand(int i) {
        return hellzoneAttacker(hellzoneShot(i)).m_82520_(0.55, 1.15, hellzoneRightHand(i) ? 0.30 : -0.30);
    }

    /**
     * Spreads the orbs over a shell of radius 3 around HZ_CENTER, from near the top down to below
     * its middle.
     */
    private static Vec3[] hellzoneSlots() {
        Vec3[] slots = new Vec3[HZ_ORBS];
        for (int i = 0; i < HZ_ORBS; i++) {
            // y runs from about 0.967 for orb 0 down to about −0.567 for orb 23, so the shell's
            // lowest part is never used.
            double y = 1.0 - ((i + 0.5) / HZ_ORBS) * 1.6;
            double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            // Each orb is turned 2.39996 radians further around the vertical axis than the one
            // before.
            double th = i * 2.39996;
            Vec3 p = HZ_CENTER.m_82549_(new Vec3(r * Math.cos(th), y, r * Math.sin(th)).m_82490_(3.0));
            // Slots are raised to at least 0.35 above the ground. For orb 0, r ≈ 0.256 at angle 0,
            // which gives (0.768, 4.1, 0).
            slots[i] = new Vec3(p.f_82479_, Math.max(0.35, p.f_82480_), p.f_82481_);
        }
        return slots;
    }

    /**
     * Bobs 0.08 up and down, with the orb index as a phase offset so the orbs do not move in step.
     */
    private static Vec3 hellzoneHover(int i, double t) {
        return HZ_SLOTS[i].m_82520_(0.0, 0.08 * Math.sin(t * 0.30 + i), 0.0);
    }

    /**
     * Returns null before the orb's launch and from tick 174, which is HZ_CLIMAX, onward. Callers
     * must treat null as no orb.
     */
    public static Vec3 hellzoneOrb(int i, double t, Vec3 hand) {
        double t0 = hellzoneShot(i);
        Vec3 slot = HZ_SLOTS[i];
        if (t < t0 || t >= 174.0) {
            return null;
        }
        // Flight lasts 12 ticks along a cubic Bézier from the hand. It ends at the hover position
        // for the landing tick, so the switch to hovering has no jump.
        if (t < t0 + 12.0) {
            double side = slot.f_82481_ >= 0.0 ? 1.0 : -1.0;
            Vec3 toCenter = HZ_CENTER.m_82546_(hand);
            toCenter = toCenter.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : toCenter.m_82541_();
            // The first control point lies 3 units from the hand toward the centre, raised 0.8 and
            // pushed 2.2 toward the slot's side, so the paths fan out on both sides.
            Vec3 c1 = hand.m_82549_(toCenter.m_82490_(3.0)).m_82520_(0.0, 0.8, 2.2 * side);
            // The second control point lies beyond the slot, 110% of the slot's offset from the
            // centre further out, so orbs swing in from outside.
            Vec3 c2 = slot.m_82549_(slot.m_82546_(HZ_CENTER).m_82490_(1.10));
            double u = (t - t0) / 12.0;
            // The flight is eased out with 1 − (1 − u)², so orbs slow down as they arrive.
            return bezier(hand, c1, c2, hellzoneHover(i, t0 + 12.0), 1.0 - (1.0 - u) * (1.0 - u));
        }
        // Orbs hover until HZ_RELEASE, then all of them converge on the centre together.
        if (t < HZ_RELEASE) {
            return hellzoneHover(i, t);
        }
        // Orbs are pulled into HZ_CENTER along a quadratic ease-in over 8 ticks; at tick 170, u =
        // 0.5 and they have covered 25% of the way.
        double u = (t - HZ_RELEASE) / 8.0;
        return hellzoneHover(i, HZ_RELEASE).m_165921_(HZ_CENTER, u * u);
    }

    /**
     * Accumulated push from the point-blank hits: 0.35 from the kick, 0.035 for each barrage hit
     * and 0.55 from the jab, about 1.32 in total once every ramp has finished.
     */
    public static double pointBlankRecoil(double t) {
        double x = 0.35 * progress(t, PB_KICK, PB_KICK + 4.0);
        for (double hit : PB_BARRAGE) {
            x += 0.035 * progress(t, hit, hit + 2.0);
        }
        return x + 0.55 * progress(t, PB_JAB, PB_JAB + 4.0);
    }

    /**
     * A piecewise path for the victim of point-blank: knocked back by the hits, launched to
     * PB_APEX, held floating, dropped and left bouncing.
     */
    public static Vec3 pointBlankVictim(double t) {
        if (t < PB_LAUNCH) {
            return new Vec3(pointBlankRecoil(t), t >= PB_KICK && t < PB_KICK + 6.0
                ? 0.12 * Math.sin(Math.PI * (t - PB_KICK) / 6.0)
                : 0.0, 0.0);
        }
        // The launch starts from the recoil reached at PB_LAUNCH, so it continues from wherever
        // the hits left the victim.
        double x0 = pointBlankRecoil(PB_LAUNCH);
        // An ease-out curve over 26 ticks brings x to 7.2, and y follows a cubic ease-out curve up
        // to 6.0 by tick 132.
        if (t < 132.0) {
            double u = Math.max(0.0, Math.min(1.0, (t - PB_LAUNCH) / 26.0));
            double e = 1.0 - (1.0 - u) * (1.0 - u);
            return new Vec3(x0 + (PB_APEX.f_82479_ - x0) * e, PB_APEX.f_82480_ * (1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u)), 0.0);
        }
        // While floating, y traces one full sine period of 0.12 over the 32 ticks before the
        // firing.
        if (t < PB_FIRE) {
            return new Vec3(PB_APEX.f_82479_, PB_APEX.f_82480_
                + 0.12 * Math.sin(Math.PI * (t - 132.0) / 16.0), 0.0);
        }
        // Falls with y = 6 × (1 − u²) over 22 ticks and reaches the ground exactly at PB_GROUND,
        // 186.
        if (t < PB_GROUND) {
            double u = (t - PB_FIRE) / 22.0;
            return new Vec3(PB_APEX.f_82479_, PB_APEX.f_82480_ * (1.0 - u * u), 0.0);
        }
        // A half-sine bounce 0.25 high over six ticks after hitting the ground, then still from
        // tick 192.
        return new Vec3(PB_APEX.f_82479_, t < 192.0
            ? 0.25 * Math.sin(Math.PI * (t - PB_GROUND) / 6.0)
            : 0.0, 0.0);
    }

    /**
     * The chest is 1.2 above the feet while standing and moves to PB_CHEST_LYING during the
     * launch, so the beam hits a body lying flat.
     */
    public static Vec3 pointBlankChest(double t) {
        return pointBlankVictim(t).m_82549_(new Vec3(0.0, 1.2, 0.0)
            .m_165921_(PB_CHEST_LYING, progress(t, PB_LAUNCH, 132.0)));
    }

    /**
     * With every ramp finished, the chest at tick 164 is (8.25, 5.95, 0), so the caster's firing
     * hover point is (6.95, 7.5, 0).
     */
    public static Vec3 pointBlankAbove() {
        return pointBlankChest(PB_FIRE).m_82549_(PB_OFFSET);
    }

    /**
     * A piecewise path for the caster in point-blank. It dashes in, follows the recoil through the
     * barrage, rushes in for the jab, jumps up the footholds, fires, is thrown back by the recoil
     * and lands.
     */
    public static Vec3 pointBlankAttacker(double t) {
        Vec3 start = new Vec3(-6.5, 0.0, 0.0);
        if (t < PB_DASH) {
            return start;
        }
        // The dash covers ticks 44 to 52 and reaches x = −0.85. A 0.55 lift between 46 and 50
        // comes down over the six ticks after the kick, while the recoil at tick 58 is blended in
        // so the caster stays on the victim.
        if (t < PB_KICK + 6.0) {
            double x = start.f_82479_ + (-0.85 - start.f_82479_) * progress(t, PB_DASH, PB_KICK);
            double y = t < PB_KICK ? 0.55 * progress(t, 46.0, 50.0) : 0.55 * (1.0 - progress(t, PB_KICK, PB_KICK + 6.0));
            return new Vec3(x + pointBlankRecoil(PB_KICK + 6.0) * progress(t, PB_KICK, PB_KICK + 6.0), y, 0.0);
        }
        // Through the barrage the caster stays 0.85 behind the victim's recoil.
        if (t < PB_JAB - 3.0) {
            return new Vec3(pointBlankRecoil(t) - 0.85, 0.0, 0.0);
        }
        // Three ticks before the jab the caster closes 0.30 and holds that gap until four ticks
        // after it.
        double rush = pointBlankRecoil(PB_JAB - 3.0) - 0.85;
        double direct = rush + 0.30;
        if (t < PB_JAB + 4.0) {
            return new Vec3(rush + 0.30 * progress(t, PB_JAB - 3.0, PB_JAB), 0.0, 0.0);
        }
        // Moves to PB_XC, reaching it at the launch tick, with a half-sine hop 0.75 high between
        // 104 and 114.
        if (t < PB_CHASE - 12.0) {
            return new Vec3(direct + (PB_XC - direct) * progress(t, PB_JAB + 4.0, PB_LAUNCH),
                t < 114.0 ? 0.75 * Math.sin(Math.PI * (t - 104.0) / 10.0) : 0.0, 0.0);
        }
        if (t < PB_CHASE) {
            return new Vec3(PB_XC, 0.0, 0.0);
        }
        // The jump chain runs from the standing spot, through the four footholds, to the hover
        // point: six points and five jumps.
        Vec3 above = pointBlankAbove();
        Vec3[] points = { new Vec3(PB_XC, 0.0, 0.0), PB_STEPS[0], PB_STEPS[1], PB_STEPS[2], PB_STEPS[3], above };
        // For k = 0 the t < begin branch is never reached, because t is at least PB_CHASE, which
        // equals the first take-off tick. As a result, PB_JUMPS[k − 1] is only read for k ≥ 1.
        for (int k = 0; k < PB_JUMPS.length; k++) {
            int begin = PB_JUMPS[k][0];
            int end = PB_JUMPS[k][1];
            // Between landing and take-off there is a small 0.06 dip on the current foothold.
            if (t < begin) {
                int landed = PB_JUMPS[k - 1][1];
                return points[k].m_82520_(0.0, -0.06 * Math.sin(Math.PI * (t - landed) / (begin - landed)), 0.0);
            }
            // Each jump is an eased straight line with a 0.35-high arc added by a half sine.
            if (t < end) {
                double u = progress(t, begin, end);
                return points[k].m_165921_(points[k + 1], u).m_82520_(0.0, 0.35 * Math.sin(Math.PI * u), 0.0);
            }
        }
        // After the last landing at 157, the caster sinks 0.08 before firing at 164.
        if (t < PB_FIRE) {
            return above.m_82520_(0.0, -0.08 * progress(t, PB_JUMPS[PB_JUMPS.length - 1][1], PB_FIRE), 0.0);
        }
        // The recoil from the beam eases out with a cubic curve over 10 ticks toward PB_KICKBACK,
        // then drifts −0.15 and +0.25 until PB_STOP.
        Vec3 fired = above.m_82520_(0.0, -0.08, 0.0);
        Vec3 kicked = fired.m_82549_(PB_KICKBACK);
        if (t < PB_RECOIL) {
            return fired;
        }
        if (t < PB_RECOIL + 10.0) {
            double u = (t - PB_RECOIL) / 10.0;
            return fired.m_165921_(kicked, 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u));
        }
        if (t < PB_STOP) {
            return kicked.m_82520_(-0.15 * progress(t, PB_RECOIL + 10.0, PB_STOP),
                0.25 * progress(t, PB_RECOIL + 10.0, PB_STOP), 0.0);
        }
        Vec3 stop = kicked.m_82520_(-0.15, 0.25, 0.0);
        // Eases down to PB_LANDING by tick 222. The bump of 1.2 × sin(πu) × (1 − u) is zero at
        // both ends, so neither end jumps.
        if (t < PB_LANDED) {
            double u = progress(t, PB_STOP, PB_LANDED);
            return stop.m_165921_(PB_LANDING, u).m_82520_(0.0, 1.2 * Math.sin(Math.PI * u) * (1.0 - u), 0.0);
        }
        return PB_LANDING;
    }

    /**
     * Index of the foothold the caster is on, from half a tick before landing until four ticks
     * after take-off, otherwise −1. The windows overlap, so the earlier step wins: t = 137.7
     * returns 0, not 1.
     */
    public static int pointBlankStepAt(double t) {
        for (int k = 0; k < PB_STEPS.length; k++) {
            double landed = PB_JUMPS[k][1];
            double leave = PB_JUMPS[k + 1][0];
            // For k up to PB_STEPS.length − 1, PB_JUMPS[k + 1] is still inside the array, because
            // PB_JUMPS has one more entry than PB_STEPS.
            if (t >= landed - 0.5 && t < leave + 4.0) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Glow for foothold k. It fades in around landing, brightens from 0.70 to 1.0 around take-off
     * and fades out from one to four ticks after take-off.
     */
    public static double pointBlankStepGlow(int k, double t) {
        if (k < 0 || k >= PB_STEPS.length) {
            return 0.0;
        }
        double landed = PB_JUMPS[k][1];
        double leave = PB_JUMPS[k + 1][0];
        return progress(t, landed - 0.5, landed + 0.5)
            * (1.0 - progress(t, leave + 1.0, leave + 4.0))
            * (0.70 + 0.30 * progress(t, leave - 0.5, leave + 0.5));
    }

    /**
     * The sphere fades in over ticks 43 to 46 and out over 256 to 268, matching where SN_RADIUS
     * reaches zero.
     */
    public static double supernovaOpacity(double age) {
        return progress(age, SN_MANIFEST - 1.0, SN_MANIFEST + 2.0)
            * (1.0 - progress(age, 256, 268));
    }

    /**
     * The meteor charge fades in over the four ticks after MT_CHARGE.
     */
    public static double meteorChargeOpacity(double age) {
        return progress(age, MT_CHARGE, MT_CHARGE + 4.0);
    }

    /**
     * The meteor beam fades out over ticks 206 to 216, ending where its beam.radius track reaches
     * zero.
     */
    public static double meteorBeamOpacity(double age) {
        return 1.0 - progress(age, 206, 216);
    }

    public static double pointBlankChargeOpacity(double age) {
        return progress(age, PB_CHARGE, PB_CHARGE + 3.0);
    }

    /**
     * The fired beam holds full opacity until tick 190 and fades out by 194, where its beam.radius
     * and sphere.radius tracks reach zero.
     */
    public static double pointBlankFireOpacity(double age) {
        return 1.0 - progress(age, PB_FIRE + 26, PB_FIRE + 30);
    }

    /**
     * An orb starts at 60% of 0.32, which is 0.192, and grows to full size over the three ticks
     * after its launch.
     */
    public static double hellzoneOrbRadius(int i, double age) {
        double shot = hellzoneShot(i);
        return 0.32 * (0.6 + 0.4 * progress(age, shot, shot + 3.0));
    }

    /**
     * Below a reveal of 0.02 the wolf is hidden. Above it, the scale runs from about 0.700 to 0.85
     * at full reveal, so it appears at 82% of its full size rather than from zero.
     */
    public static double wolfScale(double reveal) {
        return reveal < 0.02 ? 0.0 : 0.85 * (0.82 + 0.18 * reveal);
    }

    /**
     * Blast opacity holds at 0.62 for ten ticks, fades to zero at BLAST_LIFE, and is zero for
     * negative ages.
     */
    public static double blastOpacity(double age) {
        return age < 0.0 || age >= BLAST_LIFE
            ? 0.0
            : 0.62 * (1.0 - progress(age, 10.0, BLAST_LIFE));
    }

    /**
     * One secondary explosion: centre, radius and opacity.
     */
    public record Burst(Vec3 center, double radius, double opacity) {
    }

    /**
     * The two follow-up bursts match the explosion-pop sounds and pulses at ticks 181 and 188, and
     * each is offset to a different side of HZ_CENTER.
     */
    public static List<Burst> hellzoneChain(double t) {
        int[] ticks = { 181, 188 };
        Vec3[] offsets = { new Vec3(1.4, 0.6, 1.2), new Vec3(-1.1, 0.9, -1.4) };
        List<Burst> bursts = new ArrayList<>();
        for (int i = 0; i < ticks.length; i++) {
            double age = t - ticks[i];
            // Each burst exists for 18 ticks. Its radius grows from 15% to 100% of 2.2 over 7
            // ticks while it fades from 0.50 between ticks 6 and 18.
            if (age < 0.0 || age >= 18.0) {
                continue;
            }
            bursts.add(new Burst(HZ_CENTER.m_82549_(offsets[i]),
                2.2 * (0.15 + 0.85 * progress(age, 0.0, 7.0)),
                0.50 * (1.0 - progress(age, 6.0, 18.0))));
        }
        return bursts;
    }

    /**
     * One ghost copy, drawn a given number of ticks behind, at a given alpha.
     */
    public record Afterimage(double delay, double alpha) {
    }

    /**
     * Each row holds a start tick, an end tick, then one or more delays in ticks. A row with four
     * numbers gives two ghosts and a row with five gives three.
     */
    private static final double[][] PB_TRAILS = {
        { 44, 59, 2, 4, 6 },
        { 63, 98, 1, 2, 3 },
        { 129, 158, 1.5, 3 },
        { 166, 179, 1.5, 3, 4.5 }
    };
    private static final double[][] WOLF_TRAILS = {
        { 40, 55, 2, 4 }
    };
    private static final double[][] METEOR_TRAILS = {
        { 10, 23, 2, 4 }
    };

    /**
     * Families other than these three get an empty list.
     */
    public static List<Afterimage> afterimages(ChampionsUltimateDefinition.Family family, double age) {
        double[][] windows = family == ChampionsUltimateDefinition.Family.POINT_BLANK_KAMEHAMEHA ? PB_TRAILS
            : family == ChampionsUltimateDefinition.Family.WOLF_FANG ? WOLF_TRAILS
            : family == ChampionsUltimateDefinition.Family.METEOR_COMBO ? METEOR_TRAILS : new double[0][];
        List<Afterimage> trails = new ArrayList<>();
        for (double[] window : windows) {
            trails.addAll(trails(window, age));
        }
        return trails;
    }

    /**
     * Gives every delay in the window an alpha of 0.42 scaled by a fade-in over 2 ticks and a
     * fade-out over 3. Later ghosts are fainter: for the window 44 to 59 with delays 2, 4 and 6,
     * the weights are 1, 0.75 and 0.5.
     */
    public static List<Afterimage> trails(double[] window, double age) {
        List<Afterimage> trails = new ArrayList<>();
        if (age < window[0] || age >= window[1]) {
            return trails;
        }
        double envelope = progress(age, window[0], window[0] + 2.0)
            * (1.0 - progress(age, window[1] - 3.0, window[1]));
        for (int i = 2; i < window.length; i++) {
            trails.add(new Afterimage(window[i],
                envelope * 0.42 * (1.0 - (i - 2.0) / (window.length - 1.0))));
        }
        return trails;
    }

    /**
     * Eased progress of age from from to to, shaped by ChampionsCinematicTimeline.smootherstep.
     * Almost every motion and fade in this class is built on it.
     */
    public static double progress(double age, double from, double to) {
        // A non-finite age or an empty span becomes a hard step: 0 before from and 1 otherwise.
        // Since a NaN comparison is false, NaN gives 1.
        if (!Double.isFinite(age) || to <= from) {
            return age < from ? 0.0 : 1.0;
        }
        return ChampionsCinematicTimeline.smootherstep((age - from) / (to - from));
    }

    /**
     * Rises to strength within 0.55 ticks of start, then eases back to zero at start + duration.
     */
    public static double pulse(double age, double start, double duration, double strength) {
        return strength * progress(age, start, start + 0.55)
            * (1.0 - progress(age, start + 0.55, start + duration));
    }

    /**
     * Groups of tick, x, y, z with ticks ascending. Before the first tick the first point is
     * returned, after the last tick the last point, and in between an eased blend of the two
     * neighbours. For meteorAttacker at t = 15 the blend runs from −5 at tick 10 to −1.15 at tick
     * 20.
     */
    public static Vec3 path(double t, double... d) {
        int n = d.length / 4;
        if (t <= d[0]) {
            return new Vec3(d[1], d[2], d[3]);
        }
        for (int i = 1; i < n; i++) {
            if (t < d[i * 4]) {
                double u = progress(t, d[(i - 1) * 4], d[i * 4]);
                return new Vec3(d[(i - 1) * 4 + 1], d[(i - 1) * 4 + 2], d[(i - 1) * 4 + 3])
                    .m_165921_(new Vec3(d[i * 4 + 1], d[i * 4 + 2], d[i * 4 + 3]), u);
            }
        }
        return new Vec3(d[(n - 1) * 4 + 1], d[(n - 1) * 4 + 2], d[(n - 1) * 4 + 3]);
    }

    /**
     * A cubic Bézier with t clamped to the range 0 to 1.
     */
    private static Vec3 bezier(Vec3 start, Vec3 c1, Vec3 c2, Vec3 end, double t) {
        double u = Math.max(0.0, Math.min(1.0, t));
        double v = 1.0 - u;
        return start.m_82490_(v * v * v)
            .m_82549_(c1.m_82490_(3.0 * v * v * u))
            .m_82549_(c2.m_82490_(3.0 * v * u * u))
            .m_82549_(end.m_82490_(u * u * u));
    }

    public static ChampionsUltimateTimeline.Cue cue(int tick, ChampionsUltimateTimeline.Kind kind) {
        return new ChampionsUltimateTimeline.Cue(tick, kind, 0);
    }

    public static ChampionsUltimateTimeline.Cue cue(int tick, ChampionsUltimateTimeline.Kind kind, int index) {
        return new ChampionsUltimateTimeline.Cue(tick, kind, index);
    }

    /**
     * Adds the dragonminez namespace to the sound name and narrows volume and pitch to floats.
     */
    private static ChampionsUltimateTimeline.Cue sound(int tick, String id, double volume, double pitch) {
        return new ChampionsUltimateTimeline.Cue(tick, ChampionsUltimateTimeline.Kind.SOUND,
            0, "dragonminez:" + id, (float) volume, (float) pitch);
    }

    /**
     * Reads values as tick and value pairs with SMOOTH easing; an odd trailing number is dropped
     * by integer division.
     */
    public static ChampionsUltimateTimeline.ScalarTrack scalar(double... data) {
        ChampionsUltimateTimeline.Key[] keys = new ChampionsUltimateTimeline.Key[data.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new ChampionsUltimateTimeline.Key(data[i * 2], data[i * 2 + 1],
                ChampionsUltimateTimeline.Easing.SMOOTH);
        }
        return new ChampionsUltimateTimeline.ScalarTrack(keys);
    }

    /**
     * Collects camera eye and focus keys, and cut ticks, across chained shots. Segments must be
     * added in time order, since keys are appended in sequence.
     */
    public static final class Shots {
        private final List<ChampionsUltimateTimeline.VectorKey> eye = new ArrayList<>();
        private final List<ChampionsUltimateTimeline.VectorKey> focus = new ArrayList<>();
        private final List<Integer> cuts = new ArrayList<>();

        /**
         * The twelve values are the eye at from, the eye at to, the focus at from and the focus at
         * to. Both ends use the same tangents, so the move eases gently: 20.3% of the way at a
         * quarter of the time and exactly half at the midpoint.
         */
        public Shots shot(int from, int to, double... v) {
            return keys(new double[] { from, to }, new Vec3[] {
                new Vec3(v[0], v[1], v[2]), new Vec3(v[3], v[4], v[5])
            }, new Vec3[] {
                new Vec3(v[6], v[7], v[8]), new Vec3(v[9], v[10], v[11])
            });
        }

        /**
         * Groups of seven values: tick, eye xyz and focus xyz. The result is a smooth Hermite
         * curve through every key.
         */
        public Shots path(double... g) {
            int n = g.length / 7;
            double[] ticks = new double[n];
            Vec3[] eyes = new Vec3[n];
            Vec3[] foci = new Vec3[n];
            for (int i = 0; i < n; i++) {
                ticks[i] = g[i * 7];
                eyes[i] = new Vec3(g[i * 7 + 1], g[i * 7 + 2], g[i * 7 + 3]);
                foci[i] = new Vec3(g[i * 7 + 4], g[i * 7 + 5], g[i * 7 + 6]);
            }
            return keys(ticks, eyes, foci);
        }

        /**
         * Every segment that does not start at zero records a cut, so joining two segments
         * produces a hard camera cut.
         */
        private Shots keys(double[] ticks, Vec3[] eyes, Vec3[] foci) {
            if (ticks[0] > 0.0) {
                cuts.add((int) ticks[0]);
            }
            // Sampling stops 0.01 short of the end, so the last key of this segment never shares a
            // tick with the first key of the next. For shot(0, 20) the keys are 0, 1, …, 19 and
            // 19.99.
            double end = ticks[ticks.length - 1] - 0.01;
            // Keys are written every whole tick as LINEAR, turning the Hermite curve into a
            // densely sampled track.
            for (double t = ticks[0];; t = Math.min(end, t + 1.0)) {
                eye.add(new ChampionsUltimateTimeline.VectorKey(t, hermite(ticks, eyes, t),
                    ChampionsUltimateTimeline.Easing.LINEAR));
                focus.add(new ChampionsUltimateTimeline.VectorKey(t, hermite(ticks, foci, t),
                    ChampionsUltimateTimeline.Easing.LINEAR));
                if (t >= end) {
                    break;
                }
            }
            return this;
        }

        /**
         * Finds the span containing time, clamping to the last span, and evaluates the cubic
         * Hermite basis with tangents scaled by the span length h.
         */
        static Vec3 hermite(double[] t, Vec3[] p, double time) {
            int i = 0;
            while (i < t.length - 2 && time >= t[i + 1]) {
                i++;
            }
            double h = t[i + 1] - t[i];
            double u = Math.max(0.0, Math.min(1.0, (time - t[i]) / h));
            double u2 = u * u;
            double u3 = u2 * u;
            return p[i].m_82490_(2.0 * u3 - 3.0 * u2 + 1.0)
                .m_82549_(tangent(t, p, i).m_82490_((u3 - 2.0 * u2 + u) * h))
                .m_82549_(p[i + 1].m_82490_(-2.0 * u3 + 3.0 * u2))
                .m_82549_(tangent(t, p, i + 1).m_82490_((u3 - u2) * h));
        }

        /**
         * End keys use half the one-sided slope and interior keys use the central difference
         * across both neighbours.
         */
        private static Vec3 tangent(double[] t, Vec3[] p, int k) {
            int n = t.length;
            if (k == 0) {
                return p[1].m_82546_(p[0]).m_82490_(0.5 / (t[1] - t[0]));
            }
            if (k == n - 1) {
                return p[n - 1].m_82546_(p[n - 2]).m_82490_(0.5 / (t[n - 1] - t[n - 2]));
            }
            return p[k + 1].m_82546_(p[k - 1]).m_82490_(1.0 / (t[k + 1] - t[k - 1]));
        }

        /**
         * The eye circles center at the given radius and height, from angle a0 to a1 in degrees,
         * while the focus stays on center.
         */
        public Shots orbit(int from, int to, Vec3 center, double radius, double height,
                double a0, double a1, double step) {
            if (from > 0) {
                cuts.add(from);
            }
            List<Double> ticks = new ArrayList<>();
            // Keys are placed step ticks apart, plus a final key 0.01 before to. The hellzone
            // orbit from 110 to 150 with step 4 gives 110, 114, …, 146 and 149.99.
            for (double t = from; t < to - 0.01; t += step) {
                ticks.add(t);
            }
            ticks.add(to - 0.01);
            for (double t : ticks) {
                // The angle moves linearly with time; at tick 130 in the hellzone orbit it is 120
                // + 120 × 20 / 40 = 180 degrees.
                double angle = Math.toRadians(a0 + (a1 - a0) * (t - from) / (to - from));
                eye.add(new ChampionsUltimateTimeline.VectorKey(t, center.m_82520_(
                    radius * Math.cos(angle), height, radius * Math.sin(angle)), ChampionsUltimateTimeline.Easing.LINEAR));
                focus.add(new ChampionsUltimateTimeline.VectorKey(t, center, ChampionsUltimateTimeline.Easing.LINEAR));
            }
            return this;
        }

        /**
         * Returns a new mutable list of CAMERA_CUT cues, which the definition builders go on to
         * extend with their own cues.
         */
        public List<ChampionsUltimateTimeline.Cue> cuts() {
            List<ChampionsUltimateTimeline.Cue> cues = new ArrayList<>();
            for (int cut : cuts) {
                cues.add(new ChampionsUltimateTimeline.Cue(cut, ChampionsUltimateTimeline.Kind.CAMERA_CUT, 0));
            }
            return cues;
        }

        /**
         * The two track names, camera.position and camera.focus, are the keys the timeline's
         * camera tracks are stored under.
         */
        public Map<String, ChampionsUltimateTimeline.VectorTrack> tracks() {
            Map<String, ChampionsUltimateTimeline.VectorTrack> map = new HashMap<>();
            map.put("camera.position", new ChampionsUltimateTimeline.VectorTrack(eye.toArray(ChampionsUltimateTimeline.VectorKey[]::new)));
            map.put("camera.focus", new ChampionsUltimateTimeline.VectorTrack(focus.toArray(ChampionsUltimateTimeline.VectorKey[]::new)));
            return map;
        }
    }
}
