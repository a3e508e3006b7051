/*
 * Hands GeckoLib the altar's geometry, texture and animation files. Each getter ignores the altar
 * passed in and returns a fixed location, so every altar shares one model and one animation set.
 */
package com.dragonminez.client.init.blocks.model;

import com.dragonminez.client.init.blocks.renderer.DragonAltarAnimatable;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DragonAltarModel extends GeoModel<DragonAltarAnimatable> {

    public static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/block/dragon_altar.geo.json");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/block/dragon_altar.png");
    /**
     * No getter here returns GLOW; the renderer's Glow layer reads it directly to build its
     * emissive render type.
     */
    public static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/block/dragon_altar_glowmask.png");
    public static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/block/dragon_altar.animation.json");

    @Override
    public ResourceLocation getModelResource(DragonAltarAnimatable altar) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(DragonAltarAnimatable altar) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DragonAltarAnimatable altar) {
        return ANIMATION;
    }
}
