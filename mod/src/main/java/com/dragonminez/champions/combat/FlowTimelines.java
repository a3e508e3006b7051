/*
 * Holds the fixed tuning for a five-hit rhythm combo and its finisher: tick timings, rhythm
 * windows, damage ratios, strike stations and finisher poses, animation and effect keys, camera
 * shots, flash and shake rows, and sound cues. The static methods derive per-beat contact ticks,
 * rhythm targets and reaches, and the finisher damage ratio from perfect counts. STATIONS,
 * ATTACKER, VICTIM, SHOTS and SND_HIT each hold five entries. FINISHERS, ATTACKER_FINAL,
 * ATTACKER_FINAL_LEVEL, VICTIM_FINAL, FX_FINAL, FINAL_SHOTS and STAMP_FINAL each hold three.
 * Parallel arrays list their entries in the same order, so an edit to one needs matching edits to
 * the others.
 */
package com.dragonminez.champions.combat;

public final class FlowTimelines {
    private FlowTimelines() {}

    /**
     * Ticks between light-hit contacts; with CONTACT at 2, the five light contacts fall on ticks
     * 2, 7, 12, 17 and 22.
     */
    public static final int BEAT = 5;
    public static final int CONTACT = 2;
    public static final int LIGHT_HITS = 5;
    /**
     * 5 * 5 = 25, the tick where the light-hit span ends.
     */
    public static final int FINAL = LIGHT_HITS * BEAT;
    public static final int FINAL_CONTACT = 6;
    /**
     * 25 + 6 = 31; contactTick returns this for every beat after the fifth.
     */
    public static final int LAUNCH_TICK = BEAT * LIGHT_HITS + FINAL_CONTACT;
    public static final int FINAL_CLIP_TICKS = 14;
    public static final int REACTION_TICKS = 5;
    public static final int STARTLE_TICKS = 2;
    public static final int LIFT_TICKS = 4;
    public static final int ECHO_TICKS = 4;
    public static final int LAUNCHED_TICKS = 6;
    public static final double LIFT = 0.9;
    public static final float WINDOW = 1.5F;
    public static final float BEFORE = 3F;
    /**
     * BEAT + 3 = 8.
     */
    public static final int ACCEPT_UNTIL = BEAT + 3;
    public static final int FINAL_TARGET = 2;
    public static final double LIGHT_DAMAGE = 0.05D;
    public static final double PERFECT_LIGHT = 1.30D;
    public static final double FINAL_DAMAGE = 0.20D;
    public static final double FINAL_PER_PERFECT = 0.05D;

    /**
     * Beats 1 to 5 map to (beat - 1) * 5 + 2, so beat 3 gives 12; any higher beat gives
     * LAUNCH_TICK 31; beat 0 gives -3.
     */
    public static int contactTick(int beat) {
        return beat <= LIGHT_HITS ? (beat - 1) * BEAT + CONTACT : LAUNCH_TICK;
    }

    /**
     * Matches contactTick for beats 1 to 5 as a float, but past the fifth beat it returns the
     * fixed 27, four ticks before LAUNCH_TICK.
     */
    public static float rhythmTarget(int beat) {
        return beat <= LIGHT_HITS ? (beat - 1) * BEAT + CONTACT : 27F;
    }

    /**
     * Light beats get a reach of BEFORE (3); the finisher gets 2.
     */
    public static float rhythmReach(int beat) {
        return beat <= LIGHT_HITS ? BEFORE : 2F;
    }

    // Finisher damage grows per perfect beat, plus the extra damage earned by perfect light hits.
    public static double finalRatio(int perfectLights, int perfects) {
        // Example with 5 perfects, 4 of them light: 0.20 * (1 + 0.05 * 5) = 0.25, plus 4 * 0.05 *
        // 0.30 = 0.06, giving 0.31; with no perfects it stays at the base 0.20.
        return FINAL_DAMAGE * (1.0D + FINAL_PER_PERFECT * perfects)
                + perfectLights * LIGHT_DAMAGE * (PERFECT_LIGHT - 1.0D);
    }

    /**
     * target holds one of the keys that targetHeight resolves; in STATIONS only the first entry
     * has teleport false.
     */
    public record Station(String name, double angle, double alt, double radius, String target, boolean teleport) {
    }

    /**
     * Same order as ATTACKER and VICTIM: direto, coice, gancho, uppercut, chute.
     */
    public static final Station[] STATIONS = {
            new Station("direto", 0, 0.0, 1.30, "rosto", false),
            new Station("coice", 180, 0.35, 1.20, "costas", true),
            new Station("gancho", -90, -0.10, 1.15, "flanco_esq", true),
            new Station("uppercut", 20, -0.95, 1.00, "queixo", true),
            new Station("chute", 100, -0.05, 1.20, "flanco_dir", true)
    };

