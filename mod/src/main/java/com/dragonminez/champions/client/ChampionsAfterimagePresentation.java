/*
 * Draws a tinted afterimage of the human race model frozen at one frame of a named animation clip.
 * A caller sets the clip and tick with sample, then calls render, which lazily builds one shared
 * renderer, sets its tint, places and turns the model, and flushes the draw through a private
 * buffer at once. The controller plays the named clip while adjustTick swaps in the sampled tick,
 * and the model hides matching bones on each pass.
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

final class ChampionsAfterimagePresentation implements GeoAnimatable {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/human.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/ultimate_next.animation.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/skills/champions_afterimage.png");
    /**
     * Case-insensitive whole-name match: names starting with "cf_" or containing armor, layer,
     * tail, item or qol, so "TailBase" is hidden but "Head" is not.
     */
    private static final Pattern HIDDEN = Pattern.compile("(?i)(cf_.*|.*(armor|layer|tail|item|qol).*)");
    /**
     * One RawAnimation per clip name, built on first use and reused by every instance.
     */
    private static final Map<String, RawAnimation> CLIPS = new HashMap<>();
    private static Renderer renderer;
    /**
     * Backs an immediate buffer source, so this draw never mixes with the level's shared buffers.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(65536);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private String clip = "";
    private double tick;

    void sample(String clip, double tick) {
        this.clip = clip;
        // NaN and infinite ticks become 0 and negative ones clamp to 0, e.g. -3 gives 0.
        this.tick = Double.isFinite(tick) ? Math.max(0.0, tick) : 0.0;
    }

    void render(PoseStack pose, Vec3 at, Vec3 direction, float scale, int rgb, float alpha) {
        // Skips near-invisible draws (0.004 is about one 8-bit colour step) and instances never
        // sampled, whose clip is still empty.
        if (alpha <= 0.004F || clip.isEmpty()) return;
        if (renderer == null) renderer = new Renderer();
        // Alpha is folded into the colour channels while the tint's own alpha stays 1; e.g. rgb
        // 0x80FF00 at alpha 0.5 gives about 0.25, 0.5, 0.
        renderer.tint = Color.ofRGBA(((rgb >> 16) & 0xFF) / 255.0F * alpha, ((rgb >> 8) & 0xFF) / 255.0F * alpha, (rgb & 0xFF) / 255.0F * alpha, 1.0F);
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Turns the model about the vertical axis to face along the direction; (0, 0, -1) gives 0
        // radians and (1, 0, 0) gives -π/2.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(-direction.f_82479_, -direction.f_82481_)));
        pose.m_85841_(scale, scale, scale);
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
        RenderType type = RenderType.m_110488_(TEXTURE);
        // 15728880 packs the maximum block and sky light, so the afterimage ignores world
        // lighting.
        renderer.render(pose, this, buffers, type, buffers.m_6299_(type), 15_728_880);
        // Ends the batch before the pose is popped, so the vertices are drawn with this pose and
        // the shared buffer is empty again.
        buffers.m_109911_();
        pose.m_85849_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No transition time; the handler always plays the current clip and holds its last frame.
        controllers.add(new AnimationController<>(this, "afterimage", 0, state -> state.setAndContinue(CLIPS.computeIfAbsent(clip, name -> RawAnimation.begin().thenPlayAndHold(name)))) {
            @Override
            protected double adjustTick(double ignored) {
                // Captured before super.adjustTick, which may clear the flag.
                boolean resetting = this.shouldResetTick;
                double normal = super.adjustTick(ignored);
                // On a reset or before any animation is set, the normal tick lets the controller
                // start the clip; otherwise the sampled tick replaces it, freezing the pose there.
                return resetting || this.currentAnimation == null ? normal : ChampionsAfterimagePresentation.this.tick;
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

    private static final class Model extends AfterimageModel<ChampionsAfterimagePresentation> {
        @Override
        public ResourceLocation getModelResource(ChampionsAfterimagePresentation animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(ChampionsAfterimagePresentation animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(ChampionsAfterimagePresentation animatable) {
            return ANIMATION;
        }

        @Override
        public void setCustomAnimations(ChampionsAfterimagePresentation animatable, long instanceId, AnimationState<ChampionsAfterimagePresentation> state) {
            super.setCustomAnimations(animatable, instanceId, state);
            // Runs every animation pass; hiding changes only this model's isolated copy.
            for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                if (HIDDEN.matcher(bone.getName()).matches()) bone.setHidden(true);
            }
        }
    }

    private static final class Renderer extends GeoObjectRenderer<ChampionsAfterimagePresentation> {
        private Color tint = Color.WHITE;

        Renderer() {
            super(new Model());
        }

        @Override
        public void preRender(PoseStack poseStack, ChampionsAfterimagePresentation animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int overlay, float red, float green, float blue, float alpha) {
            // Only records the current pose matrix; no extra translation is applied, so the
            // placement from render is used as is.
            objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
        }

        @Override
        public RenderType getRenderType(ChampionsAfterimagePresentation animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
            return RenderType.m_110488_(texture);
        }

        @Override
        public Color getRenderColor(ChampionsAfterimagePresentation animatable, float partialTick, int packedLight) {
            // The same tint is returned for every draw until the next render call replaces it.
            return tint;
        }
    }
}
