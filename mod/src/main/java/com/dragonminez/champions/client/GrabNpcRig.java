/*
 * Accepts only models in the dragonminez namespace under the sagas or races folders, plus one
 * named enemy model. It then requires seven named bones, each with the expected parent, the
 * expected pivot and zero rest rotation.
 */
package com.dragonminez.champions.client;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class GrabNpcRig {

    private GrabNpcRig() { }

    // Only models sharing the standard humanoid bone layout can play the grab clips.
    public static boolean supports(ResourceLocation resource,
                                   Function<String, CoreGeoBone> bones) {
        if (resource == null
                || !resource.m_135827_().equals("dragonminez")) {
            return false;
        }
        String model = resource.m_135815_();
        if (!model.startsWith("geo/entity/sagas/")
                && !model.startsWith("geo/entity/races/")
                && !model.equals("geo/entity/enemies/robotxv.geo.json")) {
            return false;
        }
        // Pivots are checked with mirrored X for each side: for example right_arm must sit at (5,
        // 22) under waist and left_arm at (-5, 22). Any failed bone short-circuits to false.
        return bone(bones, "root", null, 0, 0)
                && bone(bones, "waist", "root", 0, 12)
                && bone(bones, "head", "waist", 0, 24)
                && bone(bones, "right_arm", "waist", 5, 22)
                && bone(bones, "left_arm", "waist", -5, 22)
                && bone(bones, "right_leg", "root", 1.9F, 12)
                && bone(bones, "left_leg", "root", -1.9F, 12);
    }

    /**
     * root must have no parent, and every other bone must have the named parent. Pivot Z and all
     * three rest rotations must be within 0.0001 of zero, and a missing rest snapshot fails.
     */
    private static boolean bone(Function<String, CoreGeoBone> bones,
                                String name, String parent,
                                float x, float y) {
        CoreGeoBone bone = bones.apply(name);
        if (bone == null
                || (parent == null ? bone.getParent() != null
                : bone.getParent() == null
                || !parent.equals(bone.getParent().getName()))) {
            return false;
        }
        BoneSnapshot rest = bone.getInitialSnapshot();
        return Math.abs(bone.getPivotX() - x) < 0.0001F
                && Math.abs(bone.getPivotY() - y) < 0.0001F
                && Math.abs(bone.getPivotZ()) < 0.0001F
                && rest != null
                && Math.abs(rest.getRotX()) < 0.0001F
                && Math.abs(rest.getRotY()) < 0.0001F
                && Math.abs(rest.getRotZ()) < 0.0001F;
    }
}
