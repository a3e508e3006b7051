/*
 * Turns a bone transform into a client world position. point samples 0.625 below the bone origin
 * in bone space, pivot samples the origin itself, and both add the transformed offset to the
 * interpolated actor position.
 */
package com.dragonminez.champions.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Converts a bone's render space into a client world position relative to the interpolated actor. */
public final class ChampionsHandSpace {
    private static final float FIRST_PERSON_THIRD_PERSON_Y = -0.625F;

    private ChampionsHandSpace() {
    }

    public static Vec3 point(Matrix4f actorToHandInverse, Matrix4f handMatrix, Vec3 interpolatedActor) {
        return at(actorToHandInverse, handMatrix, interpolatedActor, FIRST_PERSON_THIRD_PERSON_Y);
    }

    public static Vec3 pivot(Matrix4f actorToHandInverse, Matrix4f handMatrix, Vec3 interpolatedActor) {
        return at(actorToHandInverse, handMatrix, interpolatedActor, 0.0F);
    }

    /**
     * The inverse is copied before multiplying, so callers' matrices stay unchanged, and w is
     * dropped. With identity matrices, point yields the actor position plus (0, -0.625, 0).
     */
    private static Vec3 at(Matrix4f actorToHandInverse, Matrix4f handMatrix, Vec3 interpolatedActor, float down) {
        Vector4f handSpace = new Matrix4f(actorToHandInverse).mul(handMatrix).transform(new Vector4f(0.0F, down, 0.0F, 1.0F));
        return interpolatedActor.m_82520_(handSpace.x, handSpace.y, handSpace.z);
    }
}
