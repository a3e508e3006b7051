/*
 * Holds fixed timelines for fusion cinematics: a cue list for the compact Metamoru sequence, time
 * constants for the Potara intro, the POTARA_INTRO timeline, and introRing. introRing turns a time
 * into progress through a five-step window after an equip time. The timeline writes its key times
 * as literals, so its breakpoints and the constants must be kept in step by hand. PICK, EQUIP_L,
 * THROW, CATCH, EQUIP_P and LEN all reappear there as numbers, on one scale from 0 to 80.
 */
package com.dragonminez.champions.fusion.client;

public final class FusionMechanicTimelines {

    /**
     * Cues run in ascending time from 0 to 57, all before COMPACT_TAIL (60). The whoosh cue
     * repeats at 11, 17, 23, 36 and 51, and ki_sparks at 42 and 57.
     */
    public static final FusionCinematicTimelines.Cue[] METAMORU_COMPACT_CUES = {
            new FusionCinematicTimelines.Cue(0, "aura_start"),
            new FusionCinematicTimelines.Cue(11, "champions_fall_whoosh"),
            new FusionCinematicTimelines.Cue(17, "champions_fall_whoosh"),
            new FusionCinematicTimelines.Cue(23, "champions_fall_whoosh"),
            new FusionCinematicTimelines.Cue(36, "champions_fall_whoosh"),
            new FusionCinematicTimelines.Cue(42, "ki_sparks"),
            new FusionCinematicTimelines.Cue(51, "champions_fall_whoosh"),
            new FusionCinematicTimelines.Cue(57, "ki_sparks"),
    };


    /**
     * Matches the first break in POTARA_INTRO: both VKey arrays change segment at 4, and a
     * ki_sparks cue fires there.
     */
    public static final int PICK = 4;
    /**
     * Leader equip time. introRing's leader window starts here, and the cues at 18 and the short
     * spikes between 17.5 and 21 in the timeline sit on it.
     */
    public static final int EQUIP_L = 18;
    public static final int TAKE = 26;
    /**
     * The timeline's third segment break and its whoosh cue both fall at 36.
     */
    public static final int THROW = 36;
    /**
     * A segment break and a ki_sparks cue fall at 48.
     */
    public static final int CATCH = 48;
    /**
     * Equip time for the non-leader. introRing's window starts here, and the cues and spikes
     * around 69.5 to 73 match it; its window of 70 to 75 stays inside LEN.
     */
    public static final int EQUIP_P = 70;
    /**
     * Every key array of POTARA_INTRO ends at this time, and it is also the timeline's first
     * argument.
     */
    public static final int LEN = 80;
    public static final int SCARE = 37;
    public static final int VOO = 5;
    public static final int COMPACT_TAIL = 60;
    public static final int FAIL_TICKS = 200;

