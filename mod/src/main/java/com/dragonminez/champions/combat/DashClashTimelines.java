/*
 * Holds the fixed data for a two-fighter dash clash: spacing, phase lengths, state and finish
 * codes, string keys, contact points, camera keyframes, screen-effect rows and sound cues. Every
 * field is a constant and the class cannot be instantiated. Most tables are laid out around the
 * plane x = HALF_GAP, which mirror reflects across, so 0.82 recurs as a contact and camera focus
 * x. stateFor turns a signed lead into a STATE_ code, mirror maps a point to the opposite side,
 * and hitStrength weighs each Hit kind.
 */
package com.dragonminez.champions.combat;

public final class DashClashTimelines {
    /**
     * GAP is the distance mirror reflects across, and HALF_GAP must stay exactly half of it (1.64
     * / 2 = 0.82). Contacts and focus points at x 0.82 lie on the mirror plane and map to
     * themselves: mirror(0.82, ...) gives 1.64 - 0.82 = 0.82.
     */
    public static final double GAP = 1.64;
    public static final double HALF_GAP = 0.82;

    /**
     * Phase lengths in ticks; CAM_IMPACT's last key sits at t 8.0, equal to IMPACT_TICKS.
     */
    public static final int IMPACT_TICKS = 8;
    public static final int CONTEST_TICKS = 30;
    public static final int RESOLUTION_TICKS = 16;

    public static final int EARLY_ADVANTAGE = 5;
    public static final int MIN_STATE_TICKS = 6;

    /**
     * Codes returned by stateFor, numbered in order of growing absolute lead.
     */
    public static final int STATE_TRADE = 0;
    public static final int STATE_PRESS = 1;
    public static final int STATE_OVERWHELM = 2;

    public static final int FINISH_TIE = 0;
    public static final int FINISH_A = 1;
    public static final int FINISH_B = 2;

    /**
     * Keys come in pairs, one per participant. Impact, trade, finish, tie, follow and recoil are
     * split by side A or B, while press and overwhelm are split by leader and guard.
     */
    public static final String IMPACT_A = "combat.dash_clash_impact_a";
    public static final String IMPACT_B = "combat.dash_clash_impact_b";
    public static final String TRADE_A = "combat.dash_clash_trade_a";
    public static final String TRADE_B = "combat.dash_clash_trade_b";
    public static final String PRESS_LEAD = "combat.dash_clash_press_lead";
    public static final String PRESS_GUARD = "combat.dash_clash_press_guard";
    public static final String OVERWHELM_LEAD = "combat.dash_clash_overwhelm_lead";
    public static final String OVERWHELM_GUARD = "combat.dash_clash_overwhelm_guard";
    public static final String FINISH_A_WIN = "combat.dash_clash_finish_a_win";
    public static final String FINISH_A_LOSE = "combat.dash_clash_finish_a_lose";
    public static final String FINISH_B_WIN = "combat.dash_clash_finish_b_win";
    public static final String FINISH_B_LOSE = "combat.dash_clash_finish_b_lose";
    public static final String TIE_A = "combat.dash_clash_tie_a";
    public static final String TIE_B = "combat.dash_clash_tie_b";
    public static final String FOLLOW_A = "combat.dash_clash_follow_a";
    public static final String FOLLOW_B = "combat.dash_clash_follow_b";
    public static final String LAUNCHED = "combat.dash_clash_launched";
    public static final String RECOIL_A = "combat.dash_clash_recoil_a";
    public static final String RECOIL_B = "combat.dash_clash_recoil_b";
    public static final String TUMBLE = "combat.thrown_tumble";
    public static final String IMPACT_GROUND = "combat.thrown_impact_ground";
    public static final String IMPACT_WALL = "combat.thrown_impact_wall";

    /**
     * LOOP_TICKS is 16, and every contact table below uses ticks 1 to 15 in steps of 2. That gives
     * eight contacts per loop, none on tick 16. FINISH_TICKS of 14 equals the last key time of
     * CAM_FINISH_A, CAM_FINISH_B and CAM_TIE.
     */
    public static final int LOOP_TICKS = 16;
    public static final int FINISH_TICKS = 14;
    public static final int FOLLOW_TICKS = 10;
    public static final int LAUNCHED_TICKS = 6;
    public static final int RECOIL_TICKS = 12;
    public static final int LOOP_TRANSITION = 3;
    public static final int FINISH_TRANSITION = 2;
    public static final int STOP_TRANSITION = 4;
    public static final int TUMBLE_TRANSITION = 2;
    public static final int TUMBLE_MAX_TICKS = 40;
    public static final int GROUND_TICKS = 16;

