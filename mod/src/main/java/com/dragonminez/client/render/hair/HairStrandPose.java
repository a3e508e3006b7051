/*
 * Builds a hair strand's pose: authored chains per-segment rotations, starting from the root
 * angles, into a unit direction and an orientation for each segment, optionally adding time-driven
 * sway and a dynamic curve that grow towards the tip. points turns those directions and
 * per-segment lengths into joint positions starting at a root. overlap estimates a small extra
 * amount from a cube's size and its bend angles, and the per-segment curve arrays from authored
 * hold bend values of that kind.
 */
package com.dragonminez.client.render.hair;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class HairStrandPose {
    /**
     * Sway amplitude in degrees at full tip weight; the Z sway uses half of it.
     */
    private static final float MICRO_SWAY = 4.0f;
    /**
     * Per-segment phase offset, so neighbouring segments sway out of step.
     */
    private static final float SEGMENT_PHASE = 0.6f;

    private HairStrandPose() {}

    /**
     * Builds per-segment directions and orientations from the root rotation and the authored
     * curves, adding a time-based sway and inertia that grow towards the tip.
     */
    static AuthoredPose authored(int segmentCount, int strandId, float rootX, float rootY, float rootZ,
                                 float curveX, float curveY, float curveZ, float taper, float time,
                                 float animationSpeed, float animationIntensity,
                                 float dynamicCurveX, float dynamicCurveZ) {
        // The segment count is clamped to 1..50; 0 gives 1 and 80 gives 50.
        int segments = Math.max(1, Math.min(segmentCount, 50));
        Vector3f[] directions = new Vector3f[segments];
        Quaternionf[] orientations = new Quaternionf[segments];
        float[] effectiveX = new float[segments];
        float[] effectiveZ = new float[segments];

        Quaternionf rotation = new Quaternionf()
                .rotateX((float) Math.toRadians(rootX))
                .rotateY((float) Math.toRadians(rootY))
                .rotateZ((float) Math.toRadians(rootZ));

        for (int i = 0; i < segments; i++) {
            // Segment 0 uses only the root rotation, and its effective curve entries stay 0.
            if (i > 0) {
                // For i ≥ 1 the weight is i / segments × taper; with 4 segments and taper 1 it is
                // 0.25, 0.5 and 0.75, never reaching the full taper.
                float tipWeight = ((float) i) / segments * taper;
                float segmentX = curveX;
                float segmentZ = curveZ;
                // time of 0 turns off both sway and dynamic curve, which gives the static authored
                // shape.
                if (time != 0f) {
                    // strandId × 13 shifts the phase of each strand, so strands do not move in
                    // unison.
                    float phase = time * animationSpeed + strandId * 13.0f + i * SEGMENT_PHASE;
                    segmentX += Mth.m_14031_(phase) * MICRO_SWAY * animationIntensity * tipWeight
                            + dynamicCurveX * tipWeight;
                    segmentZ += Mth.m_14089_(phase * 0.7f) * MICRO_SWAY * 0.5f * animationIntensity * tipWeight
                            + dynamicCurveZ * tipWeight;
                }

                effectiveX[i] = segmentX;
                effectiveZ[i] = segmentZ;
                // The rotation accumulates, so each segment's bend compounds on all earlier ones;
                // curveY is applied per segment without sway.
                rotation.rotateX((float) Math.toRadians(segmentX))
                        .rotateY((float) Math.toRadians(curveY))
                        .rotateZ((float) Math.toRadians(segmentZ));
            }

            orientations[i] = new Quaternionf(rotation).normalize();
            // A segment's direction is +Y under the accumulated rotation.
            directions[i] = new Vector3f(0f, 1f, 0f).rotate(rotation).normalize();
        }

        return new AuthoredPose(directions, orientations, effectiveX, effectiveZ);
    }

    static Vector3f[] points(Vector3f root, Vector3f[] directions, float[] lengths) {
        // Produces one more point than directions, and lengths needs at least as many entries as
        // directions.
        Vector3f[] points = new Vector3f[directions.length + 1];
        points[0] = new Vector3f(root);
        for (int i = 0; i < directions.length; i++) {
            points[i + 1] = new Vector3f(points[i]).fma(lengths[i], directions[i]);
        }
        return points;
    }

    /**
     * Overlap estimate from the cube's half extents and its bend angles in degrees, plus a small
     * margin.
     */
    static float overlap(float cubeWidth, float cubeDepth, float effectiveCurveX, float effectiveCurveZ) {
        // Absolute angles in degrees are converted to radians before Mth.m_14031_; the Z bend
        // scales the half width and the X bend scales the half depth.
        float cx = Math.abs(effectiveCurveX) * (float) (Math.PI / 180.0);
        float cz = Math.abs(effectiveCurveZ) * (float) (Math.PI / 180.0);
        return cubeWidth / 2.0f * Mth.m_14031_(cz) + cubeDepth / 2.0f * Mth.m_14031_(cx) + 0.015f;
    }

    /**
     * All four arrays are indexed by segment.
     */
    record AuthoredPose(Vector3f[] directions, Quaternionf[] orientations,
                        float[] segmentCurveX, float[] segmentCurveZ) {}
}
