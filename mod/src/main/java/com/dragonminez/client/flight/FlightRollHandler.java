package com.dragonminez.client.flight;

import net.minecraft.util.Mth;

/**
 * O giro da câmera do jogador local no voo rápido: uma virada do mouse inclina a vista, e a
 * inclinação volta aos poucos ao nível quando a virada para.
 */
public final class FlightRollHandler {
    /** Largest bank, in degrees. */
    public static final float MAX_ROLL = 30.0F;
    /** Degrees of bank per degree of yaw turned in a tick. */
    public static final float ROLL_PER_YAW = 0.6F;
    /** Share of the bank kept each tick with no turn. */
    public static final float DECAY = 0.85F;

    private static float roll;
    private static float lastRoll;

    private FlightRollHandler() {
    }

    /** Adds the bank of a yaw turn (degrees), capped at {@link #MAX_ROLL}. */
    public static void addYaw(float yawDelta) {
        roll = Mth.m_14036_(roll + yawDelta * ROLL_PER_YAW, -MAX_ROLL, MAX_ROLL);
    }

    /** Once per tick: remembers the bank for interpolation and eases it towards level. */
    public static void tick() {
        lastRoll = roll;
        roll *= DECAY;
        if (Math.abs(roll) < 0.01F) {
            roll = 0.0F;
        }
    }

    /** Clears the bank at once. */
    public static void reset() {
        roll = 0.0F;
        lastRoll = 0.0F;
    }

    public static boolean hasActiveRoll() {
        return roll != 0.0F || lastRoll != 0.0F;
    }

    /** The bank between the last two ticks. */
    public static float getRoll(float partialTick) {
        return Mth.m_14179_(partialTick, lastRoll, roll);
    }
}
