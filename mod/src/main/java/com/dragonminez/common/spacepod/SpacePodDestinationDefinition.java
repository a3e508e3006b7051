package com.dragonminez.common.spacepod;

import net.minecraft.world.phys.Vec3;

/**
 * A place the space pod flies to.
 *
 * @param id           destination id
 * @param label        name shown, a translation key when {@code translatable}
 * @param translatable whether {@code label} is a translation key
 * @param dimension    dimension id the pod lands in
 * @param iconIndex    icon in the destination atlas
 * @param iconTexture  icon texture, or empty for the atlas
 * @param x            landing x, or null to keep the traveller's
 * @param y            landing y, or null to keep the traveller's
 * @param z            landing z, or null to keep the traveller's
 * @param visible      whether the destination is listed while still locked
 * @param unlockRules  when the destination is open to a player
 */
public record SpacePodDestinationDefinition(String id, String label, boolean translatable, String dimension,
        int iconIndex, String iconTexture, Double x, Double y, Double z, boolean visible,
        SpacePodUnlockExpression unlockRules) {

    /** Where a traveller now at {@code current} lands: the given coordinates, the traveller's elsewhere. */
    public Vec3 resolvePosition(Vec3 current) {
        Vec3 from = current == null ? Vec3.f_82478_ : current;
        return new Vec3(x != null ? x : from.f_82479_, y != null ? y : from.f_82480_, z != null ? z : from.f_82481_);
    }
}
