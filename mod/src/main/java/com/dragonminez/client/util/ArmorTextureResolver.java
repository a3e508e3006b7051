package com.dragonminez.client.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A textura de uma peça de armadura: textures/armor/<item>_layer_1.png do mod do item, ou a
 * camada 2 para as calças, como o jogo separa as camadas de armadura.
 */
public final class ArmorTextureResolver {
    private ArmorTextureResolver() {
    }

    public static ResourceLocation resolve(String modId, String itemId, EquipmentSlot slot, ItemStack stack) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        String namespace = modId == null || modId.isBlank() ? "dragonminez" : modId;
        int layer = slot == EquipmentSlot.LEGS ? 2 : 1;
        return ResourceLocation.fromNamespaceAndPath(namespace, "textures/armor/" + itemId + "_layer_" + layer + ".png");
    }
}
