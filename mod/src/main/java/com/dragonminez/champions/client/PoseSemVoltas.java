package com.dragonminez.champions.client;

import java.util.Map;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

/** Snaps GeckoLib bone rotations to the side nearest their rest pose, without editing model data. */
public final class PoseSemVoltas {
    private static final double VOLTA = Math.PI * 2.0;

    private PoseSemVoltas() {
    }

    /** Returns {@code angle} minus the whole-turn count that brings it closest to {@code reference}. */
    static double perto(double angle, double reference) {
        // Subtracts the whole turns that bring the angle nearest the reference. Example: angle
        // 7.0, reference 0 gives 7.0/6.283 ≈ 1.11, which rounds to 1 turn, so 7.0 − 6.283 ≈ 0.717.
        // Math.rint rounds an exact tie, π away from the reference, to the even turn count.
        return angle - VOLTA * Math.rint((angle - reference) / VOLTA);
    }

    /**
     * Picks the rotation closest to the reference: the original, the whole-turn-shifted one, or the
     * equivalent flipped one. The original is kept when it is already as close as the others.
     */
    public static float[] semVoltas(float rotX, float rotY, float rotZ, float refX, float refY, float refZ) {
        // NaN or infinite input is returned unchanged, because the distance sums below would
        // become NaN and no comparison would hold.
        if (!Float.isFinite(rotX) || !Float.isFinite(rotY) || !Float.isFinite(rotZ)) {
            return new float[]{rotX, rotY, rotZ};
        }

        double nearX = perto(rotX, refX);
        double nearY = perto(rotY, refY);
        double nearZ = perto(rotZ, refZ);
        // Second candidate: the triple (x+π, π−y, z+π) gives the same orientation, so it may land
        // nearer the rest pose than the plain shifted one.
        double flipX = perto(rotX + Math.PI, refX);
        double flipY = perto(Math.PI - rotY, refY);
        double flipZ = perto(rotZ + Math.PI, refZ);

        double near = Math.abs(nearX - refX) + Math.abs(nearY - refY) + Math.abs(nearZ - refZ);
        double flip = Math.abs(flipX - refX) + Math.abs(flipY - refY) + Math.abs(flipZ - refZ);
        double defined = Math.abs(rotX - refX) + Math.abs(rotY - refY) + Math.abs(rotZ - refZ);
        // The 1e-4 margin keeps the original whenever only float rounding separates it from a
        // shifted candidate, so already-near rotations are left alone.
        if (defined <= Math.min(near, flip) + 1.0e-4) {
            return new float[]{rotX, rotY, rotZ};
        }
        return near <= flip
                ? new float[]{(float) nearX, (float) nearY, (float) nearZ}
                : new float[]{(float) flipX, (float) flipY, (float) flipZ};
    }

    /** Updates animated snapshots in place, using each bone's initial rotation as the reference. */
    public static void aplicar(Map<String, CoreGeoBone> bones, Map<String, BoneSnapshot> snapshots) {
        if (snapshots == null) return;
        for (Map.Entry<String, BoneSnapshot> entry : snapshots.entrySet()) {
            BoneSnapshot current = entry.getValue();
            if (current == null) continue;
            CoreGeoBone bone = bones == null ? null : bones.get(entry.getKey());
            BoneSnapshot initial = bone == null ? null : bone.getInitialSnapshot();
            // A missing bone or initial snapshot uses zero as the reference angle.
            float initX = initial == null ? 0.0F : initial.getRotX();
            float initY = initial == null ? 0.0F : initial.getRotY();
            float initZ = initial == null ? 0.0F : initial.getRotZ();
            float[] rot = semVoltas(current.getRotX(), current.getRotY(), current.getRotZ(), initX, initY, initZ);
            // Writes only when a value changed, so unaffected snapshots are not updated.
            if (rot[0] != current.getRotX() || rot[1] != current.getRotY() || rot[2] != current.getRotZ()) {
                current.updateRotation(rot[0], rot[1], rot[2]);
            }
        }
    }
}