    /**
     * Indices 0 to 2 line up with the FINISHERS order chute, meteoro, ascendente.
     */
    public static final int KICK = 0;
    public static final int METEOR = 1;
    public static final int SKYWARD = 2;

    public record Finisher(String name, double angle, double alt, double radius, String target, double launchH, double launchV) {
    }

    /**
     * Only the meteoro entry has a negative launchV (-1.40); the other two are positive.
     */
    public static final Finisher[] FINISHERS = {
            new Finisher("chute", -60, 0.15, 1.30, "cabeca", 1.15, 0.25),
            new Finisher("meteoro", 165, 1.90, 0.60, "nuca", 0.30, -1.40),
            new Finisher("ascendente", 10, -1.25, 0.85, "queixo", 0.25, 1.30)
    };

    public static final double BODY_RADIUS = 0.26;
    public static final int FALL_IMMUNE_TICKS = 40;

    /**
     * Any key that is not listed falls back to 1.20; a null key throws NullPointerException, as a
     * Java switch on a null String does.
     */
    public static double targetHeight(String target) {
        return switch (target) {
            case "cabeca" -> 1.60;
            case "nuca" -> 1.45;
            case "queixo" -> 1.42;
            case "rosto" -> 1.55;
            case "costas" -> 1.30;
            case "flanco_esq" -> 0.98;
            case "flanco_dir" -> 1.00;
            default -> 1.20;
        };
    }

    public static final String[] ATTACKER = {
            "combat.flow_atk_direto", "combat.flow_atk_coice", "combat.flow_atk_gancho",
            "combat.flow_atk_uppercut", "combat.flow_atk_chute"
    };
    public static final String UPPERCUT_LEVEL = "combat.flow_atk_uppercut_nivel";
    public static final String[] ATTACKER_FINAL = {
            "combat.flow_atk_final_chute", "combat.flow_atk_final_meteoro", "combat.flow_atk_final_ascendente"
    };
    /**
     * The first entry is the same key as in ATTACKER_FINAL; the other two use the _nivel variants.
     */
    public static final String[] ATTACKER_FINAL_LEVEL = {
            "combat.flow_atk_final_chute", "combat.flow_atk_final_meteoro_nivel", "combat.flow_atk_final_ascendente_nivel"
    };
    public static final String STARTLE = "combat.flow_vit_susto";
    public static final String DAZED = "combat.flow_vit_atordoada";
    public static final String[] VICTIM = {
            "combat.flow_vit_rosto", "combat.flow_vit_costas", "combat.flow_vit_flanco_esq",
            "combat.flow_vit_queixo", "combat.flow_vit_flanco_dir"
    };
    public static final String[] VICTIM_FINAL = {
            "combat.flow_vit_final_chute", "combat.flow_vit_final_meteoro", "combat.flow_vit_final_ascendente"
    };
    public static final String TUMBLE = "combat.thrown_tumble";
    public static final String IMPACT_GROUND = "combat.thrown_impact_ground";
    public static final String IMPACT_WALL = "combat.thrown_impact_wall";
    /**
     * BEAT - 1 = 4 ticks.
     */
    public static final int STOP_TRANSITION = BEAT - 1;
    public static final int DAZED_TRANSITION = 2;
    public static final int TUMBLE_TRANSITION = 2;
    public static final int TUMBLE_MAX_TICKS = 40;
    public static final int GROUND_TICKS = 16;

    public static final String FX_HIT = "flow_fx.golpe";
    public static final String FX_PERFECT = "flow_fx.perfeito";
    public static final String FX_VANISH = "flow_fx.some";
    public static final String FX_CRATER = "flow_fx.cratera";
    public static final String[] FX_FINAL = {"flow_fx.final_chute", "flow_fx.final_meteoro", "flow_fx.final_ascendente"};
    public static final int FX_HIT_TICKS = 9;
    public static final int FX_PERFECT_TICKS = 6;
    /**
     * Tied to LIGHT_HITS, so it is 5 ticks.
     */
    public static final int FX_VANISH_TICKS = LIGHT_HITS;
    public static final int FX_FINAL_TICKS = 20;
    public static final int FX_CRATER_TICKS = 16;

    public record Shot(double ex, double ey, double es, double ex2, double ey2, double es2,
                       double fx, double fy, double fs, float fov) {
    }

