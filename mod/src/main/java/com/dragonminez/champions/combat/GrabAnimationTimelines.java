/*
 * Lists animation keys for both sides of a grab: holder clips first, then grabbed-entity clips,
 * then throw tumble and impact clips. It also gives the clip lengths in ticks with their contact
 * or release ticks, grip placement factors, and a keyframe table for the spin throw's hand. It is
 * constants only, with no behaviour.
 */
package com.dragonminez.champions.combat;

public final class GrabAnimationTimelines {
    private GrabAnimationTimelines() {}

    public static final String REACH = "combat.grab_reach";
    public static final String CATCH = "combat.grab_catch";
    public static final String HOLD = "combat.grab_hold";
    public static final String CHARGE_IN = "combat.grab_charge_in";
    public static final String CHARGE = "combat.grab_charge";
    public static final String SPIN = "combat.grab_spin_throw";
    public static final String TOSS = "combat.grab_toss";
    public static final String BROKEN = "combat.grab_broken";

    /**
     * Four strike keys; HITS also holds four entries.
     */
    public static final String[] STRIKES = {
            "combat.grab_strike_1", "combat.grab_strike_2",
            "combat.grab_strike_3", "combat.grab_strike_4"
    };
    public static final String CAUGHT = "combat.grabbed_caught";
    public static final String HELD = "combat.grabbed_loop";
    public static final String HELD_CHARGE = "combat.grabbed_charge";
    public static final String SPUN = "combat.grabbed_spun";
    public static final String TOSSED = "combat.grabbed_tossed";
    public static final String ESCAPE = "combat.grabbed_escape";
    /**
     * These three keys carry the same string values as FlowTimelines.TUMBLE, IMPACT_GROUND and
     * IMPACT_WALL, but they are separate constants.
     */
    public static final String TUMBLE = "combat.thrown_tumble";
    public static final String IMPACT_GROUND = "combat.thrown_impact_ground";
    public static final String IMPACT_WALL = "combat.thrown_impact_wall";
    public static final String[] HITS = {
            "combat.grabbed_hit_1", "combat.grabbed_hit_2",
            "combat.grabbed_hit_3", "combat.grabbed_hit_4"
    };
    public static final String[] STRUGGLE = {"combat.grabbed_struggle_a", "combat.grabbed_struggle_b"};

    public static final int REACH_TICKS = 8;
    public static final int CATCH_TICKS = 8;
    public static final int STRIKE_TICKS = 7;
    /**
     * Contact falls on tick 3 of the 7-tick strike.
     */
    public static final int STRIKE_CONTACT = 3;
    public static final int STRUGGLE_TICKS = 6;
    public static final int CHARGE_IN_TICKS = 6;
    public static final int SPIN_TICKS = 18;
    /**
     * Release falls on tick 11 of the 18-tick spin.
     */
    public static final int SPIN_RELEASE_TICK = 11;
    public static final int TOSS_TICKS = 8;
    /**
     * Release falls on tick 3 of the 8-tick toss.
     */
    public static final int TOSS_RELEASE_TICK = 3;
    public static final int BREAK_TICKS = 12;
    public static final int IMPACT_TICKS = 16;

    /**
     * GrabAttachmentPolicy keeps its own private copies of these two values (0.75 and 0.20), so
     * changing one copy leaves the other unchanged.
     */
    public static final double GRIP_HEIGHT_FACTOR = 0.75;
    public static final double GRIP_DEPTH_FACTOR = 0.20;

    /**
     * Twenty-three rows of five floats: the first column runs from 0 to 11 in 0.5 steps, ending at
     * SPIN_RELEASE_TICK's value, and the fifth column rises steadily from 0 to 72.
     */
    public static final float[][] SPIN_HAND = {
            {0.0F, 0.2136F, 1.5999F, 0.5092F, 0.0000F},
            {0.5F, 0.1826F, 1.6089F, 0.5116F, 2.3333F},
            {1.0F, 0.1885F, 1.6303F, 0.4896F, 4.6667F},
            {1.5F, 0.2191F, 1.6531F, 0.4661F, 7.0000F},
            {2.0F, 0.2942F, 1.6612F, 0.4508F, 9.3333F},
            {2.5F, 0.3738F, 1.6377F, 0.4727F, 11.6667F},
            {3.0F, 0.4308F, 1.5828F, 0.5301F, 14.0000F},
            {3.5F, 0.4047F, 1.5287F, 0.6247F, 18.0000F},
            {4.0F, 0.3120F, 1.4881F, 0.7134F, 22.0000F},
            {4.5F, 0.1395F, 1.4546F, 0.7825F, 26.0000F},
            {5.0F, -0.0587F, 1.4404F, 0.7975F, 30.0000F},
            {5.5F, -0.2878F, 1.4437F, 0.7477F, 35.0000F},
            {6.0F, -0.4966F, 1.4391F, 0.6338F, 40.0000F},
            {6.5F, -0.6842F, 1.4196F, 0.4354F, 45.0000F},
            {7.0F, -0.7971F, 1.3970F, 0.1828F, 50.0000F},
            {7.5F, -0.8146F, 1.3855F, -0.1286F, 53.5000F},
            {8.0F, -0.7133F, 1.3723F, -0.4265F, 57.0000F},
            {8.5F, -0.4794F, 1.3467F, -0.6854F, 60.5000F},
            {9.0F, -0.1585F, 1.3203F, -0.8255F, 64.0000F},
            {9.5F, 0.2245F, 1.3105F, -0.8130F, 66.0000F},
            {10.0F, 0.5615F, 1.2989F, -0.6316F, 68.0000F},
            {10.5F, 0.7950F, 1.2731F, -0.2895F, 70.0000F},
            {11.0F, 0.8376F, 1.2559F, 0.1207F, 72.0000F}
    };
}
