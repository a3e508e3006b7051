/*
 * Shows the flow FX model at an animation and time chosen by the caller rather than by its own
 * clock. `sample()` stores an animation name and tick. `render()` then places and orients the
 * model at a point facing a direction and draws it through a shared lazily created renderer into
 * its own buffer. The GeckoLib controller plays the sampled animation and holds its last frame.
 * Its overridden tick hook substitutes the sampled tick, so the frame drawn is set only by the
 * last `sample()` call.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.fight.client.FightEffects;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Client-only GeckoLib object that renders the flow FX model at an externally sampled
 *  animation and tick. */
final class FlowFxPresentation implements GeoAnimatable {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/flow_fx.geo.json");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/fx/flow_fx.animation.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/flow_fx.png");
    /**
     * Shared by all instances and filled on demand, one entry per distinct animation name.
     */
    private static final Map<String, RawAnimation> ANIMS = new HashMap<>();
    /**
     * Created on the first render and reused by every instance afterwards.
     */
    private static Renderer renderer;
    /**
     * A private buffer so this draw can be flushed on its own without touching the caller's
     * buffers.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(1 << 16);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private String animation = "";
    private double tick;

    void sample(String animation, double tick) {
        // A null name becomes empty, which `render()` skips; a non-finite tick becomes 0 and a
        // negative one is clamped to 0.
        this.animation = animation == null ? "" : animation;
        this.tick = Double.isFinite(tick) ? Math.max(0.0, tick) : 0.0;
    }

    void render(PoseStack pose, Vec3 at, Vec3 dir) {
        if (animation.isEmpty()) return;
        if (renderer == null) renderer = new Renderer();
        double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // For a direction of (0,0,1) the yaw is 0, so the model is turned 180 degrees; pitch is
        // positive when the direction points up.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(dir.f_82480_, h));
        // The push and matching pop leave the caller's pose unchanged.
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
        renderer.render(pose, this, buffers, FightEffects.light(TEXTURE), null, 15728880);
        // Flushing here draws the model while this pose is still applied and frees the buffer for
        // the next call.
        buffers.m_109911_();
        pose.m_85849_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition length is 0, so switching names swaps instantly; play-and-hold keeps the
        // last frame once the sampled tick passes the end.
        controllers.add(new AnimationController<>(this, "flow_fx", 0, state -> state.setAndContinue(
                ANIMS.computeIfAbsent(animation, name -> RawAnimation.begin().thenPlayAndHold(name)))) {
            @Override
            /* While GeckoLib is resetting the tick its own value is used; otherwise the
             * running animation is driven by the sampled tick. */
            protected double adjustTick(double ignored) {
                // The reset flag is read before the super call, which can change it.
                boolean resetting = shouldResetTick;
                double normal = super.adjustTick(ignored);
                return !resetting && currentAnimation != null ? FlowFxPresentation.this.tick : normal;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Returns the sampled tick, not a running clock.
     */
    @Override
    public double getTick(Object object) { return tick; }

    /**
     * Every instance uses the same model, texture and animation files.
     */
    private static final class Model extends GeoModel<FlowFxPresentation> {
        @Override public ResourceLocation getModelResource(FlowFxPresentation animatable) { return MODEL; }
        @Override public ResourceLocation getTextureResource(FlowFxPresentation animatable) { return TEXTURE; }
        @Override public ResourceLocation getAnimationResource(FlowFxPresentation animatable) { return ANIMATION; }
    }

    private static final class Renderer extends GeoObjectRenderer<FlowFxPresentation> {
        private final FightEffects.Debris detritos = new FightEffects.Debris();

        /**
         * Built once with the single shared model mapping.
         */
        Renderer() { super(new Model()); }

        @Override
        public void preRender(PoseStack poseStack, FlowFxPresentation animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
            /* Record the current pose as the object transform, without the default offset. */
            objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
            detritos.apply(model);
        }

        @Override
        public RenderType getRenderType(FlowFxPresentation animatable, ResourceLocation texture,
                                         MultiBufferSource bufferSource, float partialTick) {
            // Uses the same lighting render type that `render()` passes for this texture.
            return FightEffects.light(texture);
        }
    }
}
