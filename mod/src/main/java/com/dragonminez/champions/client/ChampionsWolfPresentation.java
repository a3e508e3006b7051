/*
 * Poses and draws the wolf-fang model for an ultimate at a world position, with GeckoLib clips
 * chosen by a caller-supplied animation tick rather than by wall time. A caller first calls sample
 * with the current tick, then render; the controller, the bone offsets and getTick all read the
 * stored time field. The GeckoLib renderer and the vertex buffer are static and shared by every
 * instance, while each instance keeps its own animation cache and per-bone offset bookkeeping.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsWave3UltimateChoreography;
import com.dragonminez.champions.combat.ChampionsWolfFangPath;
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
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

final class ChampionsWolfPresentation implements GeoAnimatable {
    static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/skills/sp_wolffang.geo.json");
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/skills/sp_wolffang.png");
    static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/skills/sp_wolffang.animation.json");
    private static final Map<String, RawAnimation> CLIPS = Map.of(
            "howl", RawAnimation.begin().thenPlayAndHold("howl"),
            "run", RawAnimation.begin().thenLoop("run"),
            "leap", RawAnimation.begin().thenPlayAndHold("leap"),
            "bite", RawAnimation.begin().thenPlayAndHold("bite"));
    /**
     * Clip lengths in ticks; adjustTick clamps the clip's tick just below these, so leap at tick
     * 30 plays at 23.999.
     */
    private static final Map<String, Double> LENGTHS = Map.of(
            "howl", 20.0, "run", 8.0, "leap", 24.0, "bite", 12.0);
    /**
     * Created on the first render call, then shared by all instances.
     */
    private static Renderer renderer;
    private static final BufferBuilder BUFFER = new BufferBuilder(65_536);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Per bone name: the rotation last written and the extra offset added on top of it.
     */
    private final Map<String, double[]> extras = new HashMap<>();

    private double time;

    void sample(double animationTick) {
        // A non-finite tick such as NaN or infinity becomes 0, so the clip lookup and look offsets
        // always get a finite time.
        time = Double.isFinite(animationTick) ? animationTick : 0.0;
    }

    void render(PoseStack pose, Vec3 position, Vec3 velocity, double pitchDegrees,
                double rollDegrees, float scale) {
        // Scales near zero draw nothing and leave the pose untouched.
        if (scale <= 0.001F) return;
        if (renderer == null) renderer = new Renderer();
        pose.m_85836_();
        pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
        // Yaw in radians faces the model along its velocity; a velocity of (0, 0, 1) gives
        // atan2(-0, -1), a half turn.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(-velocity.f_82479_, -velocity.f_82481_)));
        pose.m_252781_(Axis.f_252529_.m_252977_((float) pitchDegrees));
        pose.m_252781_(Axis.f_252403_.m_252977_((float) rollDegrees));
        pose.m_85841_(scale, scale, scale);
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
        // 15728880 equals 0xF000F0, the same full-bright light value as FULL_BRIGHT_LIGHT in the
        // world-text renderer.
        renderer.render(pose, this, buffers, RenderType.m_110458_(TEXTURE), null,
                15728880);
        // The batch is drawn at once, so the shared buffer is free for the next call.
        buffers.m_109911_();
        pose.m_85849_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "wolf", 0, state -> state.setAndContinue(
                CLIPS.get(ChampionsWolfFangPath.clip(time).name()))) {
            @Override
            protected double adjustTick(double tick) {
                // Read before super.adjustTick, which can clear the reset flag.
                boolean resetting = shouldResetTick;
                double normal = super.adjustTick(tick);
                // While the controller resets, or before any clip is set, GeckoLib's own tick is
                // kept.
                if (resetting || currentAnimation == null) return normal;
                ChampionsWolfFangPath.Clip clip = ChampionsWolfFangPath.clip(ChampionsWolfPresentation.this.time);
                // Pins playback to the clip tick from the sampled time; a clip name missing from
                // LENGTHS clamps to 0.999.
                return Math.max(0.0, Math.min(clip.tick(),
                        LENGTHS.getOrDefault(clip.name(), 1.0) - 0.001));
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        return time;
    }

    private static final class Model extends GeoModel<ChampionsWolfPresentation> {
        @Override
        public ResourceLocation getModelResource(ChampionsWolfPresentation animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ChampionsWolfPresentation animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ChampionsWolfPresentation animatable) {
            return ANIMATION;
        }

        @Override
        public void setCustomAnimations(ChampionsWolfPresentation animatable, long instanceId,
                AnimationState<ChampionsWolfPresentation> state) {
            super.setCustomAnimations(animatable, instanceId, state);
            double t = animatable.time;
            // Procedural look offsets, applied after super() has sampled the clip.
            double weight = t >= 38.0 && t < 130.0 ? lookWeight(t) : 0.0;
            // The tail bones turn the opposite way and lag by 2 and 4 ticks behind the neck and
            // head.
            look(animatable, "pescoco", 2.2 * ChampionsWolfFangPath.smoothTurn(t) * weight);
            look(animatable, "cabeca", 2.6 * ChampionsWolfFangPath.smoothTurn(t) * weight);
            look(animatable, "cauda1", -2.5 * ChampionsWolfFangPath.smoothTurn(t - 2.0) * weight);
            look(animatable, "cauda2", -2.5 * ChampionsWolfFangPath.smoothTurn(t - 4.0) * weight);
        }

        private void look(ChampionsWolfPresentation animatable, String name, double degrees) {
            CoreGeoBone bone = getAnimationProcessor().getBone(name);
            if (bone == null) return;
            // NaN as the first stored rotation never equals any value, so the first frame takes
            // the bone's own rotation as its base.
            double[] last = animatable.extras.computeIfAbsent(name,
                    ignored -> new double[] {Double.NaN, 0.0});
            // If the bone still holds the value written last frame, the clip did not overwrite it,
            // so the old offset is taken off to stop it building up; a bone at 0.6 after writing
            // 0.5 + 0.1 gives base 0.5.
            double base = bone.getRotY() == last[0] ? last[0] - last[1] : bone.getRotY();
            float extra = (float) Math.toRadians(degrees);
            bone.setRotY((float) base + extra);
            last[0] = bone.getRotY();
            last[1] = extra;
        }
    }

    private static final class Renderer extends GeoObjectRenderer<ChampionsWolfPresentation> {
        Renderer() {
            super(new Model());
        }

        @Override
        public void preRender(PoseStack poseStack, ChampionsWolfPresentation animatable,
                BakedGeoModel model,
                MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                float partialTick, int packedLight, int packedOverlay, float red, float green,
                float blue, float alpha) {
            // Keep the full current pose transform as the object's render translation.
            objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
        }

        @Override
        public RenderType getRenderType(ChampionsWolfPresentation animatable, ResourceLocation texture,
                MultiBufferSource bufferSource, float partialTick) {
            return RenderType.m_110458_(texture);
        }
    }

    /**
     * Rising progress over ticks 38 to 44 times one minus progress over 124 to 130, so the turn
     * fades in and out at the ends of that span.
     */
    private static double lookWeight(double t) {
        return ChampionsWave3UltimateChoreography.progress(t, 38.0, 44.0)
                * (1.0 - ChampionsWave3UltimateChoreography.progress(t, 124.0, 130.0));
    }
}