    /**
     * One Shot per light hit, in STATIONS order.
     */
    public static final Shot[] SHOTS = {
            new Shot(-2.20, 0.75, -1.20, -1.95, 0.70, -1.05, 0.15, -0.05, 0.10, 0.92F),
            new Shot(-0.35, 0.20, -2.60, -0.30, 0.18, -2.35, -0.45, 0.00, 0.00, 0.95F),
            new Shot(1.35, -0.35, 1.75, 1.20, -0.30, 1.55, -0.30, 0.12, 0.00, 0.92F),
            new Shot(-0.25, -0.55, -2.40, -0.20, -0.50, -2.15, -0.10, -0.15, 0.00, 0.95F),
            new Shot(-0.60, 0.40, 2.90, -0.50, 0.36, 2.60, -0.50, 0.00, 0.00, 1.00F)
    };

    /**
     * Two Shots per finisher, in FINISHERS order.
     */
    public static final Shot[][] FINAL_SHOTS = {
            {
                    new Shot(-0.40, 0.50, -2.20, -0.55, 0.45, -1.90, -0.90, 0.00, 0.00, 0.95F),
                    new Shot(-0.50, 0.35, -2.30, -0.60, 0.40, -2.60, 0.20, 0.00, 0.00, 0.90F)
            },
            {
                    new Shot(0.30, -0.90, 2.20, 0.25, -0.80, 2.00, -0.50, 0.80, 0.00, 0.95F),
                    new Shot(-0.60, 2.60, 1.60, -0.50, 2.70, 1.80, 0.00, -0.40, 0.00, 0.92F)
            },
            {
                    new Shot(0.10, 1.60, 1.80, 0.15, 1.50, 1.60, 0.00, -0.90, 0.00, 0.95F),
                    new Shot(0.40, -1.80, 1.60, 0.50, -2.00, 1.80, 0.00, 0.30, 0.00, 0.90F)
            }
    };

    public static final float FOLLOW = 5F;
    public static final float RETURN = 6F;
    public static final float HIT_FOV = 0.03F;
    public static final float[] PULL = {0.50F, 0.12F, 0.40F};
    public static final double NEAR = 1.8;
    public static final double NEAR_ECHO = 2.2;

    /**
     * Each of these arrays holds a single row of three floats.
     */
    public static final float[][] FLASH_HIT = {{0.0F, 1.0F, 0.07F}};
    public static final float[][] SHAKE_HIT = {{0.0F, 2.5F, 0.7F}};
    public static final float[][] FLASH_PERFECT = {{0.0F, 1.5F, 0.12F}};
    public static final float[][] SHAKE_PERFECT = {{0.0F, 2.0F, 0.5F}};
    public static final float[][] FRAME_FINAL = {{0.0F, 1.4F, 1.0F}};
    /**
     * Its first value, 1.4, equals the second value of FRAME_FINAL's row.
     */
    public static final float[][] FLASH_FINAL = {{1.4F, 3.0F, 0.45F}};
    public static final float[][] SHAKE_FINAL = {{0.0F, 5.0F, 1.6F}};

    public static final String[] STAMP_FINAL = {"knockout", "meteor", "skyward"};
    public static final String STAMP_PERFECT = "perfect_flow";

    public record Cue(float t, String sound, float volume, float pitch) {
    }

    public static final Cue[] SND_START = {new Cue(0.0F, "champions_zanzoken_tight", 0.70F, 1.00F)};
    public static final Cue[] SND_HIT = {
            new Cue(0.0F, "punch5", 0.80F, 1.00F),
            new Cue(0.0F, "punch2", 0.85F, 1.05F),
            new Cue(0.0F, "punch6", 0.80F, 1.08F),
            new Cue(0.0F, "punch3", 0.85F, 0.96F),
            new Cue(0.0F, "punch5", 0.85F, 1.12F)
    };
    public static final Cue[] SND_PERFECT = {
            new Cue(0.0F, "critic_punch2", 0.50F, 1.15F),
            new Cue(0.0F, "block3", 0.45F, 1.70F)
    };
    public static final Cue[] SND_FINAL = {
            new Cue(0.0F, "champions_zanzoken_tight", 0.80F, 0.9F),
            new Cue(0.0F, "champions_explosion_build", 0.70F, 1.00F)
    };
    /**
     * Only the last cue here has a nonzero t (2.0); every other Cue in this class uses 0.
     */
    public static final Cue[] SND_FINAL_HIT = {
            new Cue(0.0F, "critic_punch1", 1.00F, 0.95F),
            new Cue(0.0F, "champions_explosion_pop", 0.90F, 1.00F),
            new Cue(0.0F, "knockback_character", 0.80F, 1.00F),
            new Cue(2.0F, "champions_dash_comet", 0.60F, 1.00F)
    };
    public static final Cue[] SND_LAND = {new Cue(0.0F, "champions_ground_impact", 0.90F, 1.00F)};
    /**
     * A single Cue, not an array like the other sound fields.
     */
    public static final Cue SND_PRESS = new Cue(0.0F, "block3", 0.25F, 1.40F);
}