    public static final String FX_IMPACT = "dash_clash_fx.impact";
    public static final String FX_TRADE = "dash_clash_fx.trade";
    public static final String FX_PRESS = "dash_clash_fx.press";
    public static final String FX_OVERWHELM = "dash_clash_fx.overwhelm";
    public static final String FX_FINISH_A = "dash_clash_fx.finish_a";
    public static final String FX_FINISH_B = "dash_clash_fx.finish_b";
    public static final String FX_TIE = "dash_clash_fx.tie";
    public static final int FX_TAIL_TICKS = 12;

    /**
     * A constant added here falls into hitStrength's 0.50 default branch; SND_HIT has one row for
     * each of the six current constants.
     */
    public enum Hit { CLASH, KICK, BLOCK, GUARD, BODY, FACE }

    /**
     * A contact tick within the loop, its hit kind and a point in the clash's local space.
     */
    public record Contact(int tick, Hit type, double x, double y, double z) {}

    /**
     * The last four rows mirror the first four. The BLOCK rows match through mirror, and the CLASH
     * and KICK rows differ only by z sign because their x of 0.82 lies on the mirror plane.
     */
    public static final Contact[] TRADE = {
            new Contact(1, Hit.CLASH, 0.82, 1.42, 0.07),
            new Contact(3, Hit.BLOCK, 1.3345, 1.6033, -0.2887),
            new Contact(5, Hit.BLOCK, 1.1838, 0.9408, 0.0190),
            new Contact(7, Hit.KICK, 0.82, 0.6598, 0.11),
            new Contact(9, Hit.CLASH, 0.82, 1.42, -0.07),
            new Contact(11, Hit.BLOCK, 0.3055, 1.6033, 0.2887),
            new Contact(13, Hit.BLOCK, 0.4562, 0.9408, -0.0190),
            new Contact(15, Hit.KICK, 0.82, 0.6598, -0.11)
    };

    /**
     * Every PRESS contact is a GUARD hit clustered near x 1.35, so hitStrength gives each one
     * 0.50.
     */
    public static final Contact[] PRESS = {
            new Contact(1, Hit.GUARD, 1.3484, 1.4267, 0.0180),
            new Contact(3, Hit.GUARD, 1.3482, 1.3998, 0.0178),
            new Contact(5, Hit.GUARD, 1.3537, 1.4247, 0.1148),
            new Contact(7, Hit.GUARD, 1.3487, 1.4980, 0.0178),
            new Contact(9, Hit.GUARD, 1.3484, 1.4267, 0.0180),
            new Contact(11, Hit.GUARD, 1.3427, 1.4291, -0.0818),
            new Contact(13, Hit.GUARD, 1.3800, 0.9528, 0.0107),
            new Contact(15, Hit.GUARD, 1.3482, 1.4088, 0.0179)
    };

    /**
     * GUARD contacts mixed with a BODY hit at tick 5 and FACE hits at ticks 7 and 13, whose x
     * values of 2.0735 and 2.0139 lie beyond GAP.
     */
    public static final Contact[] OVERWHELM = {
            new Contact(1, Hit.GUARD, 1.3656, 1.4254, 0.0176),
            new Contact(3, Hit.GUARD, 1.4070, 1.4369, -0.0142),
            new Contact(5, Hit.BODY, 1.6560, 0.7889, 0.1018),
            new Contact(7, Hit.FACE, 2.0735, 1.6532, 0.0211),
            new Contact(9, Hit.GUARD, 1.3788, 1.4295, 0.0192),
            new Contact(11, Hit.GUARD, 1.3789, 1.4117, 0.0191),
            new Contact(13, Hit.FACE, 2.0139, 1.5880, -0.0018),
            new Contact(15, Hit.GUARD, 1.3888, 1.4360, -0.0940)
    };

