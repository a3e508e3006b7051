/*
 * Holds the whole summoning scene as static data, with every time given in seconds from the start
 * of the entrance clip, and samples that data through five static functions. Effect levels are
 * {seconds, value} tables that scalar() reads, easing between keys with smoothstep and holding the
 * first or last value outside them. Camera work is a list of Shot spans: shot() picks the span for
 * a time, its fov table has the same layout scalar() reads, and its pos and focus Key paths go to
 * vector() for Catmull-Rom offsets and to anchor() for the reference point. pulse() builds a
 * separate envelope from the PULSES starts plus ERUPTION. No method writes any field, so the
 * functions can be called at any time, in any order, with any t.
 */
package com.dragonminez.champions.dragon;

/**
 * The whole summoning scene in one readable timeline.
 *
 * Time is seconds into the {@link #ENTRANCE_LENGTH entrance} clip.
 */
public final class ShenlongCinematicTimeline {

    /**
     * The private constructor blocks instantiation; every member is static, so callers go through
     * the class name.
     */
    private ShenlongCinematicTimeline() {
    }

    /** Length of the entrance clip, in seconds. */
    public static final float ENTRANCE_LENGTH = 21.9F;

    public static final float IDLE_LENGTH = 6.00F;

    /**
     * The three animation ids are plain string constants, so nothing checks them against the
     * animation resources at compile time.
     */
    public static final String ANIM_ENTRANCE = "shenlong.invocacao";
    public static final String ANIM_IDLE     = "shenlong.espera";
    public static final String ANIM_SUMMONER = "shenlong.chamado";


    // Beats of the scene

    public static final float REACH = 48.0F;
    /**
     * At 3.0 s this beat sits 0.05 s before ERUPTION.
     */
    public static final float JOIN_UNTIL = 3.0F;

    /**
     * ERUPTION is read by pulse(). The beats are separate literals from the curve keys, shot edges
     * and sound times that line up with them: 3.05 also appears as a FLASH key, the first
     * BEAM_HEIGHT key, the start of "O pilar" and a SOUNDS cue. Changing a beat moves none of
     * those, so each matching key has to be edited by hand as well.
     */
    public static final float ERUPTION = 3.05F;
    /**
     * EMERGE matches the start of "O disparo" and the 3.60 SOUNDS cue, and comes 0.01 s after
     * COMET starts to rise. ERUPTION plus PULSE_LENGTH lands exactly here (3.05 + 0.55 = 3.60), so
     * the eruption part of pulse() reaches zero on this beat.
     */
    public static final float EMERGE = 3.60F;
    /**
     * SETTLE lines up with the 15.20 BOLTS spike key, the 15.20 SOUNDS cue and, 0.01 s later, the
     * FLASH key that opens the settle flash.
     */
    public static final float SETTLE = 15.20F;
    /**
     * SOLID_FROM equals the start of "O invocador", the 15.35 BEAM key after which beam strength
     * eases down, and the 15.35 SOUNDS cue; the window up to SOLID_TO is 0.75 s long.
     */
    public static final float SOLID_FROM = 15.35F;
    /**
     * SOLID_TO falls 0.05 s after the settle flash in FLASH has eased back to zero at 16.05.
     */
    public static final float SOLID_TO = 16.10F;
    /**
     * EYES is 0.01 s after the first EYES_GLOW key, matches a SOUNDS cue, and lies inside "Os
     * olhos", which runs from 16.40 to 18.08.
     */
    public static final float EYES = 16.90F;
    /**
     * ROAR matches the first key of the roar flash in FLASH and the 18.20 fov key in "O rugido";
     * the matching SOUNDS cue starts 0.10 s earlier, at 18.10.
     */
    public static final float ROAR = 18.20F;
    /**
     * CARD_FROM and CARD_TO repeat the first and last times of the CARD curve, and CARD_FROM is
     * also where the last shot begins.
     */
    public static final float CARD_FROM = 19.70F;
    public static final float CARD_TO = 21.50F;
    /**
     * RETURN_FROM is earlier than CARD_TO, so the beats are not strictly ascending at this point;
     * it equals the 21.10 keys where BARS and CAMERA start easing back to zero.
     */
    public static final float RETURN_FROM = 21.10F;
    /**
     * END equals ENTRANCE_LENGTH, the last keys of BARS and CAMERA, and the end of the last shot;
     * all four are separate literals and must be kept equal by hand.
     */
    public static final float END = 21.90F;

    public static final float BODY_TEXTURE_IN_LIGHT = 0.30F;
    public static final float BODY_IGNITE = 0.35F;
    public static final float BODY_SOLID_WIDTH = 0.35F;
    public static final float BODY_LIGHT = 0.62F;
    public static final float TAIL_FADE_FROM = 0.20F;
    public static final float TAIL_FADE_TO = 1.40F;

    public static final float BIRTH_TIME = 0.50F;
    public static final float BIRTH_THIN = 0.30F;
    public static final float BIRTH_STRETCH = 0.90F;

    public static final float DEFAULT_SUMMONER_DISTANCE = 4.0F;

    /** Per-bone exit values of the entrance rig. */
    public static final float[] BONE_EXIT = {
            7.96F, 7.94F, 7.92F, 7.90F, 7.87F, 7.85F, 7.83F, 7.80F, 7.78F, 7.76F, 7.73F,
            7.71F, 7.69F, 7.66F, 7.64F, 7.62F, 7.59F, 7.57F, 7.54F, 7.52F, 7.50F, 7.47F, 7.45F, 7.42F, 7.40F, 7.37F,
            7.35F, 7.32F, 7.29F, 7.27F, 7.24F, 7.21F, 7.19F, 7.16F, 7.13F, 7.10F, 7.07F, 7.04F, 7.02F, 6.99F, 6.96F,
            6.92F, 6.89F, 6.86F, 6.83F, 6.80F, 6.77F, 6.74F, 6.70F, 6.67F, 6.64F, 6.61F, 6.57F, 6.54F, 6.51F, 6.47F,
            6.44F, 6.40F, 6.37F, 6.33F, 6.30F, 6.26F, 6.23F, 6.19F, 6.15F, 6.11F, 6.08F, 6.04F, 6.00F, 5.96F, 5.92F, 5.88F,
            5.84F, 5.81F, 5.77F, 5.73F, 5.69F, 5.65F, 5.61F, 5.56F, 5.52F, 5.48F, 5.44F, 5.40F, 5.36F, 5.33F, 5.29F,
            5.25F, 5.21F, 5.17F, 5.13F, 5.10F, 5.06F, 5.03F, 4.99F, 4.96F, 4.93F, 4.90F, 4.87F, 4.84F, 4.81F, 4.78F,
            4.75F, 4.72F, 4.69F, 4.67F, 4.64F, 4.62F, 4.59F, 4.57F, 4.54F, 4.52F, 4.50F, 4.47F, 4.45F, 4.43F, 4.41F,
            4.38F, 4.36F, 4.34F, 4.31F, 4.28F, 4.25F, 4.21F, 4.16F, 4.09F, 4.01F, 3.92F, 3.81F, 3.69F
    };

    public static final int ARM_LINK = 121;
    public static final int LEG_LINK = 55;

    /** The two eye positions in the dragon model's space. */
    public static final float[][] EYE_POSITIONS = {
            {5.72F, 1052.11F, -20.59F},
            {-5.72F, 1052.11F, -20.59F}
    };


    // Curves, as {seconds, value} keyframes. Smoothstep-eased between keys.

    /** Environment darkness. 0 clear, 1 fully dark. */
    public static final float[][] DARK = {
            {0.20F, 0.00F}, {2.90F, 0.55F}, {3.25F, 1.00F}, {99.0F, 1.00F}
    };

    /** Cinema bars. */
    public static final float[][] BARS = {
            {0.00F, 0.0F}, {0.45F, 1.0F}, {21.10F, 1.0F}, {21.90F, 0.0F}
    };

    /** Cinematic camera weight. */
    public static final float[][] CAMERA = {
            {0.00F, 0.0F}, {0.35F, 1.0F}, {21.10F, 1.0F}, {21.90F, 0.0F}
    };

    /** Screen flash. */
    public static final float[][] FLASH = {
            {3.04F, 0.0F}, {3.05F, 0.6F}, {3.35F, 0.0F},           // eruption
            {15.21F, 0.0F}, {15.37F, 0.92F}, {15.55F, 0.70F}, {16.05F, 0.0F},  // settle
            {18.20F, 0.0F}, {18.25F, 0.20F}, {18.55F, 0.0F}        // roar
    };

    /** Beam strength and height. */
    public static final float[][] BEAM = {
            {3.04F, 0.0F}, {3.11F, 1.0F},
            {15.35F, 1.0F}, {16.40F, 0.75F},
            {99.0F, 0.75F}
    };
    /**
     * BEAM_HEIGHT starts 0.01 s after BEAM, climbs to 1 over 0.35 s, holds until 15.55, then
     * settles at 0.17 by 16.35. The 99.0 key repeats 0.17, so it gives the same result scalar()
     * would give by clamping at 16.35. Example: at t = 3.225, s = 0.175 / 0.35 = 0.5, smoothstep
     * gives 0.5, and the height is 0.5.
     */
    public static final float[][] BEAM_HEIGHT = {
            {3.05F, 0.0F}, {3.40F, 1.0F},
            {15.55F, 1.0F}, {16.35F, 0.17F},
            {99.0F, 0.17F}
    };

    /** Vortex opening. */
    public static final float[][] VORTEX = {{2.85F, 0.0F}, {4.95F, 1.0F}, {99.0F, 1.0F}};

