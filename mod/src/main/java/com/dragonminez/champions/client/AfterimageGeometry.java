/*
 * Builds a separate bone tree from a baked GeckoLib model, so animating the copy leaves the shared
 * original untouched. copy walks each top-level bone through copyBone, which recreates the bone
 * under its new parent, copies its transforms and recurses into the children.
 */
package com.dragonminez.champions.client;

import java.util.ArrayList;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class AfterimageGeometry {
    private AfterimageGeometry() {
    }

    public static BakedGeoModel copy(BakedGeoModel source) {
        ArrayList<GeoBone> roots = new ArrayList<>();
        for (GeoBone root : source.topLevelBones()) roots.add(copyBone(root, null));
        return new BakedGeoModel(roots, source.properties());
    }

    private static GeoBone copyBone(GeoBone source, GeoBone parent) {
        GeoBone bone = new GeoBone(parent, source.getName(), source.getMirror(), source.getInflate(), source.shouldNeverRender(), source.getReset());
        bone.setPivotX(source.getPivotX());
        bone.setPivotY(source.getPivotY());
        bone.setPivotZ(source.getPivotZ());

        // The saved initial snapshot is preferred over the live rotation, offset and scale, so a
        // source already posed by an animation is copied in its rest pose; without a snapshot the
        // current values are used.
        BoneSnapshot initial = source.getInitialSnapshot();
        bone.setRotX(initial == null ? source.getRotX() : initial.getRotX());
        bone.setRotY(initial == null ? source.getRotY() : initial.getRotY());
        bone.setRotZ(initial == null ? source.getRotZ() : initial.getRotZ());
        bone.setPosX(initial == null ? source.getPosX() : initial.getOffsetX());
        bone.setPosY(initial == null ? source.getPosY() : initial.getOffsetY());
        bone.setPosZ(initial == null ? source.getPosZ() : initial.getOffsetZ());
        bone.setScaleX(initial == null ? source.getScaleX() : initial.getScaleX());
        bone.setScaleY(initial == null ? source.getScaleY() : initial.getScaleY());
        bone.setScaleZ(initial == null ? source.getScaleZ() : initial.getScaleZ());

        // The cube objects themselves are reused, not duplicated; only the bone hierarchy is new.
        bone.getCubes().addAll(source.getCubes());
        for (GeoBone child : source.getChildBones()) bone.getChildBones().add(copyBone(child, bone));
        // Runs after the children are attached, making the copied values this bone's own rest pose
        // and clearing its change flags.
        bone.saveInitialSnapshot();
        bone.resetStateChanges();
        return bone;
    }
}