    /**
     * Returns a new array each call: x is reflected about HALF_GAP, y is kept and z is negated.
     * TRADE's tick-5 point (1.1838, 0.9408, 0.0190) becomes (0.4562, 0.9408, -0.0190), its tick-13
     * point.
     */
    public static double[] mirror(double x, double y, double z) {
        return new double[]{GAP - x, y, -z};
    }

    /**
     * The default branch covers BLOCK and GUARD, so a BODY or FACE hit weighs twice a guarded one
     * (1.0 against 0.50).
     */
    public static float hitStrength(Hit hit) {
        return switch (hit) {
            case BODY, FACE -> 1.0f;
            case CLASH, KICK -> 0.75f;
            default -> 0.50f;
        };
    }

    /**
     * A camera keyframe: time t in ticks, the points ex..ez and fx..fz, a fov value, and cut,
     * which is true on the first key of each shot.
     */
    public record Key(float t, double ex, double ey, double ez,
                      double fx, double fy, double fz, float fov, boolean cut) {}

    /**
     * Keys are listed in ascending t and end at 8.0, the IMPACT_TICKS length.
     */
    public static final Key[] CAM_IMPACT = {
            new Key(0.0f, 0.50, 1.30, 1.50, 0.82, 1.42, 0.0, 0.82f, true),
            new Key(3.0f, 0.37, 1.55, 2.50, 0.82, 1.45, 0.0, 0.95f, false),
            new Key(8.0f, 0.32, 1.70, 3.00, 0.82, 1.40, 0.0, 0.97f, false)
    };

    /**
     * Shots cut at 0, 4, 7, 11 and 14. Each shot's last uncut key sits just before the next cut
     * (3.5, 6.9, 10.9, 13.9), so the final shot starts at FINISH_TICKS.
     */
    public static final Key[] CAM_FINISH_A = {
            new Key(0.0f, -0.90, 1.95, 0.95, 1.64, 1.35, 0.0, 0.96f, true),
            new Key(3.5f, -0.75, 1.85, 0.85, 1.64, 1.30, 0.0, 0.94f, false),

            new Key(4.0f, 0.92, 0.82, -1.55, 1.39, 1.00, 0.0, 0.86f, true),
            new Key(6.9f, 0.97, 0.85, -1.40, 1.39, 1.00, 0.0, 0.84f, false),
            new Key(7.0f, 0.72, 1.35, 2.90, 0.92, 1.25, 0.0, 0.94f, true),
            new Key(10.9f, 0.77, 1.30, 2.50, 0.97, 1.30, 0.0, 0.88f, false),
            new Key(11.0f, 1.24, 1.62, 1.85, 1.32, 1.52, 0.05, 0.86f, true),
            new Key(13.9f, 1.28, 1.62, 1.70, 1.37, 1.52, 0.05, 0.84f, false),

            new Key(14.0f, 0.47, 1.60, 3.40, 1.64, 1.20, 0.0, 1.00f, true)
    };

    /**
     * Cuts fall at 0, 9 and 13. The 9.0 cut lines up with FRAME_B, SHAKE_B, STAMP_B_AT and the 9.0
     * critic_punch2 cue in SND_FINISH_B.
     */
    public static final Key[] CAM_FINISH_B = {
            new Key(0.0f, 0.82, 1.50, 2.20, 0.82, 1.45, 0.0, 0.98f, true),
            new Key(8.9f, 0.82, 1.46, 1.75, 0.82, 1.45, 0.0, 0.92f, false),
            new Key(9.0f, -0.15, 1.40, 1.75, 1.10, 1.55, 0.1, 0.84f, true),
            new Key(12.9f, -0.05, 1.42, 1.60, 1.10, 1.55, 0.1, 0.80f, false),
            new Key(13.0f, 0.82, 1.62, 3.10, 1.12, 1.40, 0.0, 1.00f, true),
            new Key(14.0f, 0.62, 1.66, 3.20, 1.64, 1.40, 0.0, 1.00f, false)
    };

