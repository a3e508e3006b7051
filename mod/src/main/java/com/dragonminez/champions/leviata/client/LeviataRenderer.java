/*
 * Draws the current scene's creatures as GeckoLib models after particles each frame. It takes the
 * frame from LeviataClient, orders its creatures, samples each slot's pose through LeviataMotion,
 * and pushes clip, time and lock blend into a cached instance for that slot before rendering it
 * with a fade-in tint. Shader fog is widened for the draw and restored afterwards. Missing model
 * or texture resources stop all rendering until clear() runs.
 */
package com.dragonminez.champions.leviata.client;

import com.dragonminez.champions.leviata.LeviataClientView;
import com.dragonminez.champions.leviata.LeviataMotion;
import com.dragonminez.champions.leviata.LeviataScene;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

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
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LeviataRenderer implements GeoAnimatable {
    /**
     * One instance per slot keeps its animation controller and fade-in start time across frames;
     * entries whose slot leaves the scene are removed at the end of each render, so a returning
     * slot fades in again.
     */
    private static final Map<Integer, LeviataRenderer> OBJECTS = new HashMap<>();
    private static final BufferBuilder BUFFER = new BufferBuilder(256 * 1024);
    private static final ResourceLocation GEO = asset("geo/entity/leviata.geo.json");
    private static final ResourceLocation ANIMATION = asset("animations/entity/leviata.animation.json");
    private static final ResourceLocation TEXTURE = asset("textures/entity/leviata/leviata.png");
    /**
     * Latched true when assets are missing, so the lookup and error log happen once; only clear()
     * resets it.
     */
    private static boolean missing;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final long born = System.nanoTime() / 1_000_000L;
    private final Renderer renderer = new Renderer();
    private String clip = "animation.leviata.idle";
    /**
     * Animation position in game ticks, set each frame from the published animation time.
     */
    private double tick;
    private double attackLockBlend;
    private boolean jump;

    private static ResourceLocation asset(String path) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", path);
    }

    /**
     * Drops every cached instance and re-arms the asset check, so the next render with a frame
     * tries again.
     */
    public static void clear() {
        OBJECTS.clear();
        missing = false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // All work happens once per frame at this stage; other stages return at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        LeviataClientView.Frame frame = LeviataClient.frame();
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a frame, without the client's player and level fields, or after
        // assets were found missing.
        if (frame == null || mc.f_91074_ == null || mc.f_91073_ == null || missing) {
            return;
        }
        if (mc.m_91098_().m_213713_(GEO).isEmpty() || mc.m_91098_().m_213713_(TEXTURE).isEmpty()) {
            missing = true;
            LogUtils.getLogger().error("Leviata model resources missing; isolated delivery assets must be integrated");
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        Vec3 target = mc.f_91074_.m_20318_(event.getPartialTick());
        // Copied so the order can change without touching the scene; the comparator is reversed,
        // so creatures with the largest key are drawn first.
        List<LeviataScene.Creature> draws = new ArrayList<>(frame.scene().creatures());
        draws.sort(Comparator.<LeviataScene.Creature>comparingDouble(c ->
                target.m_82520_(c.x(), c.y(), c.z()).m_82557_(camera)).reversed());
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog start and end are raised to at least 160 and 720 for these draws, never lowered; the
        // saved values come back in the finally block even if rendering throws.
        RenderSystem.setShaderFogStart(Math.max(fogStart, 160f));
        RenderSystem.setShaderFogEnd(Math.max(fogEnd, 720f));
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            for (LeviataScene.Creature published : draws) {
                // The published entry only supplies order and slot; the drawn pose comes from
                // LeviataMotion sampling the frame for that slot.
                LeviataScene.Creature c = LeviataMotion.sample(frame, published.slot());
                // Slots outside 0 to 7 are skipped after sampling and never get a cached instance.
                if (c.slot() < 0 || c.slot() >= 8) continue;
                LeviataRenderer object = OBJECTS.computeIfAbsent(c.slot(), s -> new LeviataRenderer());
                object.clip = c.animation();
                // Milliseconds become game ticks at 50 ms each, e.g. 1000 ms gives 20.0.
                object.tick = c.animationTimeMs() / 50.0d;
                object.attackLockBlend = c.attackLockBlend();
                // Only slot 0 takes the jumpscare treatment: instant full tint and the pinned,
                // lock-blended strike pose in Model.
                object.jump = frame.scene().jumpscare() && c.slot() == 0;
                PoseStack pose = event.getPoseStack();
                Vec3 at = target.m_82520_(c.x(), c.y(), c.z()).m_82546_(camera);
                pose.m_85836_();
                try {
                    pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
                    // Yaw is applied as 180 minus the published yaw, then pitch, then a uniform
                    // scale, each composed onto the pose in that order.
                    pose.m_252781_(Axis.f_252436_.m_252977_(180f - c.yawDeg()));
                    pose.m_252781_(Axis.f_252529_.m_252977_(c.pitchDeg()));
                    pose.m_85841_(c.scale(), c.scale(), c.scale());
                    // Fade-in runs from the instance's creation: 1500 ms for slots above 0 in the
                    // COMMITTED phase, 4500 ms otherwise, capped at 1; the jumpscare slot starts
                    // at 1.
                    float emerge = object.jump ? 1f : Math.min(1f,
                            ((float) (System.nanoTime() / 1_000_000L - object.born)) /
                                    (frame.scene().phase() == LeviataScene.Phase.COMMITTED && c.slot() > 0 ? 1_500f : 4_500f));
                    // Smoothstep easing: at 1125 ms of a 4500 ms fade, 0.25 becomes 0.25 × 0.25 ×
                    // (3 − 0.5) = 0.15625, while 0.5 stays 0.5.
                    emerge = emerge * emerge * (3f - 2f * emerge);
                    // The phase tint is scaled by the eased fade and read back by getRenderColor
                    // during this render.
                    object.renderer.tint = LeviataMotion.presenceTint(frame.scene().phase()) * emerge;
                    MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
                    RenderType type = RenderType.m_110458_(TEXTURE);
                    object.renderer.render(pose, object, buffers, type, buffers.m_6299_(type), 15728880);
                    buffers.m_109911_();
                } finally {
                    pose.m_85849_();
                }
            }
            // Pruning uses the published slots, so a cached instance survives only while its slot
            // is still in the scene.
            Set<Integer> slots = new HashSet<>();
            draws.forEach(c -> slots.add(c.slot()));
            OBJECTS.keySet().removeIf(slot -> !slots.contains(slot));
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // Clips ending in nadar, idle or ameacar loop; every other clip plays once and holds its
        // last frame, with no transition time.
        registrar.add(new AnimationController<LeviataRenderer>(this, "leviata", 0, state -> state.setAndContinue(
                clip.endsWith("nadar") || clip.endsWith("idle") || clip.endsWith("ameacar")
                        ? RawAnimation.begin().thenLoop(clip) : RawAnimation.begin().thenPlayAndHold(clip))) {
            // The reset flag is read before super runs, so the value on entry decides. On a reset
            // or with no current animation the library's own tick is used; otherwise the slot's
            // tick from the scene drives playback, keeping the clip in step with the published
            // time.
            @Override protected double adjustTick(double normalTick) {
                boolean reset = this.shouldResetTick;
                double normal = super.adjustTick(normalTick);
                return reset || this.currentAnimation == null ? normal : LeviataRenderer.this.tick;
            }
        });
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    @Override public double getTick(Object related) { return tick; }

    private static final class Model extends GeoModel<LeviataRenderer> {
        @Override public ResourceLocation getModelResource(LeviataRenderer object) { return GEO; }
        @Override public ResourceLocation getTextureResource(LeviataRenderer object) { return TEXTURE; }
        @Override public ResourceLocation getAnimationResource(LeviataRenderer object) { return ANIMATION; }
        @Override public void setCustomAnimations(LeviataRenderer object, long instanceId, AnimationState<LeviataRenderer> state) {
            super.setCustomAnimations(object, instanceId, state);
            // Only the ataque_mortal clip on the jumpscare slot gets these adjustments, applied
            // after the library has posed the authored animation.
            if (object.clip.equals("animation.leviata.ataque_mortal") && object.jump) {
                CoreGeoBone root = getAnimationProcessor().getBone("root");
                if (root != null) {
                    // Pin the root to the model origin during the jumpscare strike.
                    root.setPosX(0f); root.setPosY(0f); root.setPosZ(0f);
                }
                // Fade the authored rotations out as the attack locks on.
                float remain = (float) (1.0d - object.attackLockBlend);
                // Rotations of root and cabeca are scaled by the remaining share: attackLockBlend
                // 0.75 keeps 25% of each angle and 1.0 zeroes it; missing bones are skipped.
                for (String name : new String[] {"root", "cabeca"}) {
                    CoreGeoBone bone = getAnimationProcessor().getBone(name);
                    if (bone != null) {
                        bone.setRotX(bone.getRotX() * remain);
                        bone.setRotY(bone.getRotY() * remain);
                        bone.setRotZ(bone.getRotZ() * remain);
                    }
                }
            }
        }
    }

    /**
     * Each cached instance owns one renderer; tint is written just before every render call, and
     * the glowing layer is added on construction.
     */
    private static final class Renderer extends GeoObjectRenderer<LeviataRenderer> {
        float tint = 1f;
        Renderer() {
            super(new Model());
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
        }
        /**
         * Tint sets red, green and blue equally with alpha fixed at 1, so fading scales the colour
         * rather than the opacity.
         */
        @Override public Color getRenderColor(LeviataRenderer object, float partial, int light) {
            return Color.ofRGBA(tint, tint, tint, 1f);
        }
        @Override public void preRender(PoseStack stack, LeviataRenderer object, BakedGeoModel model, MultiBufferSource buffers,
                                        VertexConsumer consumer, boolean rerender, float partial, int light, int overlay,
                                        float red, float green, float blue, float alpha) {
            // Does no more than store a copy of the pose stack's current matrix as
            // objectRenderTranslations; super is not called.
            objectRenderTranslations = new Matrix4f(stack.m_85850_().m_252922_());
        }
    }
}