    /** Lightning bolt intensity. */
    public static final float[][] BOLTS = {
            {3.25F, 0.00F}, {3.40F, 1.10F}, {14.90F, 0.70F}, {15.20F, 3.00F},
            {15.80F, 0.50F}, {18.15F, 0.40F}, {18.25F, 3.50F}, {19.40F, 0.40F},
            {21.90F, 0.30F}, {23.90F, 0.15F}, {99.0F, 0.15F}
    };

    /** Dragon balls rising and turning white. */
    public static final float[][] BALLS_RISE = {{0.15F, 0.0F}, {2.60F, 1.0F}, {99.0F, 1.0F}};
    /**
     * BALLS_WHITE goes from 0 to 1 within 0.07 s around ERUPTION (3.03 to 3.10), eases down to
     * 0.30 by 4.45 and holds it from then on. Smoothstep still flattens at both ends of that short
     * first segment, so the rise is fast but starts and stops without a step.
     */
    public static final float[][] BALLS_WHITE = {
            {3.03F, 0.00F}, {3.10F, 1.00F}, {4.45F, 0.30F}, {99.0F, 0.30F}
    };

    /** Camera shake, sampled every 0.05 s. */
    public static final float[][] SHAKE = {
            {0.00F, 0.0F}, {0.05F, 0.0F}, {0.10F, 0.0F}, {0.15F, 0.0F}, {0.20F, 0.0F}, {0.25F, 0.0F}, {0.30F, 0.0F}, {0.35F, 0.0F}, {0.40F, 0.0F}, {0.45F, 0.0F},
            {0.50F, 0.0F}, {0.55F, 0.0F}, {0.60F, 0.0F}, {0.65F, 0.0F}, {0.70F, 0.0F}, {0.75F, 0.0F}, {0.80F, 0.0F}, {0.85F, 0.0F}, {0.90F, 0.0F}, {0.95F, 0.0F},
            {1.00F, 0.0F}, {1.05F, 0.0F}, {1.10F, 0.0F}, {1.15F, 0.0F}, {1.20F, 0.0F}, {1.25F, 0.0F}, {1.30F, 0.0F}, {1.35F, 0.0F}, {1.40F, 0.0F}, {1.45F, 0.0F},
            {1.50F, 0.0F}, {1.55F, 0.0F}, {1.60F, 0.0F}, {1.65F, 0.0F}, {1.70F, 0.0F}, {1.75F, 0.0F}, {1.80F, 0.0F}, {1.85F, 0.0F}, {1.90F, 0.0F}, {1.95F, 0.0F},
            {2.00F, 0.0F}, {2.05F, 0.0F}, {2.10F, 0.0F}, {2.15F, 0.0F}, {2.20F, 0.0F}, {2.25F, 0.0F}, {2.30F, 0.0F}, {2.35F, 0.0F}, {2.40F, 0.0F}, {2.45F, 0.0F},
            {2.50F, 0.0F}, {2.55F, 0.0F}, {2.60F, 0.0F}, {2.65F, 0.0F}, {2.70F, 0.0F}, {2.75F, 0.0F}, {2.80F, 0.0F}, {2.85F, 0.0F}, {2.90F, 0.0F}, {2.95F, 0.0F},
            {3.00F, 0.0F}, {3.05F, 0.75F}, {3.10F, 0.731F}, {3.15F, 0.678F}, {3.20F, 0.601F}, {3.25F, 0.507F}, {3.30F, 0.405F}, {3.35F, 0.303F}, {3.40F, 0.209F}, {3.45F, 0.132F},
            {3.50F, 0.079F}, {3.55F, 0.06F}, {3.60F, 0.06F}, {3.65F, 0.188F}, {3.70F, 0.375F}, {3.75F, 0.398F}, {3.80F, 0.388F}, {3.85F, 0.369F}, {3.90F, 0.345F}, {3.95F, 0.315F},
            {4.00F, 0.282F}, {4.05F, 0.247F}, {4.10F, 0.212F}, {4.15F, 0.178F}, {4.20F, 0.147F}, {4.25F, 0.12F}, {4.30F, 0.099F}, {4.35F, 0.085F}, {4.40F, 0.08F}, {4.45F, 0.08F},
            {4.50F, 0.08F}, {4.55F, 0.08F}, {4.60F, 0.08F}, {4.65F, 0.08F}, {4.70F, 0.08F}, {4.75F, 0.08F}, {4.80F, 0.08F}, {4.85F, 0.08F}, {4.90F, 0.08F}, {4.95F, 0.08F},
            {5.00F, 0.08F}, {5.05F, 0.08F}, {5.10F, 0.08F}, {5.15F, 0.08F}, {5.20F, 0.08F}, {5.25F, 0.08F}, {5.30F, 0.08F}, {5.35F, 0.08F}, {5.40F, 0.079F}, {5.45F, 0.079F},
            {5.50F, 0.079F}, {5.55F, 0.079F}, {5.60F, 0.079F}, {5.65F, 0.079F}, {5.70F, 0.079F}, {5.75F, 0.079F}, {5.80F, 0.079F}, {5.85F, 0.079F}, {5.90F, 0.079F}, {5.95F, 0.079F},
            {6.00F, 0.079F}, {6.05F, 0.079F}, {6.10F, 0.079F}, {6.15F, 0.078F}, {6.20F, 0.078F}, {6.25F, 0.078F}, {6.30F, 0.078F}, {6.35F, 0.078F}, {6.40F, 0.078F}, {6.45F, 0.078F},
            {6.50F, 0.078F}, {6.55F, 0.078F}, {6.60F, 0.078F}, {6.65F, 0.078F}, {6.70F, 0.077F}, {6.75F, 0.077F}, {6.80F, 0.077F}, {6.85F, 0.077F}, {6.90F, 0.077F}, {6.95F, 0.077F},
            {7.00F, 0.077F}, {7.05F, 0.077F}, {7.10F, 0.077F}, {7.15F, 0.076F}, {7.20F, 0.076F}, {7.25F, 0.076F}, {7.30F, 0.076F}, {7.35F, 0.076F}, {7.40F, 0.076F}, {7.45F, 0.076F},
            {7.50F, 0.076F}, {7.55F, 0.075F}, {7.60F, 0.075F}, {7.65F, 0.075F}, {7.70F, 0.075F}, {7.75F, 0.075F}, {7.80F, 0.075F}, {7.85F, 0.075F}, {7.90F, 0.075F}, {7.95F, 0.074F},
            {8.00F, 0.074F}, {8.05F, 0.074F}, {8.10F, 0.074F}, {8.15F, 0.074F}, {8.20F, 0.074F}, {8.25F, 0.074F}, {8.30F, 0.073F}, {8.35F, 0.073F}, {8.40F, 0.073F}, {8.45F, 0.073F},
            {8.50F, 0.073F}, {8.55F, 0.073F}, {8.60F, 0.073F}, {8.65F, 0.072F}, {8.70F, 0.072F}, {8.75F, 0.072F}, {8.80F, 0.072F}, {8.85F, 0.072F}, {8.90F, 0.072F}, {8.95F, 0.072F},
            {9.00F, 0.071F}, {9.05F, 0.071F}, {9.10F, 0.071F}, {9.15F, 0.071F}, {9.20F, 0.091F}, {9.25F, 0.35F}, {9.30F, 0.283F}, {9.35F, 0.224F}, {9.40F, 0.171F}, {9.45F, 0.126F},
            {9.50F, 0.088F}, {9.55F, 0.07F}, {9.60F, 0.07F}, {9.65F, 0.07F}, {9.70F, 0.069F}, {9.75F, 0.069F}, {9.80F, 0.069F}, {9.85F, 0.069F}, {9.90F, 0.069F}, {9.95F, 0.069F},
            {10.00F, 0.069F}, {10.05F, 0.068F}, {10.10F, 0.068F}, {10.15F, 0.068F}, {10.20F, 0.068F}, {10.25F, 0.068F}, {10.30F, 0.068F}, {10.35F, 0.068F}, {10.40F, 0.067F}, {10.45F, 0.067F},
            {10.50F, 0.067F}, {10.55F, 0.067F}, {10.60F, 0.067F}, {10.65F, 0.067F}, {10.70F, 0.067F}, {10.75F, 0.066F}, {10.80F, 0.066F}, {10.85F, 0.066F}, {10.90F, 0.066F}, {10.95F, 0.066F},
            {11.00F, 0.066F}, {11.05F, 0.066F}, {11.10F, 0.065F}, {11.15F, 0.065F}, {11.20F, 0.065F}, {11.25F, 0.065F}, {11.30F, 0.065F}, {11.35F, 0.065F}, {11.40F, 0.065F}, {11.45F, 0.065F},
            {11.50F, 0.064F}, {11.55F, 0.064F}, {11.60F, 0.064F}, {11.65F, 0.064F}, {11.70F, 0.064F}, {11.75F, 0.064F}, {11.80F, 0.064F}, {11.85F, 0.064F}, {11.90F, 0.063F}, {11.95F, 0.063F},
            {12.00F, 0.063F}, {12.05F, 0.063F}, {12.10F, 0.063F}, {12.15F, 0.063F}, {12.20F, 0.063F}, {12.25F, 0.063F}, {12.30F, 0.063F}, {12.35F, 0.062F}, {12.40F, 0.062F}, {12.45F, 0.062F},
            {12.50F, 0.062F}, {12.55F, 0.062F}, {12.60F, 0.062F}, {12.65F, 0.062F}, {12.70F, 0.062F}, {12.75F, 0.062F}, {12.80F, 0.062F}, {12.85F, 0.062F}, {12.90F, 0.061F}, {12.95F, 0.061F},
            {13.00F, 0.061F}, {13.05F, 0.061F}, {13.10F, 0.061F}, {13.15F, 0.061F}, {13.20F, 0.061F}, {13.25F, 0.061F}, {13.30F, 0.061F}, {13.35F, 0.061F}, {13.40F, 0.061F}, {13.45F, 0.061F},
            {13.50F, 0.061F}, {13.55F, 0.061F}, {13.60F, 0.061F}, {13.65F, 0.06F}, {13.70F, 0.06F}, {13.75F, 0.06F}, {13.80F, 0.06F}, {13.85F, 0.06F}, {13.90F, 0.06F}, {13.95F, 0.06F},
            {14.00F, 0.06F}, {14.05F, 0.06F}, {14.10F, 0.06F}, {14.15F, 0.06F}, {14.20F, 0.06F}, {14.25F, 0.06F}, {14.30F, 0.06F}, {14.35F, 0.06F}, {14.40F, 0.06F}, {14.45F, 0.06F},
            {14.50F, 0.06F}, {14.55F, 0.06F}, {14.60F, 0.06F}, {14.65F, 0.06F}, {14.70F, 0.059F}, {14.75F, 0.058F}, {14.80F, 0.057F}, {14.85F, 0.056F}, {14.90F, 0.055F}, {14.95F, 0.053F},
            {15.00F, 0.052F}, {15.05F, 0.051F}, {15.10F, 0.051F}, {15.15F, 0.05F}, {15.20F, 0.112F}, {15.25F, 0.433F}, {15.30F, 0.447F}, {15.35F, 0.434F}, {15.40F, 0.412F}, {15.45F, 0.384F},
            {15.50F, 0.351F}, {15.55F, 0.314F}, {15.60F, 0.274F}, {15.65F, 0.234F}, {15.70F, 0.194F}, {15.75F, 0.156F}, {15.80F, 0.122F}, {15.85F, 0.093F}, {15.90F, 0.07F}, {15.95F, 0.055F},
            {16.00F, 0.05F}, {16.05F, 0.05F}, {16.10F, 0.05F}, {16.15F, 0.05F}, {16.20F, 0.05F}, {16.25F, 0.05F}, {16.30F, 0.05F}, {16.35F, 0.05F}, {16.40F, 0.05F}, {16.45F, 0.05F},
            {16.50F, 0.05F}, {16.55F, 0.05F}, {16.60F, 0.05F}, {16.65F, 0.05F}, {16.70F, 0.05F}, {16.75F, 0.05F}, {16.80F, 0.05F}, {16.85F, 0.05F}, {16.90F, 0.05F}, {16.95F, 0.05F},
            {17.00F, 0.05F}, {17.05F, 0.05F}, {17.10F, 0.05F}, {17.15F, 0.05F}, {17.20F, 0.05F}, {17.25F, 0.05F}, {17.30F, 0.05F}, {17.35F, 0.05F}, {17.40F, 0.05F}, {17.45F, 0.05F},
            {17.50F, 0.05F}, {17.55F, 0.05F}, {17.60F, 0.05F}, {17.65F, 0.05F}, {17.70F, 0.05F}, {17.75F, 0.05F}, {17.80F, 0.05F}, {17.85F, 0.05F}, {17.90F, 0.05F}, {17.95F, 0.05F},
            {18.00F, 0.05F}, {18.05F, 0.05F}, {18.10F, 0.05F}, {18.15F, 0.05F}, {18.20F, 0.128F}, {18.25F, 0.638F}, {18.30F, 0.797F}, {18.35F, 0.763F}, {18.40F, 0.701F}, {18.45F, 0.621F},
            {18.50F, 0.532F}, {18.55F, 0.446F}, {18.60F, 0.372F}, {18.65F, 0.32F}, {18.70F, 0.3F}, {18.75F, 0.298F}, {18.80F, 0.291F}, {18.85F, 0.281F}, {18.90F, 0.268F}, {18.95F, 0.253F},
            {19.00F, 0.235F}, {19.05F, 0.216F}, {19.10F, 0.196F}, {19.15F, 0.175F}, {19.20F, 0.154F}, {19.25F, 0.134F}, {19.30F, 0.115F}, {19.35F, 0.097F}, {19.40F, 0.082F}, {19.45F, 0.069F},
            {19.50F, 0.059F}, {19.55F, 0.052F}, {19.60F, 0.05F}, {19.65F, 0.05F}, {19.70F, 0.05F}, {19.75F, 0.049F}, {19.80F, 0.049F}, {19.85F, 0.048F}, {19.90F, 0.048F}, {19.95F, 0.047F},
            {20.00F, 0.046F}, {20.05F, 0.045F}, {20.10F, 0.044F}, {20.15F, 0.043F}, {20.20F, 0.042F}, {20.25F, 0.04F}, {20.30F, 0.039F}, {20.35F, 0.038F}, {20.40F, 0.036F}, {20.45F, 0.035F},
            {20.50F, 0.033F}, {20.55F, 0.031F}, {20.60F, 0.03F}, {20.65F, 0.028F}, {20.70F, 0.027F}, {20.75F, 0.025F}, {20.80F, 0.023F}, {20.85F, 0.022F}, {20.90F, 0.02F}, {20.95F, 0.019F},
            {21.00F, 0.017F}, {21.05F, 0.015F}, {21.10F, 0.014F}, {21.15F, 0.012F}, {21.20F, 0.011F}, {21.25F, 0.01F}, {21.30F, 0.008F}, {21.35F, 0.007F}, {21.40F, 0.006F}, {21.45F, 0.005F},
            {21.50F, 0.004F}, {21.55F, 0.003F}, {21.60F, 0.002F}, {21.65F, 0.002F}, {21.70F, 0.001F}, {21.75F, 0.001F}, {21.80F, 0.0F}, {21.85F, 0.0F}, {21.90F, 0.0F}, {21.95F, 0.0F},
            {22.00F, 0.0F}, {22.05F, 0.0F}, {22.10F, 0.0F}, {22.15F, 0.0F}, {22.20F, 0.0F}, {22.25F, 0.0F}, {22.30F, 0.0F}, {22.35F, 0.0F}, {22.40F, 0.0F}
    };

