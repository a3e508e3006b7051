package com.dragonminez.champions.bossfight.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Base de renderer pra entidades do BossFight: passa o overlay e a rotação de morte pelo BossSemVermelho. */
public abstract class BossGeoRenderer<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T> {

    protected BossGeoRenderer(EntityRendererProvider.Context ctx, GeoModel<T> model) {
        super(ctx, model);
    }

    /**
     * Both overlay overloads go through BossSemVermelho.overlay, so either call path gives the
     * same result.
     */
    @Override
    public int getPackedOverlay(T entity, float u) { return BossSemVermelho.overlay(super.getPackedOverlay(entity, u)); }

    @Override
    public int getPackedOverlay(T entity, float u, float nah) { return BossSemVermelho.overlay(super.getPackedOverlay(entity, u, nah)); }

    /** Rotação máxima da death animation (graus). */
    @Override
    protected float getDeathMaxRotation(T entity) { return BossSemVermelho.morteMax(super.getDeathMaxRotation(entity)); }
}
