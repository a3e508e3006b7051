/*
 * Renders the dash-clash effect entity as a GeckoLib model whose geometry, texture and animation
 * come from fixed resources in the dragonminez namespace. Each frame it applies debris to the
 * baked model, draws with the render type that FightEffects.light supplies, and replaces the
 * passed light and overlay. It turns the model round when the client-side effect state says it is
 * flipped.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.DashClashFxEntity;
import com.dragonminez.champions.fight.client.FightEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DashClashFxRenderer extends GeoEntityRenderer<DashClashFxEntity> {
    /**
     * A single Debris instance belongs to the renderer, so every effect entity drawn by this
     * renderer shares it, and it is handed the baked model on each render call.
     */
    private final FightEffects.Debris detritos = new FightEffects.Debris();

    public DashClashFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(DashClashFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/dash_clash_fx.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(DashClashFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/dash_clash_fx.png");
            }

            @Override
            public ResourceLocation getAnimationResource(DashClashFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "animations/entity/fx/dash_clash_fx.animation.json");
            }
        });
        this.f_114477_ = 0.0F;
    }

    @Override
    public RenderType getRenderType(DashClashFxEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        return FightEffects.light(texture);
    }

    @Override
    protected void applyRotations(DashClashFxEntity entity, PoseStack pose, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // fxState can return null, and then no flip is added.
        DashClashFxEntity.FxState fx = DashClashAnimationClient.fxState(entity);
        // The passed rotationYaw is ignored in favour of the entity's own rotation, plus 180
        // degrees when flipped, so an entity at 30 degrees is drawn facing 210.
        super.applyRotations(entity, pose, ageInTicks,
                entity.m_146908_() + (fx != null && fx.flipped() ? 180.0F : 0.0F),
                partialTick);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, DashClashFxEntity animatable, BakedGeoModel model,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               boolean isReRender, float partialTick, int packedLight, int ignoredOverlay,
                               float red, float green, float blue, float alpha) {
        // Debris is applied to the model before the super call renders it, so the rendered bones
        // reflect it in the same frame.
        this.detritos.apply(model);
        // Always drawn at full brightness.
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, 15728880, OverlayTexture.f_118083_,
                red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(DashClashFxEntity animatable) {
        // Zero keeps GeckoLib from tilting the model as a dying entity.
        return 0.0F;
    }
}
