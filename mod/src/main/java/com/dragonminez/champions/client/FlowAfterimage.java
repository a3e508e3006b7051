/*
 * Renders a tinted, animated copy of the human race model at a chosen position, yaw, scale and
 * animation frame. A caller sets the clip and tick with sample, then calls render. The animation
 * controller plays and holds that clip, and its adjusted tick is replaced by the sampled tick, so
 * the pose stays frozen at that moment. One lazily created Renderer and one BufferBuilder are
 * shared by every instance, and the renderer's tint field carries the colour of the current call.
 * Bones matching HIDDEN are hidden on every animation pass.
 */
package com.dragonminez.champions.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

final class FlowAfterimage implements GeoAnimatable {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "geo/entity/races/human.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "animations/entity/races/flow.animation.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/entity/skills/champions_afterimage.png");
    /**
     * Case-insensitive; matches names starting with cf_ or containing armor, layer, tail, item or
     * qol anywhere, such as tail1.
     */
    private static final Pattern HIDDEN = Pattern.compile("(?i)(cf_.*|.*(armor|layer|tail|item|qol).*)");
    /**
     * One RawAnimation per clip name, shared by all instances; nothing in the shown code removes
     * entries.
     */
    private static final Map<String, RawAnimation> CLIPS = new HashMap<>();
    private static Renderer renderer;
    /**
     * A private buffer with 65536 bytes of initial capacity, so each render can flush its own
     * batch immediately.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(1 << 16);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private String clip = "";
    private double tick;

    void sample(String animation, double animationTick) {
        this.clip = animation == null ? "" : animation;
        // Non-finite ticks fall back to 0, and negative ones clamp to 0.
        tick = Double.isFinite(animationTick) ? Math.max(0.0, animationTick) : 0.0;
    }

    void render(PoseStack poses, Vec3 position, float bodyYaw, float scale, int color, float alpha) {
        // Skips near-zero alpha and instances that have not yet been sampled with a clip.
        if (alpha <= 0.004F || clip.isEmpty()) return;
        if (renderer == null) renderer = new Renderer();
        // Alpha scales the RGB channels while the tint alpha stays 1; colour 0xFF8000 at alpha 0.5
        // gives (0.5, 0.25, 0).
        renderer.tint = Color.ofRGBA(((color >> 16) & 255) / 255.0F * alpha, ((color >> 8) & 255) / 255.0F * alpha,
                (color & 255) / 255.0F * alpha, 1.0F);
        poses.m_85836_();
        poses.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        poses.m_85841_(scale, scale, scale);
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
        RenderType type = RenderType.m_110488_(TEXTURE);
        // 15728880 is packed full block and sky light, so surrounding light does not shade the
        // copy.
        renderer.render(poses, this, buffers, type, buffers.m_6299_(type), 15728880);
        // Ending the batch here draws immediately, before the pose is popped and before another
        // call changes the shared tint.
        buffers.m_109911_();
        poses.m_85849_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "flow_afterimage", 0, state ->
                state.setAndContinue(CLIPS.computeIfAbsent(clip, name -> RawAnimation.begin().thenPlayAndHold(name)))
        ) {
            @Override
            protected double adjustTick(double current) {
                // shouldResetTick must be read before super.adjustTick runs, because that call can
                // clear it. On a reset the standard value is kept so the controller restarts;
                // otherwise the sampled tick replaces it.
                boolean resetting = shouldResetTick;
                double standard = super.adjustTick(current);
                if (!resetting && currentAnimation != null) return FlowAfterimage.this.tick;
                return standard;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        return tick;
    }

    private static final class Model extends AfterimageModel<FlowAfterimage> {
        @Override
        public ResourceLocation getModelResource(FlowAfterimage animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(FlowAfterimage animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(FlowAfterimage animatable) {
            return ANIMATION;
        }

        @Override
        public void setCustomAnimations(FlowAfterimage animatable, long instanceId,
                                        AnimationState<FlowAfterimage> state) {
            // Hiding runs after the parent's custom animations on every pass, so the pattern
            // applies to each frame.
            super.setCustomAnimations(animatable, instanceId, state);
            for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                if (HIDDEN.matcher(bone.getName()).matches()) bone.setHidden(true);
            }
        }
    }

    private static final class Renderer extends GeoObjectRenderer<FlowAfterimage> {
        private Color tint = Color.WHITE;

        Renderer() {
            super(new Model());
        }

        @Override
        public void preRender(PoseStack poseStack, FlowAfterimage animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              boolean isReRender, float partialTick, int packedLight,
                              int packedOverlay, float red, float green, float blue, float alpha) {
            // Only records the current pose matrix as objectRenderTranslations; nothing else from
            // the parent's pre-render step runs here.
            objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
        }

        @Override
        public RenderType getRenderType(FlowAfterimage animatable, ResourceLocation texture,
                                        MultiBufferSource bufferSource, float partialTick) {
            // Uses the same texture-based render type that render passes in, ignoring the buffer
            // source and partial tick.
            return RenderType.m_110488_(texture);
        }

        @Override
        public Color getRenderColor(FlowAfterimage animatable, float partialTick, int packedLight) {
            // Returns the tint set by the most recent render call.
            return tint;
        }
    }
}
