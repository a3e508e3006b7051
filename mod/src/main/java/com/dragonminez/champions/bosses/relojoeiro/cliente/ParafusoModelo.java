/*
 * Gives every screw entity the same fixed geometry, texture and animation files in the dragonminez
 * namespace, whatever the instance.
 */
package com.dragonminez.champions.bosses.relojoeiro.cliente;

import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroParafusoEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class ParafusoModelo extends GeoModel<RelojoeiroParafusoEntity> {

    private static final ResourceLocation GEO = id("geo/entity/relojoeiro_parafuso.geo.json");
    private static final ResourceLocation TEX = id("textures/entity/relojoeiro/parafuso.png");
    private static final ResourceLocation ANIM = id("animations/entity/relojoeiro_parafuso.animation.json");

    /**
     * Builds each path in the dragonminez namespace.
     */
    private static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    @Override
    public ResourceLocation getModelResource(RelojoeiroParafusoEntity parafuso) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(RelojoeiroParafusoEntity parafuso) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(RelojoeiroParafusoEntity parafuso) {
        return ANIM;
    }
}
