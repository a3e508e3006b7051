/*
 * Renders the prestige effect entity through GeckoLib, taking its texture from the entity's
 * variant. Normal rendering does not draw right away. It copies the current pose matrices and the
 * model-view matrix and queues a callback on PlayerEffectQueue, keyed by squared distance. When
 * the queue runs the callback, the deferred flag sends the call straight to the inherited render,
 * using the copied matrices and a private buffer source. That buffer is drawn out while the scoped
 * render state and model-view are in place. During drawing, actuallyRender scales the model by the
 * owner's body scale and tints the reward variant.
 */
package com.dragonminez.champions.prestige.client;

import com.dragonminez.champions.prestige.PrestigeFxEntity;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.render.util.ScopedModelView;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PrestigeFxRenderer extends GeoEntityRenderer<PrestigeFxEntity> {

    public PrestigeFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<PrestigeFxEntity>() {
            @Override public ResourceLocation getModelResource(PrestigeFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/prestigio_fx.geo.json");
            }
            @Override public ResourceLocation getTextureResource(PrestigeFxEntity e) {
                // Only variant 1 selects the "recompensa" texture; every other variant value gets
                // "ascensao".
                String kind = e.variant() == 1 ? "recompensa" : "ascensao";
                return ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "textures/entity/fx/prestigio_fx_" + kind + ".png");
            }
            @Override public ResourceLocation getAnimationResource(PrestigeFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "animations/entity/fx/prestigio_fx.animation.json");
            }
        });
        this.f_114477_ = 0f;
    }

    /** Set while the queued render calls through to the normal renderer. */
    private boolean deferred;

    @Override
    public void m_7392_(PrestigeFxEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Without this flag, the queued callback's call back into this method would queue itself
        // again rather than draw.
        if (deferred) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }

        // Capture the current matrices and queue the render as a cinematic ki attack,
        // sorted by squared distance from the camera.
        Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
        // The matrices are copied because the live pose stack is changed again after this method
        // returns, long before the queued callback runs.
        Matrix3f normal = new Matrix3f(poseStack.m_85850_().m_252943_());
        Matrix4f camera = new Matrix4f(RenderSystem.getModelViewMatrix());
        // This is the squared length of the pose's translation, which saves a square root and is
        // enough for sorting. A translation of (3, 4, 0) gives 25.
        double distance = pose.getTranslation(new Vector3f()).lengthSquared();

        // The callback ignores its own camStack and matrix arguments and draws only with the
        // values captured above.
        PlayerEffectQueue.addCinematicKiAttack(distance, (camStack, matrix) -> {
            PoseStack stack = new PoseStack();
            stack.m_85850_().m_252922_().set(pose);
            stack.m_85850_().m_252943_().set(normal);
            // This buffer source is separate from the one passed in, so its geometry is sent by
            // own.m_109911_() inside the try, while the scoped state and camera model-view are
            // still active.
            MultiBufferSource.BufferSource own = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());
            try (ScopedRenderState ignored = new ScopedRenderState();
                 ScopedModelView camModel = new ScopedModelView(camera)) {
                // The flag is set only around the nested call, and the finally block clears it
                // even if rendering throws, so later renders are queued again.
                deferred = true;
                super.m_7392_(entity, entityYaw, partialTick, stack, own, packedLight);
                own.m_109911_();
            } finally {
                deferred = false;
            }
        });
    }

    @Override
    public RenderType getRenderType(PrestigeFxEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_234338_(texture);
    }

    @Override
    protected void applyRotations(PrestigeFxEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // The rotationYaw argument is replaced with the entity's own m_146908_() value.
        super.applyRotations(entity, poseStack, ageInTicks, entity.m_146908_(), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, PrestigeFxEntity animatable, BakedGeoModel model,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        // Scale with the owner's body.
        float k = PrestigeCinematicClient.bodyScale(
                animatable.m_9236_().m_6815_(animatable.ownerId()));
        // The isReRender guard applies the scale once per model pass. The 0.001 tolerance skips
        // the call when the owner's scale is effectively 1.
        if (!isReRender && Math.abs(k - 1f) > 0.001f) poseStack.m_85841_(k, k, k);

        if (animatable.variant() == 1) {
            // Tint the reward variant with the entity's color.
            int c = animatable.color();
            // The color is unpacked as 0xRRGGBB into 0–1 channels. For example, 0xFF8000 gives red
            // 1.0, green about 0.502 and blue 0. Any alpha byte above bit 23 is ignored.
            red = ((c >> 16) & 0xFF) / 255f;
            green = ((c >> 8) & 0xFF) / 255f;
            blue = (c & 0xFF) / 255f;
        }
        // The incoming packedLight and packedOverlay are replaced by fixed values for every render
        // of this entity.
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                isReRender, partialTick, 15728880, OverlayTexture.f_118083_,
                red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(PrestigeFxEntity animatable) {
        // With a maximum of 0, the entity never tips over when it dies.
        return 0f;
    }
}