    /**
     * Each key array lists times in ascending order from 0 to LEN. The two VKey arrays change at
     * 4, 22, 36, 48, 62 and 72. A key at .99 closes each segment just before the next break, and
     * both keys of a segment share the same final integer. Those six break times also form the
     * float array. Short spikes to 0.12 or 0.08 bracket EQUIP_L, CATCH and EQUIP_P. One array
     * rises to 1.0 at 18 and another at 70. Moving a break means editing every array that repeats
     * it.
     */
    public static final FusionCinematicTimelines.Timeline POTARA_INTRO = new FusionCinematicTimelines.Timeline(
            LEN, -1, -1,
            new FusionCinematicTimelines.VKey[]{
                    new FusionCinematicTimelines.VKey(0f, 10.2f, 1.70f, 0f, 0, 3),
                    new FusionCinematicTimelines.VKey(3.99f, 9.9f, 1.68f, 0f, 0, 3),
                    new FusionCinematicTimelines.VKey(4f, 1.40f, 0.05f, 1.05f, 0, 1),
                    new FusionCinematicTimelines.VKey(21.99f, 1.05f, 0.10f, 0.80f, 0, 1),
                    new FusionCinematicTimelines.VKey(22f,  4.00f, 1.80f, -1f, 0, 3),
                    new FusionCinematicTimelines.VKey(35.99f, 3.60f, 1.75f, -1.4f, 0, 3),
                    new FusionCinematicTimelines.VKey(36f,   2.6f, 0.50f,  0.7f, 0, 5),
                    new FusionCinematicTimelines.VKey(47.99f, 2.20f, 0.35f, -0.6f, 0, 5),
                    new FusionCinematicTimelines.VKey(48f,   2.30f, 0.05f, -0.75f, 0, 2),
                    new FusionCinematicTimelines.VKey(61.99f, 2.00f, 0.05f, -0.60f, 0, 2),
                    new FusionCinematicTimelines.VKey(62f,   1.40f, 0.05f, -1.05f, 0, 2),
                    new FusionCinematicTimelines.VKey(71.99f, 1.05f, 0.10f, -0.80f, 0, 2),
                    new FusionCinematicTimelines.VKey(72f, 9.4f, 1.6f, 0f, 0, 3),
                    new FusionCinematicTimelines.VKey(80f, 9.0f, 1.55f, 0f, 0, 3),
            },
            new FusionCinematicTimelines.VKey[]{
                    new FusionCinematicTimelines.VKey(0f,    0f, 1.45f, 0f, 0, 3),
                    new FusionCinematicTimelines.VKey(3.99f, 0f, 1.45f, 0f, 0, 3),
                    new FusionCinematicTimelines.VKey(4f,    0.02f, -0.12f, 0f, 0, 1),
                    new FusionCinematicTimelines.VKey(21.99f, 0.02f,  0.00f, 0f, 0, 1),
                    new FusionCinematicTimelines.VKey(22f,  0f, 1.20f, -5f, 0, 3),
                    new FusionCinematicTimelines.VKey(35.99f, 0f, 1.20f, -5.2f, 0, 3),
                    new FusionCinematicTimelines.VKey(36f,   0f, 0f, 0f, 0, 5),
                    new FusionCinematicTimelines.VKey(47.99f, 0f, 0f, 0f, 0, 5),
                    new FusionCinematicTimelines.VKey(48f,   0f, -0.35f, 0f, 0, 2),
                    new FusionCinematicTimelines.VKey(61.99f, 0f, -0.30f, 0f, 0, 2),
                    new FusionCinematicTimelines.VKey(62f,   0.02f, 0.0f, 0f, 0, 2),
                    new FusionCinematicTimelines.VKey(71.99f, 0.02f, 0.0f, 0f, 0, 2),
                    new FusionCinematicTimelines.VKey(72f, 0f, 1.42f, 0f, 0, 3),
                    new FusionCinematicTimelines.VKey(80f, 0f, 1.40f, 0f, 0, 3),
            },
            new float[]{4f, 22f, 36f, 48f, 62f, 72f},
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 1.12f),
                    new FusionCinematicTimelines.Key(3.99f, 1.12f),
                    new FusionCinematicTimelines.Key(4.0f, 0.84f),
                    new FusionCinematicTimelines.Key(21.99f, 0.76f),
                    new FusionCinematicTimelines.Key(22.0f, 1.0f),
                    new FusionCinematicTimelines.Key(36.0f, 1.06f),
                    new FusionCinematicTimelines.Key(47.99f, 1.0f),
                    new FusionCinematicTimelines.Key(48.0f, 0.9f),
                    new FusionCinematicTimelines.Key(61.99f, 0.86f),
                    new FusionCinematicTimelines.Key(62.0f, 0.8f),
                    new FusionCinematicTimelines.Key(71.99f, 0.74f),
                    new FusionCinematicTimelines.Key(72.0f, 1.12f),
                    new FusionCinematicTimelines.Key(80.0f, 1.12f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(17.5f, 0f),
                    new FusionCinematicTimelines.Key(18.5f, 0.12f),
                    new FusionCinematicTimelines.Key(21.0f, 0f),
                    new FusionCinematicTimelines.Key(47.5f, 0f),
                    new FusionCinematicTimelines.Key(48.5f, 0.08f),
                    new FusionCinematicTimelines.Key(51.0f, 0f),
                    new FusionCinematicTimelines.Key(69.5f, 0f),
                    new FusionCinematicTimelines.Key(70.5f, 0.12f),
                    new FusionCinematicTimelines.Key(73.0f, 0f),
                    new FusionCinematicTimelines.Key(80.0f, 0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(17.5f, 0f),
                    new FusionCinematicTimelines.Key(18.0f, 0.12f),
                    new FusionCinematicTimelines.Key(20.0f, 0f),
                    new FusionCinematicTimelines.Key(69.5f, 0f),
                    new FusionCinematicTimelines.Key(70.0f, 0.12f),
                    new FusionCinematicTimelines.Key(72.0f, 0f),
                    new FusionCinematicTimelines.Key(80.0f, 0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(4.0f, 1.0f),
                    new FusionCinematicTimelines.Key(80.0f, 1.0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(80.0f, 0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(80.0f, 0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(80.0f, 0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(80.0f, 0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(3.0f, 1.0f),
                    new FusionCinematicTimelines.Key(80.0f, 1.0f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(17.5f, 0f),
                    new FusionCinematicTimelines.Key(18.0f, 1.0f),
                    new FusionCinematicTimelines.Key(21.0f, 0.6f),
                    new FusionCinematicTimelines.Key(30.0f, 0.45f),
                    new FusionCinematicTimelines.Key(72.0f, 0.5f),
                    new FusionCinematicTimelines.Key(80.0f, 0.75f)
            },
            new FusionCinematicTimelines.Key[]{
                    new FusionCinematicTimelines.Key(0f, 0f),
                    new FusionCinematicTimelines.Key(69.5f, 0f),
                    new FusionCinematicTimelines.Key(70.0f, 1.0f),
                    new FusionCinematicTimelines.Key(74.0f, 0.55f),
                    new FusionCinematicTimelines.Key(80.0f, 0.7f)
            },
            new FusionCinematicTimelines.Cue[]{
                    new FusionCinematicTimelines.Cue(4f,  "ki_sparks"),
                    new FusionCinematicTimelines.Cue(18f, "ki_sparks"),
                    new FusionCinematicTimelines.Cue(18f, "aura_start"),
                    new FusionCinematicTimelines.Cue(36f, "champions_fall_whoosh"),
                    new FusionCinematicTimelines.Cue(48f, "ki_sparks"),
                    new FusionCinematicTimelines.Cue(70f, "ki_sparks"),
                    new FusionCinematicTimelines.Cue(70f, "aura_start"),
            }
    );


    /**
     * Only static members, so instances are blocked.
     */
    private FusionMechanicTimelines() {
    }

    /**
     * Returns progress from 0 up to but not including 1 through the five steps after EQUIP_L for
     * the leader, or after EQUIP_P otherwise, and -1 outside that window. A leader at t 20 gives
     * (20 - 18) / 5 = 0.4. At t 23 the half-open window [18, 23) has ended, so it gives -1, as
     * does t 17.9.
     */
    public static float introRing(boolean leader, float t) {
        int start = leader ? EQUIP_L : EQUIP_P;
        return t >= start && t < start + 5 ? (t - start) / 5f : -1f;
    }

}