    /** Eye glow. */
    public static final float[][] EYES_GLOW = {
            {16.89F, 0.0F}, {17.00F, 1.9F}, {17.60F, 1.0F}, {18.15F, 1.0F},
            {18.30F, 1.6F}, {19.50F, 0.75F}, {99.0F, 0.65F}
    };

    /**
     * COMET fades in over 0.26 s, starting 0.01 s before EMERGE, and fades out between 15.15 and
     * 15.45, around SETTLE and SOLID_FROM. Both end keys are 0, so scalar() returns 0 for any t
     * before 3.59 or after 15.45.
     */
    public static final float[][] COMET = {
            {3.59F, 0.0F}, {3.85F, 1.0F}, {15.15F, 1.0F}, {15.45F, 0.0F}
    };

    /**
     * CARD ramps in over 0.45 s, holds 1 from 20.15 to 21.15, then ramps out over 0.35 s; it ends
     * 0.40 s before END.
     */
    public static final float[][] CARD = {
            {19.70F, 0.0F}, {20.15F, 1.0F}, {21.15F, 1.0F}, {21.50F, 0.0F}
    };


    // Cameras

    /** A camera key: its time, the anchor it is offset from, and forward, up and right offsets. */
    public record Key(float t, int anchor, float f, float u, float r) {}

    /** The anchor a key offsets from. */
    public static final int ALTAR = 0;
    /**
     * ALTAR and SUMMONER are the only anchor values used by any Key in SHOTS. This class attaches
     * no position to either value; anchor() only returns it, and the code that reads it decides
     * what 0 and 1 refer to.
     */
    public static final int SUMMONER = 1;

    /** One camera over a span of the timeline. */
    public record Shot(String name, float from, float to,
                       float[][] fov, Key[] pos, Key[] focus) {}