    /**
     * The 7.0 cut coincides with STAMP_TIE_AT, FRAME_TIE, SHAKE_TIE and the 7.0 cues in SND_TIE.
     */
    public static final Key[] CAM_TIE = {
            new Key(0.0f, 0.82, 1.55, 3.00, 0.82, 1.42, 0.0, 0.98f, true),
            new Key(6.9f, 0.82, 1.50, 2.60, 0.82, 1.42, 0.0, 0.92f, false),
            new Key(7.0f, 0.82, 1.45, 2.30, 0.82, 1.42, 0.0, 0.86f, true),
            new Key(14.0f, 0.82, 1.85, 3.70, 0.82, 1.40, 0.0, 1.02f, false)
    };

    /**
     * The per-tick steps work out as follows. The radius goes from 3.0 down to its 2.6 floor, a
     * span of 0.4, about 26.7 steps of 0.015. The fov goes from 0.970 to its 0.900 floor, exactly
     * 35 steps of 0.002, more than CONTEST_TICKS. Over 30 ticks the angle moves by -1.8 × 30 = -54
     * from 100.
     */
    public static final float ORBIT_ANGLE0 = 100.0f;
    public static final float ORBIT_PER_TICK = -1.8f;
    public static final float ORBIT_RADIUS0 = 3.0f;
    public static final float ORBIT_RADIUS_PER_TICK = -0.015f;
    public static final float ORBIT_RADIUS_MIN = 2.6f;
    public static final float ORBIT_HEIGHT = 1.65f;
    public static final float ORBIT_BOB = 0.18f;
    public static final float ORBIT_FOV0 = 0.970f;
    public static final float ORBIT_FOV_PER_TICK = -0.002f;
    public static final float ORBIT_FOV_MIN = 0.900f;
    public static final float ORBIT_HIT_FOV = 0.025f;
    public static final double ORBIT_FOCUS_X = 0.82;
    public static final double ORBIT_FOCUS_Y = 1.38;
    public static final double ORBIT_FOCUS_Z = 0.0;

    public static final float CAM_FOLLOW_TICKS = 5.0f;
    public static final float CAM_RETURN_TICKS = 6.0f;
    public static final float CAM_PULL = 0.55f;

    /**
     * Each row holds three floats, the first being a tick. FRAME_A starts at 4.0 and 12.0,
     * matching the critic_punch cues at those ticks in SND_FINISH_A. Most flash rows start 1.4
     * after their frame row: 4.0 to 5.4, 9.0 to 10.4 and 7.0 to 8.4.
     */
    public static final float[][] FRAME_IMPACT = {{0.0f, 1.20f, 1.0f}};
    public static final float[][] FLASH_IMPACT = {{1.2f, 3.0f, 0.45f}};
    public static final float[][] SHAKE_IMPACT = {{0.0f, 6.0f, 1.2f}};
    public static final float[][] FRAME_A = {{4.0f, 1.40f, 1.0f}, {12.0f, 1.00f, 1.0f}};
    public static final float[][] FLASH_A = {{5.4f, 3.0f, 0.50f}, {14.0f, 3.0f, 0.50f}};
    public static final float[][] SHAKE_A = {{2.0f, 2.0f, 0.5f}, {4.0f, 3.0f, 1.3f}, {12.0f, 5.0f, 1.6f}};
    public static final float[][] FRAME_B = {{9.0f, 1.40f, 1.0f}};
    public static final float[][] FLASH_B = {{10.4f, 2.5f, 0.45f}};
    public static final float[][] SHAKE_B = {{9.0f, 4.0f, 1.4f}};
    public static final float[][] FRAME_TIE = {{7.0f, 1.40f, 1.0f}};
    public static final float[][] FLASH_TIE = {{8.4f, 2.5f, 0.40f}};
    public static final float[][] SHAKE_TIE = {{7.0f, 6.0f, 1.8f}};
    public static final float SHAKE_PER_LEAD = 0.125f;
    public static final float SHAKE_PER_HIT = 0.90f;

    /**
     * Each *_AT time equals the cut and frame start of its finish: 4.0 for A, 9.0 for B and 7.0
     * for a tie.
     */
    public static final String STAMP_IMPACT = "clash";
    public static final String STAMP_A = "guard_break";
    public static final String STAMP_B = "counter";
    public static final String STAMP_TIE = "tie";
    public static final float STAMP_A_AT = 4.0f;
    public static final float STAMP_B_AT = 9.0f;
    public static final float STAMP_TIE_AT = 7.0f;

