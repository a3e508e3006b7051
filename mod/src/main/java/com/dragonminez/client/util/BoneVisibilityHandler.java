package com.dragonminez.client.util;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Mostra e esconde os ossos de armadura do modelo do jogador antes de um quadro: os ossos de
 * cada encaixe só aparecem enquanto o encaixe tem um item. (O Armourer's Workshop soma as suas
 * regras por um mixin no fim de {@link #updateVisibility}.)
 */
public final class BoneVisibilityHandler {
    /** The armour bones of each slot. */
    static final String[][] ARMOR_BONES = {
            {"armorHead"}, {"armorBody", "armorRightArm", "armorLeftArm"},
            {"armorRightLeg", "armorLeftLeg", "armorWaist"}, {"armorRightBoot", "armorLeftBoot"}};
    static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private BoneVisibilityHandler() {
    }

    public static void updateVisibility(BakedGeoModel model, AbstractClientPlayer player, GeoRenderLayer<?> optionalLayer) {
        if (model == null || player == null) {
            return;
        }
        for (int i = 0; i < SLOTS.length; i++) {
            ItemStack stack = player.m_6844_(SLOTS[i]);
            boolean worn = stack != null && !stack.m_41619_();
            for (String name : ARMOR_BONES[i]) {
                model.getBone(name).ifPresent(bone -> bone.setHidden(!worn));
            }
        }
    }

    /** Whether a bone is one of the armour bones. */
    public static boolean isArmorBone(GeoBone bone) {
        for (String[] names : ARMOR_BONES) {
            for (String name : names) {
                if (name.equals(bone.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
