/*
 * GeckoLib renderer for FusionFxEntity. The model and animation are fixed, the texture is picked
 * by the entity's variant, and the model is drawn at a fixed packed light with no overlay, no
 * shadow and no death tilt. preRender and renderFinal bracket each first-pass render with
 * FusionFxSoft.prepare and FusionFxSoft.capture. When FusionFxSoft is enabled, culling tests a
 * fixed tall box around the entity.
 */
package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.fusion.FusionFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FusionFxRenderer extends GeoEntityRenderer<FusionFxEntity> {

    /**
     * Indexed by variant clamped to 0..2, so variant 5 uses "potara_verde" and -1 uses "metamoru".
     */
    private static final String[] TEX = {"metamoru", "potara_amarelo", "potara_verde"};

    public FusionFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            @Override public ResourceLocation getModelResource(FusionFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/fusao_fx.geo.json");
            }
            @Override public ResourceLocation getTextureResource(FusionFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "textures/entity/fx/fusao_fx_" + TEX[Math.max(0, Math.min(2, e.variant()))] + ".png");
            }
            @Override public ResourceLocation getAnimationResource(FusionFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "animations/entity/fx/fusao_fx.animation.json");
            }
        });
        // A zero shadow radius means no ground shadow is drawn.
        this.f_114477_ = 0F;
    }

    @Override
    public net.minecraft.client.renderer.RenderType getRenderType(FusionFxEntity e, ResourceLocation tex,
                                                                  MultiBufferSource buf, float pt) {
        // The render type depends only on the texture; the buffer and partial tick are ignored.
        return net.minecraft.client.renderer.RenderType.m_234338_(tex);
    }

    @Override
    protected void applyRotations(FusionFxEntity e, PoseStack ps, float ageInTicks,
                                  float rotationYaw, float pt) {
        // Passes the entity's current yaw in place of the supplied rotationYaw.
        super.applyRotations(e, ps, ageInTicks, e.m_146908_(), pt);
    }

    @Override
    public void actuallyRender(PoseStack ps, FusionFxEntity e, BakedGeoModel model,
                               net.minecraft.client.renderer.RenderType type, MultiBufferSource buf,
                               com.mojang.blaze3d.vertex.VertexConsumer vc,
                               boolean isReRender, float pt, int light, int ov, float r, float g, float b, float a) {
        // Replaces the incoming light and overlay, so the effect looks the same in any
        // surroundings and never shows a hurt tint.
        super.actuallyRender(ps, e, model, type, buf, vc, isReRender, pt, 0xF000F0, OverlayTexture.f_118083_, r, g, b, a);
    }

    @Override
    protected float getDeathMaxRotation(FusionFxEntity e) {
        return 0;
    }

    @Override
    public void preRender(PoseStack ps, FusionFxEntity e, BakedGeoModel model, MultiBufferSource buffers,
                          com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float pt,
                          int light, int ov, float r, float g, float b, float a) {
        super.preRender(ps, e, model, buffers, buffer, isReRender, pt, light, ov, r, g, b, a);
        // Re-render passes skip prepare, so it runs once per render call.
        if (!isReRender) FusionFxSoft.prepare(model);
    }

    @Override
    public void renderFinal(PoseStack ps, FusionFxEntity e, BakedGeoModel model, MultiBufferSource buffers,
                            com.mojang.blaze3d.vertex.VertexConsumer buffer, float pt, int light, int ov,
                            float r, float g, float b, float a) {
        super.renderFinal(ps, e, model, buffers, buffer, pt, light, ov, r, g, b, a);
        // capture runs after the parent's renderFinal, with the same partial tick.
        FusionFxSoft.capture(e, model, pt);
    }

    @Override
    public boolean m_5523_(FusionFxEntity e, net.minecraft.client.renderer.culling.Frustum frustum,
                           double camX, double camY, double camZ) {
        // In soft mode the distance check still applies. After it, a box 10 blocks wide, from 1
        // below to 18 above the entity position, replaces the entity's own bounds in the frustum
        // test. An entity at y 64 is kept while any part of y 63..82 is in view.
        if (!FusionFxSoft.enabled()) return super.m_5523_(e, frustum, camX, camY, camZ);
        if (!e.m_6000_(camX, camY, camZ)) return false;
        net.minecraft.world.phys.Vec3 p = e.m_20182_();
        return frustum.m_113029_(new net.minecraft.world.phys.AABB(
                p.f_82479_ - 5.0, p.f_82480_ - 1.0, p.f_82481_ - 5.0,
                p.f_82479_ + 5.0, p.f_82480_ + 18.0, p.f_82481_ + 5.0));
    }
}
