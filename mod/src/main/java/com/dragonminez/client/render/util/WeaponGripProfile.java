package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * How a held weapon sits in the fist: an offset from the hand bone, in blocks, and a turn, in
 * degrees, given for the right hand. The left hand mirrors it across the body's middle plane.
 */
public enum WeaponGripProfile {
    /** The blade leaves the fist pointing forward, the edge down. */
    SWORD(0.0F, -0.5625F, -0.0625F, -90.0F, 0.0F, 0.0F);

    private final float x;
    private final float y;
    private final float z;
    private final float pitch;
    private final float yaw;
    private final float roll;

    WeaponGripProfile(float x, float y, float z, float pitch, float yaw, float roll) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    /** Moves the pose from the hand bone to the grip of the weapon. */
    public void apply(PoseStack pose, boolean rightHand) {
        float side = rightHand ? 1.0F : -1.0F;
        pose.m_252880_(x * side, y, z);
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw * side));
        pose.m_252781_(Axis.f_252403_.m_252977_(roll * side));
    }

    /** The offset for a hand: x mirrored for the left. */
    public float[] offset(boolean rightHand) {
        return new float[]{rightHand ? x : -x, y, z};
    }

    /** The turn for a hand, degrees (pitch, yaw, roll): yaw and roll mirrored for the left. */
    public float[] rotation(boolean rightHand) {
        float side = rightHand ? 1.0F : -1.0F;
        return new float[]{pitch, yaw * side, roll * side};
    }
}