    /**
     * Shots are listed in time order, and each one's to equals the next one's from, covering 0.00
     * to 21.90 with no gap; shot() depends on this order, because it returns the first shot whose
     * end lies after t. In every shot, the first and last keys of fov, pos and focus sit exactly
     * at its from and to times, so clamping inside a shot only ever returns that shot's own end
     * keys. Within one shot, pos and focus may use different anchors, as in "O pulso", so each
     * path needs its own anchor() call.
     */
    public static final Shot[] SHOTS = {

            new Shot("O chamado", 0.00F, 1.50F,
                    new float[][]{{0.0F, 0.78F}, {1.5F, 0.76F}},
                    new Key[]{new Key(0.0F, ALTAR, -3.70F, 1.30F, 1.05F), new Key(1.5F, ALTAR, -3.25F, 1.36F, 0.80F)},
                    new Key[]{new Key(0.0F, SUMMONER, 0.0F, 1.22F, 0.0F), new Key(1.5F, SUMMONER, 0.0F, 1.36F, 0.0F)}),

            new Shot("O pulso", 1.50F, 3.05F,
                    new float[][]{{1.5F, 0.92F}, {3.05F, 0.80F}},
                    new Key[]{new Key(1.5F, SUMMONER, 2.6F, 2.6F, 1.4F), new Key(2.5F, SUMMONER, 1.9F, 2.45F, 1.25F),
                            new Key(3.05F, SUMMONER, 0.6F, 2.3F, 1.15F)},
                    new Key[]{new Key(1.5F, ALTAR, 0.0F, 1.3F, 0.0F), new Key(3.05F, ALTAR, 0.0F, 1.6F, 0.0F)}),

            new Shot("O pilar", 3.05F, 3.60F,
                    new float[][]{{3.05F, 1.18F}, {3.60F, 1.14F}},
                    new Key[]{new Key(3.05F, ALTAR, 4.6F, 0.75F, 12.4F), new Key(3.60F, ALTAR, 4.2F, 0.85F, 13.4F)},
                    new Key[]{new Key(3.05F, ALTAR, 0.0F, 7.5F, 0.0F), new Key(3.60F, ALTAR, 0.0F, 10.0F, 0.0F)}),

            new Shot("O disparo", 3.60F, 5.485F,
                    new float[][]{{3.60F, 1.00F}, {4.354F, 1.14F}, {5.485F, 1.32F}},
                    new Key[]{
                            new Key(3.600F,ALTAR,13.867F,3.816F,8.006F), new Key(3.650F,ALTAR,13.685F,4.101F,8.321F),
                            new Key(3.700F,ALTAR,13.498F,4.427F,8.632F), new Key(3.750F,ALTAR,13.305F,4.789F,8.940F),
                            new Key(3.800F,ALTAR,13.106F,5.188F,9.245F), new Key(3.850F,ALTAR,12.902F,5.623F,9.547F),
                            new Key(3.900F,ALTAR,12.693F,6.096F,9.846F), new Key(3.950F,ALTAR,12.480F,6.612F,10.142F),
                            new Key(4.000F,ALTAR,12.262F,7.176F,10.436F), new Key(4.050F,ALTAR,12.040F,7.793F,10.727F),
                            new Key(4.100F,ALTAR,11.815F,8.469F,11.018F), new Key(4.150F,ALTAR,11.586F,9.212F,11.307F),
                            new Key(4.200F,ALTAR,11.355F,10.027F,11.596F), new Key(4.250F,ALTAR,11.121F,10.916F,11.884F),
                            new Key(4.300F,ALTAR,10.884F,11.879F,12.173F), new Key(4.350F,ALTAR,10.643F,12.905F,12.462F),
                            new Key(4.400F,ALTAR,10.398F,13.980F,12.749F), new Key(4.450F,ALTAR,10.146F,15.087F,13.033F),
                            new Key(4.500F,ALTAR,9.887F,16.208F,13.314F), new Key(4.550F,ALTAR,9.620F,17.329F,13.587F),
                            new Key(4.600F,ALTAR,9.344F,18.436F,13.854F), new Key(4.650F,ALTAR,9.059F,19.518F,14.110F),
                            new Key(4.700F,ALTAR,8.763F,20.567F,14.356F), new Key(4.750F,ALTAR,8.458F,21.575F,14.590F),
                            new Key(4.800F,ALTAR,8.143F,22.536F,14.812F), new Key(4.850F,ALTAR,7.819F,23.444F,15.020F),
                            new Key(4.900F,ALTAR,7.487F,24.295F,15.216F), new Key(4.950F,ALTAR,7.148F,25.087F,15.398F),
                            new Key(5.000F,ALTAR,6.801F,25.815F,15.568F), new Key(5.050F,ALTAR,6.449F,26.479F,15.725F),
                            new Key(5.100F,ALTAR,6.092F,27.077F,15.870F), new Key(5.150F,ALTAR,5.731F,27.608F,16.005F),
                            new Key(5.200F,ALTAR,5.366F,28.072F,16.131F), new Key(5.250F,ALTAR,4.999F,28.473F,16.248F),
                            new Key(5.300F,ALTAR,4.629F,28.813F,16.358F), new Key(5.350F,ALTAR,4.256F,29.098F,16.459F),
                            new Key(5.400F,ALTAR,3.882F,29.334F,16.551F), new Key(5.450F,ALTAR,3.505F,29.525F,16.635F),
                            new Key(5.485F,ALTAR,3.241F,29.605F,16.688F)
                    },
                    new Key[]{
                            new Key(3.600F,ALTAR,0.220F,2.524F,0.435F), new Key(3.650F,ALTAR,0.260F,2.863F,0.442F),
                            new Key(3.700F,ALTAR,0.307F,3.251F,0.449F), new Key(3.750F,ALTAR,0.361F,3.683F,0.457F),
                            new Key(3.800F,ALTAR,0.421F,4.157F,0.464F), new Key(3.850F,ALTAR,0.488F,4.675F,0.470F),
                            new Key(3.900F,ALTAR,0.559F,5.239F,0.470F), new Key(3.950F,ALTAR,0.634F,5.853F,0.463F),
                            new Key(4.000F,ALTAR,0.710F,6.524F,0.444F), new Key(4.050F,ALTAR,0.785F,7.258F,0.412F),
                            new Key(4.100F,ALTAR,0.855F,8.064F,0.364F), new Key(4.150F,ALTAR,0.916F,8.948F,0.296F),
                            new Key(4.200F,ALTAR,0.962F,9.917F,0.207F), new Key(4.250F,ALTAR,0.984F,10.976F,0.096F),
                            new Key(4.300F,ALTAR,0.974F,12.123F,-0.034F), new Key(4.350F,ALTAR,0.928F,13.344F,-0.174F),
                            new Key(4.400F,ALTAR,0.844F,14.624F,-0.311F), new Key(4.450F,ALTAR,0.725F,15.942F,-0.431F),
                            new Key(4.500F,ALTAR,0.576F,17.277F,-0.523F), new Key(4.550F,ALTAR,0.407F,18.610F,-0.577F),
                            new Key(4.600F,ALTAR,0.228F,19.928F,-0.587F), new Key(4.650F,ALTAR,0.053F,21.217F,-0.549F),
                            new Key(4.700F,ALTAR,-0.108F,22.466F,-0.463F), new Key(4.750F,ALTAR,-0.242F,23.666F,-0.334F),
                            new Key(4.800F,ALTAR,-0.340F,24.809F,-0.167F), new Key(4.850F,ALTAR,-0.393F,25.890F,0.029F),
                            new Key(4.900F,ALTAR,-0.396F,26.904F,0.246F), new Key(4.950F,ALTAR,-0.346F,27.846F,0.473F),
                            new Key(5.000F,ALTAR,-0.243F,28.713F,0.699F), new Key(5.050F,ALTAR,-0.089F,29.504F,0.917F),
                            new Key(5.100F,ALTAR,0.110F,30.216F,1.119F), new Key(5.150F,ALTAR,0.348F,30.848F,1.299F),
                            new Key(5.200F,ALTAR,0.619F,31.401F,1.455F), new Key(5.250F,ALTAR,0.917F,31.877F,1.583F),
                            new Key(5.300F,ALTAR,1.238F,32.282F,1.678F), new Key(5.350F,ALTAR,1.575F,32.622F,1.738F),
                            new Key(5.400F,ALTAR,1.924F,32.902F,1.760F), new Key(5.450F,ALTAR,2.279F,33.129F,1.742F),
                            new Key(5.485F,ALTAR,2.457F,33.225F,1.717F)
                    }),

            new Shot("No alto", 5.485F, 7.055F,
                    new float[][]{{5.485F, 1.12F}, {6.427F, 1.20F}, {7.055F, 1.16F}},
                    new Key[]{
                            new Key(5.485F,ALTAR,5.100F,41.500F,14.100F), new Key(5.535F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(5.585F,ALTAR,5.100F,41.500F,14.100F), new Key(5.635F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(5.685F,ALTAR,5.100F,41.500F,14.100F), new Key(5.735F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(5.785F,ALTAR,5.100F,41.500F,14.100F), new Key(5.835F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(5.885F,ALTAR,5.100F,41.500F,14.100F), new Key(5.935F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(5.985F,ALTAR,5.100F,41.500F,14.100F), new Key(6.035F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.085F,ALTAR,5.100F,41.500F,14.100F), new Key(6.135F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.185F,ALTAR,5.100F,41.500F,14.100F), new Key(6.235F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.285F,ALTAR,5.100F,41.500F,14.100F), new Key(6.335F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.385F,ALTAR,5.100F,41.500F,14.100F), new Key(6.435F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.485F,ALTAR,5.100F,41.500F,14.100F), new Key(6.535F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.585F,ALTAR,5.100F,41.500F,14.100F), new Key(6.635F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.685F,ALTAR,5.100F,41.500F,14.100F), new Key(6.735F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.785F,ALTAR,5.100F,41.500F,14.100F), new Key(6.835F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.885F,ALTAR,5.100F,41.500F,14.100F), new Key(6.935F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(6.985F,ALTAR,5.100F,41.500F,14.100F), new Key(7.035F,ALTAR,5.100F,41.500F,14.100F),
                            new Key(7.055F,ALTAR,5.100F,41.500F,14.100F)
                    },
                    new Key[]{
                            new Key(5.485F,ALTAR,8.838F,33.563F,4.412F), new Key(5.535F,ALTAR,9.781F,33.613F,3.934F),
                            new Key(5.585F,ALTAR,10.669F,33.628F,3.343F), new Key(5.635F,ALTAR,11.489F,33.612F,2.645F),
                            new Key(5.685F,ALTAR,12.231F,33.564F,1.848F), new Key(5.735F,ALTAR,12.883F,33.489F,0.963F),
                            new Key(5.785F,ALTAR,13.436F,33.387F,-0.001F), new Key(5.835F,ALTAR,13.882F,33.260F,-1.032F),
                            new Key(5.885F,ALTAR,14.213F,33.110F,-2.119F), new Key(5.935F,ALTAR,14.424F,32.938F,-3.250F),
                            new Key(5.985F,ALTAR,14.509F,32.745F,-4.412F), new Key(6.035F,ALTAR,14.466F,32.533F,-5.591F),
                            new Key(6.085F,ALTAR,14.291F,32.301F,-6.774F), new Key(6.135F,ALTAR,13.984F,32.052F,-7.948F),
                            new Key(6.185F,ALTAR,13.545F,31.785F,-9.099F), new Key(6.235F,ALTAR,12.976F,31.501F,-10.213F),
                            new Key(6.285F,ALTAR,12.279F,31.201F,-11.277F), new Key(6.335F,ALTAR,11.461F,30.885F,-12.277F),
                            new Key(6.385F,ALTAR,10.526F,30.553F,-13.203F), new Key(6.435F,ALTAR,9.484F,30.207F,-14.041F),
                            new Key(6.485F,ALTAR,8.343F,29.847F,-14.784F), new Key(6.535F,ALTAR,7.115F,29.475F,-15.422F),
                            new Key(6.585F,ALTAR,5.811F,29.090F,-15.949F), new Key(6.635F,ALTAR,4.444F,28.693F,-16.359F),
                            new Key(6.685F,ALTAR,3.025F,28.280F,-16.646F), new Key(6.735F,ALTAR,1.567F,27.847F,-16.804F),
                            new Key(6.785F,ALTAR,0.083F,27.387F,-16.829F), new Key(6.835F,ALTAR,-1.413F,26.897F,-16.717F),
                            new Key(6.885F,ALTAR,-2.907F,26.371F,-16.467F), new Key(6.935F,ALTAR,-4.387F,25.809F,-16.078F),
                            new Key(6.985F,ALTAR,-5.839F,25.215F,-15.552F), new Key(7.035F,ALTAR,-7.251F,24.592F,-14.888F),
                            new Key(7.055F,ALTAR,-7.938F,24.272F,-14.506F)
                    }),

            new Shot("A espiral", 7.055F, 8.545F,
                    new float[][]{{7.055F, 1.10F}, {8.545F, 1.14F}},
                    new Key[]{
                            new Key(7.055F,ALTAR,30.034F,27.899F,29.359F), new Key(7.155F,ALTAR,29.517F,26.768F,29.879F),
                            new Key(7.255F,ALTAR,28.991F,25.593F,30.390F), new Key(7.355F,ALTAR,28.456F,24.405F,30.891F),
                            new Key(7.455F,ALTAR,27.913F,23.235F,31.383F), new Key(7.555F,ALTAR,27.361F,22.103F,31.865F),
                            new Key(7.655F,ALTAR,26.800F,21.016F,32.338F), new Key(7.755F,ALTAR,26.232F,19.970F,32.801F),
                            new Key(7.855F,ALTAR,25.655F,18.946F,33.254F), new Key(7.955F,ALTAR,25.071F,17.927F,33.696F),
                            new Key(8.055F,ALTAR,24.479F,16.901F,34.129F), new Key(8.155F,ALTAR,23.880F,15.877F,34.551F),
                            new Key(8.255F,ALTAR,23.273F,14.885F,34.962F), new Key(8.355F,ALTAR,22.660F,13.971F,35.363F),
                            new Key(8.455F,ALTAR,22.039F,13.189F,35.753F), new Key(8.545F,ALTAR,21.475F,12.572F,36.095F)
                    },
                    new Key[]{
                            new Key(7.055F,ALTAR,-1.020F,24.899F,-3.641F), new Key(7.155F,ALTAR,-1.622F,23.768F,-3.318F),
                            new Key(7.255F,ALTAR,-2.157F,22.593F,-2.877F), new Key(7.355F,ALTAR,-2.600F,21.405F,-2.331F),
                            new Key(7.455F,ALTAR,-2.929F,20.235F,-1.696F), new Key(7.555F,ALTAR,-3.122F,19.103F,-0.999F),
                            new Key(7.655F,ALTAR,-3.163F,18.016F,-0.272F), new Key(7.755F,ALTAR,-3.043F,16.970F,0.448F),
                            new Key(7.855F,ALTAR,-2.765F,15.946F,1.121F), new Key(7.955F,ALTAR,-2.342F,14.927F,1.706F),
                            new Key(8.055F,ALTAR,-1.798F,13.901F,2.170F), new Key(8.155F,ALTAR,-1.168F,12.877F,2.484F),
                            new Key(8.255F,ALTAR,-0.492F,11.885F,2.634F), new Key(8.355F,ALTAR,0.184F,10.971F,2.614F),
                            new Key(8.455F,ALTAR,0.812F,10.189F,2.433F), new Key(8.545F,ALTAR,1.346F,9.572F,2.117F)
                    }),

            new Shot("O rasante", 8.545F, 10.305F,
                    new float[][]{{8.545F, 1.16F}, {9.513F, 1.30F}, {10.305F, 1.22F}},
                    new Key[]{
                            new Key(8.545F,SUMMONER,4.600F,1.300F,6.600F), new Key(8.595F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(8.645F,SUMMONER,4.600F,1.300F,6.600F), new Key(8.695F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(8.745F,SUMMONER,4.600F,1.300F,6.600F), new Key(8.795F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(8.845F,SUMMONER,4.600F,1.300F,6.600F), new Key(8.895F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(8.945F,SUMMONER,4.600F,1.300F,6.600F), new Key(8.995F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.045F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.095F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.145F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.195F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.245F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.295F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.345F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.395F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.445F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.495F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.545F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.595F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.645F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.695F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.745F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.795F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.845F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.895F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(9.945F,SUMMONER,4.600F,1.300F,6.600F), new Key(9.995F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(10.045F,SUMMONER,4.600F,1.300F,6.600F), new Key(10.095F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(10.145F,SUMMONER,4.600F,1.300F,6.600F), new Key(10.195F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(10.245F,SUMMONER,4.600F,1.300F,6.600F), new Key(10.295F,SUMMONER,4.600F,1.300F,6.600F),
                            new Key(10.305F,SUMMONER,4.600F,1.300F,6.600F)
                    },
                    new Key[]{
                            new Key(8.545F,ALTAR,16.294F,6.217F,5.084F), new Key(8.595F,ALTAR,16.503F,6.211F,2.644F),
                            new Key(8.645F,ALTAR,16.198F,6.164F,0.301F), new Key(8.695F,ALTAR,15.351F,6.075F,-1.827F),
                            new Key(8.745F,ALTAR,13.982F,5.950F,-3.596F), new Key(8.795F,ALTAR,12.238F,5.782F,-4.847F),
                            new Key(8.845F,ALTAR,10.336F,5.556F,-5.482F), new Key(8.895F,ALTAR,8.488F,5.302F,-5.534F),
                            new Key(8.945F,ALTAR,6.845F,5.107F,-5.149F), new Key(8.995F,ALTAR,5.434F,5.035F,-4.494F),
                            new Key(9.045F,ALTAR,4.221F,5.114F,-3.705F), new Key(9.095F,ALTAR,3.157F,5.360F,-2.875F),
                            new Key(9.145F,ALTAR,2.207F,5.807F,-2.054F), new Key(9.195F,ALTAR,1.367F,6.493F,-1.285F),
                            new Key(9.245F,ALTAR,0.663F,7.439F,-0.616F), new Key(9.295F,ALTAR,0.145F,8.642F,-0.094F),
                            new Key(9.345F,ALTAR,-0.136F,10.052F,0.249F), new Key(9.395F,ALTAR,-0.150F,11.565F,0.432F),
                            new Key(9.445F,ALTAR,0.057F,13.059F,0.557F), new Key(9.495F,ALTAR,0.363F,14.455F,0.759F),
                            new Key(9.545F,ALTAR,0.699F,15.752F,1.078F), new Key(9.595F,ALTAR,1.105F,16.958F,1.496F),
                            new Key(9.645F,ALTAR,1.608F,18.043F,2.012F), new Key(9.695F,ALTAR,2.178F,18.967F,2.627F),
                            new Key(9.745F,ALTAR,2.703F,19.702F,3.351F), new Key(9.795F,ALTAR,3.018F,20.251F,4.221F),
                            new Key(9.845F,ALTAR,2.987F,20.598F,5.286F), new Key(9.895F,ALTAR,2.594F,20.631F,6.504F),
                            new Key(9.945F,ALTAR,2.017F,20.237F,7.691F), new Key(9.995F,ALTAR,1.500F,19.442F,8.654F),
                            new Key(10.045F,ALTAR,1.086F,18.357F,9.268F), new Key(10.095F,ALTAR,0.678F,17.131F,9.406F),
                            new Key(10.145F,ALTAR,0.204F,15.973F,9.002F), new Key(10.195F,ALTAR,-0.346F,15.130F,8.115F),
                            new Key(10.245F,ALTAR,-0.954F,14.814F,6.928F), new Key(10.295F,ALTAR,-1.589F,15.125F,5.707F),
                            new Key(10.305F,ALTAR,-1.902F,15.511F,5.172F)
                    }),

            new Shot("A grua", 10.305F, 15.350F,
                    new float[][]{{10.305F, 1.100F}, {15.350F, 1.160F}},
                    new Key[]{
                            new Key(10.305F,ALTAR,9.235F,13.882F,25.372F), new Key(10.405F,ALTAR,8.435F,14.561F,25.656F),
                            new Key(10.505F,ALTAR,7.631F,14.978F,25.928F), new Key(10.605F,ALTAR,6.821F,15.315F,26.187F),
                            new Key(10.705F,ALTAR,6.006F,15.841F,26.434F), new Key(10.805F,ALTAR,5.183F,16.739F,26.666F),
                            new Key(10.905F,ALTAR,4.354F,18.003F,26.884F), new Key(11.005F,ALTAR,3.518F,19.477F,27.087F),
                            new Key(11.105F,ALTAR,2.674F,21.006F,27.274F), new Key(11.205F,ALTAR,1.823F,22.531F,27.444F),
                            new Key(11.305F,ALTAR,0.964F,24.091F,27.597F), new Key(11.405F,ALTAR,0.097F,25.716F,27.731F),
                            new Key(11.505F,ALTAR,-0.778F,27.350F,27.846F), new Key(11.605F,ALTAR,-1.660F,28.870F,27.941F),
                            new Key(11.705F,ALTAR,-2.549F,30.134F,28.014F), new Key(11.805F,ALTAR,-3.446F,31.049F,28.065F),
                            new Key(11.905F,ALTAR,-4.349F,31.593F,28.093F), new Key(12.005F,ALTAR,-5.258F,31.775F,28.097F),
                            new Key(12.105F,ALTAR,-6.173F,31.620F,28.076F), new Key(12.205F,ALTAR,-7.092F,31.159F,28.029F),
                            new Key(12.305F,ALTAR,-8.016F,30.426F,27.955F), new Key(12.405F,ALTAR,-8.943F,29.460F,27.853F),
                            new Key(12.505F,ALTAR,-9.872F,28.318F,27.723F), new Key(12.605F,ALTAR,-10.802F,27.087F,27.563F),
                            new Key(12.705F,ALTAR,-11.732F,25.889F,27.373F), new Key(12.805F,ALTAR,-12.662F,24.853F,27.153F),
                            new Key(12.905F,ALTAR,-13.589F,24.103F,26.901F), new Key(13.005F,ALTAR,-14.512F,23.706F,26.617F),
                            new Key(13.105F,ALTAR,-15.431F,23.621F,26.301F), new Key(13.205F,ALTAR,-16.342F,23.719F,25.951F),
                            new Key(13.305F,ALTAR,-17.246F,23.832F,25.569F), new Key(13.405F,ALTAR,-18.141F,23.805F,25.153F),
                            new Key(13.505F,ALTAR,-19.024F,23.559F,24.703F), new Key(13.605F,ALTAR,-19.894F,23.109F,24.220F),
                            new Key(13.705F,ALTAR,-20.750F,22.532F,23.703F), new Key(13.805F,ALTAR,-21.590F,21.927F,23.152F),
                            new Key(13.905F,ALTAR,-22.411F,21.392F,22.568F), new Key(14.005F,ALTAR,-23.213F,21.000F,21.951F),
                            new Key(14.105F,ALTAR,-23.992F,20.780F,21.302F), new Key(14.205F,ALTAR,-24.749F,20.748F,20.620F),
                            new Key(14.305F,ALTAR,-25.480F,20.915F,19.907F), new Key(14.405F,ALTAR,-26.184F,21.275F,19.164F),
                            new Key(14.505F,ALTAR,-26.859F,21.803F,18.390F), new Key(14.605F,ALTAR,-27.503F,22.459F,17.589F),
                            new Key(14.705F,ALTAR,-28.114F,23.187F,16.760F), new Key(14.805F,ALTAR,-28.692F,23.936F,15.904F),
                            new Key(14.905F,ALTAR,-29.234F,24.667F,15.024F), new Key(15.005F,ALTAR,-29.737F,25.346F,14.120F),
                            new Key(15.105F,ALTAR,-30.202F,25.953F,13.195F), new Key(15.205F,ALTAR,-30.626F,26.475F,12.250F),
                            new Key(15.305F,ALTAR,-31.009F,26.904F,11.286F), new Key(15.350F,ALTAR,-31.166F,27.083F,10.847F)
                    },
                    new Key[]{
                            new Key(10.305F,ALTAR,0.038F,18.539F,1.856F), new Key(10.405F,ALTAR,-0.133F,19.240F,1.902F),
                            new Key(10.505F,ALTAR,-0.288F,20.333F,1.965F), new Key(10.605F,ALTAR,-0.402F,21.725F,2.097F),
                            new Key(10.705F,ALTAR,-0.492F,23.242F,2.309F), new Key(10.805F,ALTAR,-0.574F,24.768F,2.568F),
                            new Key(10.905F,ALTAR,-0.655F,26.303F,2.816F), new Key(11.005F,ALTAR,-0.736F,27.897F,2.995F),
                            new Key(11.105F,ALTAR,-0.816F,29.539F,3.052F), new Key(11.205F,ALTAR,-0.893F,31.134F,2.949F),
                            new Key(11.305F,ALTAR,-0.963F,32.542F,2.673F), new Key(11.405F,ALTAR,-1.019F,33.638F,2.242F),
                            new Key(11.505F,ALTAR,-1.056F,34.367F,1.695F), new Key(11.605F,ALTAR,-1.076F,34.728F,1.068F),
                            new Key(11.705F,ALTAR,-1.078F,34.738F,0.395F), new Key(11.805F,ALTAR,-1.062F,34.425F,-0.296F),
                            new Key(11.905F,ALTAR,-1.028F,33.824F,-0.980F), new Key(12.005F,ALTAR,-0.974F,32.969F,-1.636F),
                            new Key(12.105F,ALTAR,-0.897F,31.906F,-2.243F), new Key(12.205F,ALTAR,-0.804F,30.706F,-2.787F),
                            new Key(12.305F,ALTAR,-0.701F,29.476F,-3.266F), new Key(12.405F,ALTAR,-0.587F,28.342F,-3.688F),
                            new Key(12.505F,ALTAR,-0.457F,27.436F,-4.066F), new Key(12.605F,ALTAR,-0.310F,26.860F,-4.393F),
                            new Key(12.705F,ALTAR,-0.150F,26.631F,-4.638F), new Key(12.805F,ALTAR,0.015F,26.657F,-4.767F),
                            new Key(12.905F,ALTAR,0.175F,26.784F,-4.761F), new Key(13.005F,ALTAR,0.321F,26.843F,-4.629F),
                            new Key(13.105F,ALTAR,0.444F,26.710F,-4.401F), new Key(13.205F,ALTAR,0.539F,26.356F,-4.114F),
                            new Key(13.305F,ALTAR,0.604F,25.830F,-3.796F), new Key(13.405F,ALTAR,0.641F,25.227F,-3.455F),
                            new Key(13.505F,ALTAR,0.653F,24.646F,-3.089F), new Key(13.605F,ALTAR,0.644F,24.176F,-2.696F),
                            new Key(13.705F,ALTAR,0.618F,23.867F,-2.290F), new Key(13.805F,ALTAR,0.579F,23.739F,-1.885F),
                            new Key(13.905F,ALTAR,0.528F,23.807F,-1.493F), new Key(14.005F,ALTAR,0.473F,24.072F,-1.130F),
                            new Key(14.105F,ALTAR,0.425F,24.520F,-0.805F), new Key(14.205F,ALTAR,0.394F,25.119F,-0.528F),
                            new Key(14.305F,ALTAR,0.381F,25.818F,-0.305F), new Key(14.405F,ALTAR,0.380F,26.562F,-0.135F),
                            new Key(14.505F,ALTAR,0.393F,27.306F,-0.012F), new Key(14.605F,ALTAR,0.416F,28.014F,0.073F),
                            new Key(14.705F,ALTAR,0.448F,28.660F,0.131F), new Key(14.805F,ALTAR,0.484F,29.225F,0.172F),
                            new Key(14.905F,ALTAR,0.519F,29.701F,0.200F), new Key(15.005F,ALTAR,0.551F,30.083F,0.223F),
                            new Key(15.105F,ALTAR,0.578F,30.371F,0.241F), new Key(15.205F,ALTAR,0.600F,30.569F,0.258F),
                            new Key(15.305F,ALTAR,0.617F,30.685F,0.274F), new Key(15.350F,ALTAR,0.623F,30.717F,0.282F)
                    }),

            new Shot("O invocador", 15.35F, 16.40F,
                    new float[][]{{15.35F, 1.16F}, {16.40F, 1.12F}},
                    new Key[]{new Key(15.35F, SUMMONER, 11.0F, 2.2F, 2.6F), new Key(16.40F, SUMMONER, 9.8F, 2.7F, 2.3F)},
                    new Key[]{new Key(15.35F, ALTAR, 0.0F, 23.0F, -0.4F), new Key(16.40F, ALTAR, 0.0F, 25.0F, -0.2F)}),

            new Shot("Os olhos", 16.40F, 18.08F,
                    new float[][]{{16.40F, 0.90F}, {16.988F, 0.84F}, {18.080F, 0.76F}},
                    new Key[]{
                            new Key(16.400F,ALTAR,12.644F,31.477F,1.295F), new Key(16.450F,ALTAR,12.637F,31.477F,1.295F),
                            new Key(16.500F,ALTAR,12.618F,31.477F,1.295F), new Key(16.550F,ALTAR,12.586F,31.477F,1.295F),
                            new Key(16.600F,ALTAR,12.542F,31.477F,1.295F), new Key(16.650F,ALTAR,12.489F,31.477F,1.295F),
                            new Key(16.700F,ALTAR,12.425F,31.477F,1.295F), new Key(16.750F,ALTAR,12.353F,31.477F,1.295F),
                            new Key(16.800F,ALTAR,12.272F,31.477F,1.295F), new Key(16.850F,ALTAR,12.184F,31.477F,1.295F),
                            new Key(16.900F,ALTAR,12.090F,31.477F,1.295F), new Key(16.950F,ALTAR,11.991F,31.477F,1.295F),
                            new Key(17.000F,ALTAR,11.886F,31.477F,1.295F), new Key(17.050F,ALTAR,11.778F,31.477F,1.295F),
                            new Key(17.100F,ALTAR,11.666F,31.477F,1.295F), new Key(17.150F,ALTAR,11.552F,31.477F,1.295F),
                            new Key(17.200F,ALTAR,11.437F,31.477F,1.295F), new Key(17.250F,ALTAR,11.321F,31.477F,1.295F),
                            new Key(17.300F,ALTAR,11.205F,31.477F,1.295F), new Key(17.350F,ALTAR,11.090F,31.477F,1.295F),
                            new Key(17.400F,ALTAR,10.977F,31.477F,1.295F), new Key(17.450F,ALTAR,10.867F,31.477F,1.295F),
                            new Key(17.500F,ALTAR,10.760F,31.477F,1.295F), new Key(17.550F,ALTAR,10.657F,31.477F,1.295F),
                            new Key(17.600F,ALTAR,10.560F,31.477F,1.295F), new Key(17.650F,ALTAR,10.468F,31.477F,1.295F),
                            new Key(17.700F,ALTAR,10.376F,31.508F,1.295F), new Key(17.750F,ALTAR,10.280F,31.592F,1.294F),
                            new Key(17.800F,ALTAR,10.178F,31.715F,1.294F), new Key(17.850F,ALTAR,10.073F,31.863F,1.293F),
                            new Key(17.900F,ALTAR,9.966F,32.023F,1.292F), new Key(17.950F,ALTAR,9.862F,32.179F,1.291F),
                            new Key(18.000F,ALTAR,9.768F,32.320F,1.290F), new Key(18.050F,ALTAR,9.693F,32.434F,1.289F),
                            new Key(18.080F,ALTAR,9.662F,32.485F,1.289F)
                    },
                    new Key[]{
                            new Key(16.400F,ALTAR,5.044F,30.677F,1.295F), new Key(16.450F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(16.500F,ALTAR,5.044F,30.677F,1.295F), new Key(16.550F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(16.600F,ALTAR,5.044F,30.677F,1.295F), new Key(16.650F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(16.700F,ALTAR,5.044F,30.677F,1.295F), new Key(16.750F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(16.800F,ALTAR,5.044F,30.677F,1.295F), new Key(16.850F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(16.900F,ALTAR,5.044F,30.677F,1.295F), new Key(16.950F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.000F,ALTAR,5.044F,30.677F,1.295F), new Key(17.050F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.100F,ALTAR,5.044F,30.677F,1.295F), new Key(17.150F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.200F,ALTAR,5.044F,30.677F,1.295F), new Key(17.250F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.300F,ALTAR,5.044F,30.677F,1.295F), new Key(17.350F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.400F,ALTAR,5.044F,30.677F,1.295F), new Key(17.450F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.500F,ALTAR,5.044F,30.677F,1.295F), new Key(17.550F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.600F,ALTAR,5.044F,30.677F,1.295F), new Key(17.650F,ALTAR,5.044F,30.677F,1.295F),
                            new Key(17.700F,ALTAR,5.038F,30.708F,1.295F), new Key(17.750F,ALTAR,5.018F,30.792F,1.294F),
                            new Key(17.800F,ALTAR,4.986F,30.915F,1.294F), new Key(17.850F,ALTAR,4.940F,31.063F,1.293F),
                            new Key(17.900F,ALTAR,4.882F,31.223F,1.292F), new Key(17.950F,ALTAR,4.817F,31.379F,1.291F),
                            new Key(18.000F,ALTAR,4.750F,31.520F,1.290F), new Key(18.050F,ALTAR,4.691F,31.634F,1.289F),
                            new Key(18.080F,ALTAR,4.662F,31.685F,1.289F)
                    }),

            new Shot("O rugido", 18.08F, 19.70F,
                    new float[][]{{18.08F, 0.98F}, {18.20F, 0.98F}, {18.30F, 1.10F}, {18.85F, 1.00F}, {19.70F, 0.96F}},
                    new Key[]{
                            new Key(18.080F,ALTAR,15.483F,26.886F,7.089F), new Key(18.180F,ALTAR,15.383F,26.926F,7.039F),
                            new Key(18.280F,ALTAR,15.457F,26.870F,6.996F), new Key(18.380F,ALTAR,15.423F,26.863F,6.948F),
                            new Key(18.480F,ALTAR,15.330F,26.899F,6.889F), new Key(18.580F,ALTAR,15.238F,26.938F,6.856F),
                            new Key(18.680F,ALTAR,15.146F,26.976F,6.817F), new Key(18.780F,ALTAR,15.052F,27.012F,6.754F),
                            new Key(18.880F,ALTAR,14.960F,27.049F,6.707F), new Key(18.980F,ALTAR,14.868F,27.086F,6.667F),
                            new Key(19.080F,ALTAR,14.775F,27.122F,6.601F), new Key(19.180F,ALTAR,14.682F,27.158F,6.542F),
                            new Key(19.280F,ALTAR,14.590F,27.196F,6.506F), new Key(19.380F,ALTAR,14.497F,27.233F,6.455F),
                            new Key(19.480F,ALTAR,14.404F,27.271F,6.406F), new Key(19.580F,ALTAR,14.307F,27.311F,6.369F),
                            new Key(19.680F,ALTAR,14.205F,27.353F,6.336F), new Key(19.700F,ALTAR,14.184F,27.361F,6.330F)
                    },
                    new Key[]{
                            new Key(18.080F,ALTAR,2.980F,29.287F,1.489F), new Key(18.180F,ALTAR,3.033F,29.257F,1.491F),
                            new Key(18.280F,ALTAR,3.106F,29.212F,1.493F), new Key(18.380F,ALTAR,3.181F,29.166F,1.492F),
                            new Key(18.480F,ALTAR,3.201F,29.151F,1.495F), new Key(18.580F,ALTAR,3.201F,29.152F,1.501F),
                            new Key(18.680F,ALTAR,3.201F,29.153F,1.505F), new Key(18.780F,ALTAR,3.201F,29.153F,1.505F),
                            new Key(18.880F,ALTAR,3.201F,29.153F,1.504F), new Key(18.980F,ALTAR,3.201F,29.153F,1.503F),
                            new Key(19.080F,ALTAR,3.201F,29.152F,1.497F), new Key(19.180F,ALTAR,3.201F,29.152F,1.493F),
                            new Key(19.280F,ALTAR,3.201F,29.152F,1.494F), new Key(19.380F,ALTAR,3.201F,29.152F,1.498F),
                            new Key(19.480F,ALTAR,3.199F,29.153F,1.501F), new Key(19.580F,ALTAR,3.194F,29.156F,1.511F),
                            new Key(19.680F,ALTAR,3.189F,29.159F,1.522F), new Key(19.700F,ALTAR,3.185F,29.161F,1.529F)
                    }),

            new Shot("O Drag\u00e3o Eterno", 19.70F, 21.90F,
                    new float[][]{{19.70F, 1.00F}, {21.90F, 0.94F}},
                    new Key[]{new Key(19.70F, ALTAR, 31.0F, 2.0F, -3.0F), new Key(21.90F, ALTAR, 28.0F, 3.0F, -2.6F)},
                    new Key[]{new Key(19.70F, ALTAR, 0.0F, 15.5F, 0.5F), new Key(21.90F, ALTAR, 0.0F, 16.5F, 0.6F)})
    };

    // Timed audio

    public record Sound(float t, String id, float volume, float pitch) {}

    /** Sound cues, by time. */
    public static final Sound[] SOUNDS = {
            new Sound(0.00F, "dragonminez:dragonballssound", 1.0F, 1.00F),
            new Sound(0.30F, "dragonminez:oozaru_heartbeat", 0.8F, 1.00F),
            new Sound(2.09F, "dragonminez:oozaru_heartbeat", 0.95F, 1.25F),
            new Sound(3.05F, "dragonminez:ki_finalflash_fire", 0.9F, 0.85F),
            new Sound(3.60F, "dragonminez:champions_dash_comet", 0.85F, 0.80F),
            new Sound(9.00F, "dragonminez:champions_fall_whoosh", 0.9F, 0.85F),
            new Sound(15.20F, "dragonminez:champions_ground_impact", 0.6F, 0.60F),
            new Sound(15.35F, "dragonminez:aura_start", 0.45F, 0.55F),
            new Sound(16.90F, "dragonminez:oozaru_heartbeat", 0.85F, 0.70F),
            new Sound(18.10F, "dragonminez:shenron", 1.0F, 1.00F)
    };

    /** Recurring thunder. */
    public static final String THUNDER = "dragonminez:champions_ground_impact";
    /**
     * THUNDER has the same sound id as the SETTLE cue at 15.20 in SOUNDS, but at a lower volume:
     * 0.28 here against 0.6 there.
     */
    public static final float THUNDER_VOLUME = 0.28F;
    /**
     * THUNDER_PITCH_MIN is below THUNDER_PITCH_MAX, and the two are 0.12 apart.
     */
    public static final float THUNDER_PITCH_MIN = 0.50F;
    public static final float THUNDER_PITCH_MAX = 0.62F;
    public static final float THUNDER_GAP = 2.5F;

    /** Background music. */
    public static final String MUSIC = "dragonminez:menu_music_16";
    /**
     * MUSIC_HIT minus MUSIC_START is 15.37 s, the time of the peak key in the settle flash in
     * FLASH; these are separate literals, so changing one does not change the other.
     */
    public static final float MUSIC_HIT = 32.55F;
    public static final float MUSIC_START = 17.18F;

    public static final float MUSIC_VOLUME = 0.70F;
    public static final float MUSIC_IN = 1.2F;
    public static final float MUSIC_OUT = 2.5F;
    /**
     * MUSIC_END (24.10) is later than END (21.90), just as the last BOLTS keys at 23.90 and 99.0
     * are, so these values reach past the entrance clip.
     */
    public static final float MUSIC_END = 24.10F;


    /** Value of a {seconds, value} curve at t, smoothstep-eased between the surrounding keys. */
    public static float scalar(float[][] curve, float t) {
        // Any t at or before the first key returns that key's value, which also covers negative
        // times. An empty curve throws ArrayIndexOutOfBoundsException here. Keys must be in
        // ascending time order, because the code below assumes it.
        if (t <= curve[0][0]) return curve[0][1];
        // With a single key, this check and the one above cover every t, so the search below never
        // runs.
        final int n = curve.length;
        // Any t at or after the last key returns its value. For example, DARK at t = 40 returns
        // 1.00. This clamp is why the trailing 99.0 keys only repeat the value before them.
        if (t >= curve[n - 1][0]) return curve[n - 1][1];
        // The search starts from key 0 on every call and stops at the first i where t is at most
        // curve[i + 1][0]; it always stops, because the clamp above ensures the last key is later
        // than t. The cost grows with the number of keys, and SHAKE has several hundred, so late
        // times scan most of that table.
        int i = 0;
        while (t > curve[i + 1][0]) i++;

        // The span is always positive, even if two keys share a time. The loop moves past any key
        // whose time is below t, so when it stops, curve[i][0] < t <= curve[i + 1][0], and a zero
        // span would need t to be both above and at or below the same value.
        final float span = curve[i + 1][0] - curve[i][0];
        // s lies in (0, 1]; it reaches 1 when t falls exactly on the later key.
        final float s = (t - curve[i][0]) / span;
        // Smoothstep: 3s² − 2s³ is 0 at s = 0 and 1 at s = 1, with zero slope at both ends. The
        // value therefore comes to rest at every key and never leaves the range between the two
        // keys. At s = 0.5 it gives 0.5; at s = 0.25 it gives 0.15625.
        final float eased = s * s * (3.0F - 2.0F * s);
        // Worked example, DARK at t = 3.0: the segment is {2.90, 0.55} to {3.25, 1.00}, the span
        // is 0.35, s = 0.2857, eased = 0.0816 × 2.4286 = 0.198, and the result is 0.55 + 0.45 ×
        // 0.198 ≈ 0.639.
        return curve[i][1] + (curve[i + 1][1] - curve[i][1]) * eased;
    }

    /**
     * Returns the camera span for a time. A shot covers from inclusive to to exclusive.
     */
    public static Shot shot(float t) {
        // Only to is compared. At t = 3.05, "O pulso" ends at 3.05, which is not later than t, so
        // the loop moves on and returns "O pilar". Negative times return the first shot.
        for (Shot s : SHOTS) if (t < s.to()) return s;
        // Reached only when t is at or past the last shot's end (21.90), so the final shot is held
        // for any later time.
        return SHOTS[SHOTS.length - 1];
    }

    /** Evaluates a key path as {f, u, r}, with Catmull-Rom interpolation. */
    public static float[] vector(Key[] keys, float t) {
        // An empty path throws at keys[0] on the next line, so every Key array passed in needs at
        // least one key.
        final int n = keys.length;
        // Before or at the first key, the result is that key's offsets in a new array. Every
        // return builds a new array, so a caller may change the result without touching the key
        // data.
        if (t <= keys[0].t()) return new float[]{keys[0].f(), keys[0].u(), keys[0].r()};
        // At or past the last key, the camera holds that key's offsets and no curve is
        // extrapolated.
        if (t >= keys[n - 1].t()) return new float[]{keys[n - 1].f(), keys[n - 1].u(), keys[n - 1].r()};
        // The same scan as scalar(): it stops with keys[i].t() < t <= keys[i + 1].t(), so the time
        // divisor below is always positive, even when two keys share a time.
        int i = 0;
        while (t > keys[i + 1].t()) i++;

        // On the first segment, p0 falls back to p1, because there is no earlier key, so the
        // tangent at the first key is half the step toward the next key.
        final Key p0 = keys[Math.max(0, i - 1)];
        final Key p1 = keys[i];
        final Key p2 = keys[i + 1];
        // On the last segment, p3 falls back to p2 for the same reason at the far end.
        final Key p3 = keys[Math.min(n - 1, i + 2)];
        // s is local to the segment. The tangents come only from key values, not key times, so
        // uneven spacing, such as the 0.035 s final step after 0.05 s steps in "O disparo", shifts
        // speed at that joint.
        final float s = (t - p1.t()) / (p2.t() - p1.t());
        // Squared and cubed s are computed once and shared by all three axes.
        final float s2 = s * s;
        final float s3 = s2 * s;
        // Each axis is interpolated on its own. Example for a two-key path: the first pos key of
        // "O chamado" has f = −3.70 and the second has f = −3.25. At t = 0.75, s = 0.5, and since
        // p0 = p1 and p2 = p3, cr reduces to p1 + (p2 − p1)(0.5s + 1.5s² − s³), which gives
        // −3.475.
        return new float[]{
                cr(p0.f(), p1.f(), p2.f(), p3.f(), s, s2, s3),
                cr(p0.u(), p1.u(), p2.u(), p3.u(), s, s2, s3),
                cr(p0.r(), p1.r(), p2.r(), p3.r(), s, s2, s3)
        };
    }

    /** The anchor of the last key at or before t. */
    public static int anchor(Key[] keys, float t) {
        // Unlike vector(), this scan uses >= and checks bounds. It stops at the last key whose
        // time is at or before t, so it returns the last key's anchor past the end and the first
        // key's anchor before the start. An empty array throws at keys[i] below.
        int i = 0;
        while (i + 1 < keys.length && t >= keys[i + 1].t()) i++;
        // When t lands exactly on a key, that key's anchor wins, while vector() returns that same
        // key's offsets at s = 1, so the offset and anchor always come from the same key there.
        return keys[i].anchor();
    }

    /**
     * Uniform Catmull-Rom between p1 and p2. It returns p1 at s = 0 and p2 at s = 1, so the path
     * passes through every key. Unlike smoothstep, it can overshoot past the key values when
     * neighbouring keys turn back, as in the orbiting focus paths.
     */
    private static float cr(float p0, float p1, float p2, float p3, float s, float s2, float s3) {
        // This is the cubic with tangent (p2 − p0) / 2 at p1 and (p3 − p1) / 2 at p2. Checking s =
        // 1, the p0, p1 and p3 terms cancel and 0.5 × 2p2 leaves p2.
        return 0.5F * ((2.0F * p1)
                + (-p0 + p2) * s
                + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * s2
                + (-p0 + 3.0F * p1 - 3.0F * p2 + p3) * s3);
    }

    /** Pulse start times, in seconds. */
    public static final float[] PULSES = {0.30F, 1.50F, 2.09F};
    /**
     * PULSE_LENGTH sets the fall time for both the PULSES starts and the eruption in pulse(). The
     * PULSES start times 0.30 and 2.09 match heartbeat cues in SOUNDS, and 1.50 matches the
     * boundary between the first two shots.
     */
    public static final float PULSE_LENGTH = 0.55F;
    public static final float PULSE_SHAKE = 0.16F;
    public static final float PULSE_RING_FROM = 1.4F;
    public static final float PULSE_RING_TO = 3.6F;

    public static final float SHOCK_RADIUS = 19.0F;
    public static final float SHOCK_LENGTH = 0.95F;

    /** Pulse envelope: a quick rise at each pulse, then a quadratic fall over PULSE_LENGTH; the eruption adds one more. */
    public static float pulse(float t) {
        // The result starts at 0, so a t outside every window returns 0; every term is at most 1,
        // so the result stays in [0, 1].
        float v = 0;
        // The windows are 0.30–0.85, 1.50–2.05 and 2.09–2.64, which do not overlap. Where windows
        // do overlap, the larger term wins and the terms are not added.
        for (float p : PULSES) {
            final float d = t - p;
            // Pulses that have not started (d < 0) or have finished (d >= 0.55) are skipped. At
            // the closing edge k would already be 0, so dropping it causes no jump.
            if (d < 0 || d >= PULSE_LENGTH) continue;
            // k falls linearly from 1 to 0 across the window; squaring it below gives the
            // quadratic fall.
            final float k = 1.0F - d / PULSE_LENGTH;
            // The attack factor grows linearly over the first 0.04 s, so the value is 0 exactly at
            // a pulse start. Example t = 0.32: d = 0.02, attack = 0.5, k = 0.9636, k² ≈ 0.929, and
            // the value is ≈ 0.464. At t = 0.60: k = 0.4545, and the value is ≈ 0.207.
            v = Math.max(v, k * k * Math.min(1.0F, d / 0.04F));
        }

        // The eruption term uses the ERUPTION beat, so moving that constant moves this term, but
        // not the matching curve keys.
        final float d = t - ERUPTION;
        // Same half-open window as the pulses: the term covers 3.05 up to 3.60, which is EMERGE.
        if (d >= 0 && d < PULSE_LENGTH) {
            final float k = 1.0F - d / PULSE_LENGTH;
            // There is no attack ramp, so the envelope jumps straight to 1 at t = 3.05. Example t
            // = 3.325: d = 0.275, k = 0.5, and the value is 0.25.
            v = Math.max(v, k * k);
        }
        // Returns the strongest term active at t, or 0 if no term is active.
        return v;
    }
}
