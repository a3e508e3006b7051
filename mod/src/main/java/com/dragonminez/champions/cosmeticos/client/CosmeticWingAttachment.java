/*
 * Offsets and scales a wing model against a body bone and lowers it while airborne, in proportion
 * to how far the bone chain leans away from upright.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

final class CosmeticWingAttachment {
    private CosmeticWingAttachment() {
    }

    static void apply(PoseStack pose, GeoBone body, double dx, double dy, double dz, double scale,
                      boolean airborne) {
        // Clearance is multiplied by scale before the divide by 16, so the drop shrinks with
        // smaller wings.
        pose.m_85837_(-dx / 16.0, (dy - clearance(body, airborne) * scale) / 16.0, dz / 16.0);
        pose.m_85841_((float) scale, (float) scale, (float) scale);
        pose.m_85837_(0.0, -1.40625, -0.125);
    }

    // Rebaixamento suave (até 5 unidades) conforme o corpo se inclina durante o voo.
    static double clearance(GeoBone body, boolean airborne) {
        if (!airborne) {
            return 0.0;
        }
        Vector3f upright = new Vector3f(0.0F, 1.0F, 0.0F);
        // Walks from the body out through every parent, so rotations of ancestor bones also tilt
        // the up vector.
        for (GeoBone bone = body; bone != null; bone = bone.getParent()) {
            upright.rotateX(bone.getRotX()).rotateY(bone.getRotY()).rotateZ(bone.getRotZ());
        }
        // tilt is 0 when upright and 1 when flat; tilt 0.5 gives progress 0.5 and a clearance of
        // 2.5.
        double tilt = 1.0 - (double) upright.y * upright.y;
        double progress = Math.max(0.0, Math.min(1.0, (tilt - 0.25) / 0.5));
        return 5.0 * progress * progress * (3.0 - 2.0 * progress);
    }
}
