/*
 * Builds the transform that places one dragon bone along ChampionsDragonPath. Each section sits
 * behind the head point by its manifestation distance and is oriented by the path's tangent and
 * right vector. Position and orientation are taken relative to the head, then turned into the
 * frame of the given axis.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsDragonManifestation;
import com.dragonminez.champions.combat.ChampionsDragonPath;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ChampionsDragonBonePose {
    private ChampionsDragonBonePose() {}

    public static boolean isSection(String name) {
        // head and bone41 count as sections even without a positive distance.
        return "head".equals(name) || "bone41".equals(name) || ChampionsDragonManifestation.distance(name) > 0D;
    }

    public static Matrix4f frame(double time, String name, double scale, Vec3 axis) {
        double head = ChampionsDragonPath.distanceAt(time);
        // The bone distance is scaled and divided by 16, so a distance of 32 at scale 2 puts the
        // bone 4 units behind the head point.
        double distance = head - ChampionsDragonManifestation.distance(name) * scale / 16D;
        // The offset is measured from the head's path point, so a bone with zero distance sits at
        // the origin.
        Vec3 offset = ChampionsDragonPath.point(distance).m_82546_(ChampionsDragonPath.point(head));
        Vec3 forward = ChampionsDragonPath.smoothTangent(distance);
        Vec3 right = ChampionsDragonPath.stableRight(distance);
        Vec3 back = right.m_82537_(forward).m_82541_();
        offset = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, offset);
        right = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, right);
        forward = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, forward);
        back = ChampionsUltimateDefinition.relative(Vec3.f_82478_, axis, back);
        // The columns map the bone's local x, y and z axes to right, forward and back, and the
        // offset becomes the translation.
        Matrix4f frame = new Matrix4f()
                .m00((float) right.f_82479_).m01((float) right.f_82480_).m02((float) right.f_82481_)
                .m10((float) forward.f_82479_).m11((float) forward.f_82480_).m12((float) forward.f_82481_)
                .m20((float) back.f_82479_).m21((float) back.f_82480_).m22((float) back.f_82481_)
                .m30((float) offset.f_82479_).m31((float) offset.f_82480_).m32((float) offset.f_82481_);
        if ("head".equals(name)) {
            // Only the head gets this extra quarter turn about its local x axis.
            frame.rotateX((float) (Math.PI / 2D));
        }
        // Scaling is applied on the local side, so model geometry is scaled before it is placed.
        return frame.scale((float) scale);
    }
}