    /**
     * A sound cue: tick offset t, sound name, volume and pitch.
     */
    public record Cue(float t, String sound, float volume, float pitch) {}

    public static final Cue[] SND_IMPACT = {
            new Cue(0.0f, "critic_punch2", 1.00f, 1.0f),
            new Cue(0.0f, "champions_explosion_pop", 0.80f, 1.0f),
            new Cue(6.0f, "aura_start", 0.45f, 1.1f)
    };

    public static final Cue[] SND_FINISH_A = {
            new Cue(1.0f, "block2", 0.60f, 1.0f),
            new Cue(2.0f, "parry", 0.70f, 1.0f),
            new Cue(4.0f, "critic_punch2", 1.00f, 0.95f),
            new Cue(4.0f, "champions_ground_impact", 0.70f, 1.0f),
            new Cue(7.0f, "evasion2", 0.60f, 1.0f),
            new Cue(11.0f, "evasion1", 0.55f, 1.05f),
            new Cue(12.0f, "critic_punch1", 1.00f, 1.0f),
            new Cue(12.0f, "champions_explosion_pop", 0.90f, 0.95f),
            new Cue(14.0f, "knockback_character", 0.70f, 1.0f),
            new Cue(16.0f, "champions_dash_comet", 0.60f, 1.0f)
    };

    public static final Cue[] SND_FINISH_B = {
            new Cue(2.0f, "evasion1", 0.40f, 0.9f),
            new Cue(7.0f, "evasion2", 0.70f, 1.0f),
            new Cue(9.0f, "critic_punch2", 1.00f, 1.0f),
            new Cue(9.0f, "champions_explosion_pop", 0.80f, 1.05f),
            new Cue(13.0f, "knockback_character", 0.70f, 1.0f),
            new Cue(16.0f, "champions_dash_comet", 0.60f, 1.0f)
    };

    public static final Cue[] SND_TIE = {
            new Cue(5.0f, "evasion1", 0.50f, 1.0f),
            new Cue(7.0f, "critic_punch2", 1.00f, 0.92f),
            new Cue(7.0f, "champions_explosion_pop", 1.00f, 0.90f),
            new Cue(7.0f, "champions_ground_impact", 0.60f, 1.0f),
            new Cue(11.0f, "champions_fall_whoosh", 0.60f, 1.0f)
    };

    /**
     * Six rows, matching the count of Hit constants, each holding one to three variants of the
     * same kind of sound.
     */
    public static final Cue[][] SND_HIT = {
            {new Cue(0.0f, "punch5", 0.75f, 1.0f), new Cue(0.0f, "punch6", 0.75f, 1.06f)},
            {new Cue(0.0f, "punch3", 0.70f, 0.95f), new Cue(0.0f, "punch4", 0.70f, 1.0f)},
            {new Cue(0.0f, "block1", 0.60f, 1.0f), new Cue(0.0f, "block2", 0.60f, 1.05f), new Cue(0.0f, "block3", 0.60f, 0.95f)},
            {new Cue(0.0f, "block2", 0.55f, 1.0f), new Cue(0.0f, "block3", 0.55f, 1.08f), new Cue(0.0f, "block1", 0.55f, 0.96f)},
            {new Cue(0.0f, "punch2", 0.85f, 0.92f)},
            {new Cue(0.0f, "punch5", 0.85f, 1.10f)}
    };

    public static final Cue SND_PULSE = new Cue(0.0f, "block3", 0.25f, 1.35f);

    /**
     * Prevents instantiation; the class only holds constants and static helpers.
     */
    private DashClashTimelines() {
    }

    /**
     * The sign of lead is ignored. A lead of 0 or ±1 gives TRADE, ±2 or ±3 gives PRESS, and 4 or
     * more gives OVERWHELM; for example, lead -3 has distance 3 and returns STATE_PRESS.
     */
    public static int stateFor(int lead) {
        int distance = Math.abs(lead);
        if (distance <= 1) return STATE_TRADE;
        if (distance <= 3) return STATE_PRESS;
        return STATE_OVERWHELM;
    }
}
