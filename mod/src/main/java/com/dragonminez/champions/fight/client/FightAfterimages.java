package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.client.AfterimageModel;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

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

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightAfterimages implements GeoAnimatable {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/human.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/skills/champions_afterimage.png");
    private static final ResourceLocation PRIMARY = ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/combat.animation.json");

    private static final Pattern HIDDEN = Pattern.compile("(?i)(cf_.*|.*(armor|layer|tail|item|qol).*)");

    public static final int BLUE = 0x5AA8FF;
    public static final double NEAR = 2.2;

    /**
     * @param at     Momento del vuelo/corte, en {@link FightClock}
     * @param feet   Pies del clon, en coordenadas del mundo
     * @param yaw    Orientación del cuerpo, en grados
     * @param clip   Clip del cuerpo congelado en la pose del vuelo
     * @param pose   Tick del vuelo dentro del clip (los negativos se toman como 0)
     * @param rgb    Color de la estela
     * @param alpha  Opacidad inicial, decae de forma cuadrática
     * @param ticks  Duración total de juego de la estela
     * @param scale  Escala del cuerpo
     * @param shield Id de la entidad protegida junto a la que se atenúa la estela (-1: ninguna)
     * @param corpo  Quaternion del giro del cuerpo (x,y,z,w) + traslación de
     *               pelvis (x,y,z, bloques) fijos en la pose del pase; null si el cuerpo quieto
     * @param fade   Distancia suave del clon a la cámara (near0,far0) y a la
     *               entidad protegida (nearE,farE); null: sin desvanecimiento suave
     */
    public record Echo(float at, Vec3 feet, float yaw, String clip, double pose,
                       int rgb, float alpha, float ticks, float scale, int shield,
                       float[] corpo, float[] fade) {

        public Echo(float at, Vec3 feet, float yaw, String clip, double pose,
                    int rgb, float alpha, float ticks, float scale, int shield) {
            this(at, feet, yaw, clip, pose, rgb, alpha, ticks, scale, shield, null, null);
        }
    }

    private static final List<Echo> ECHOES = new ArrayList<>();
    private static final List<FightAfterimages> POOL = new ArrayList<>();
    private static final Map<String, RawAnimation> CLIPS = new HashMap<>();
    private static final BufferBuilder BUFFER = new BufferBuilder(65536);
    private static Renderer renderer;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private String clip = "";
    private double tick;

    private FightAfterimages() {
    }

    /** Encola una estela manual (clones directos a la API). Solo el cliente. */
    public static void spawn(Echo echo) {
        // Echoes without feet or clip are dropped silently, because rendering and the clip lookup
        // need both.
        if (echo == null || echo.feet() == null || echo.clip() == null) return;
        ECHOES.add(echo);
    }

    /**
     * Clon de desvanecimiento: el cuerpo congelado un instante en la pose
     * dada del clip, en azul.
     */
    public static void vanish(float at, Vec3 feet, float yaw, String clip, double pose,
                              float scale) {
        // Fixed vanish look: blue, opacity 0.42, four ticks, no shielded entity.
        spawn(new Echo(at, feet, yaw, clip, pose, BLUE, 0.42F, 4F, scale, -1));
    }

    /** Limpia el campo. Solo el cliente. */
    public static void clear() {
        ECHOES.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase prunes, and an empty queue skips reading the clock.
        if (event.phase != TickEvent.Phase.END || ECHOES.isEmpty()) return;
        float now = FightClock.tick();
        // Removal waits one tick past the echo's length. Rendering already skips an echo once u
        // reaches ticks, so this margin only delays removal.
        ECHOES.removeIf(echo -> now - echo.at() > echo.ticks() + 1f);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ECHOES.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        Vec3 cam = event.getCamera().m_90583_();
        float now = FightClock.now();
        float partial = event.getPartialTick();

        int used = 0;
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            for (Echo echo : ECHOES) {
                float u = now - echo.at();
                // A negative u is an echo scheduled ahead of the clock. It stays queued and starts
                // drawing once the clock reaches its moment.
                if (u < 0f || u >= echo.ticks()) continue;

                // A fade array with fewer than four entries counts as no fade.
                float[] fd = echo.fade() != null && echo.fade().length >= 4 ? echo.fade() : null;

                // Sin fade, el clon se oculta cerca de la cámara; con fade,
                // se desvanece suave según su distancia a la cámara.
                double dc = echo.feet().m_82520_(0.0, 0.9 * echo.scale(), 0.0)
                        .m_82554_(cam);
                // Without fade, the echo is cut off when a point 0.9 blocks above its feet, not
                // scaled, is within NEAR (2.2) blocks of the camera.
                if (fd == null && echo.feet().m_82520_(0.0, 0.9, 0.0).m_82554_(cam) < NEAR) continue;

                // Quadratic decay. For vanish (0.42, 4 ticks) at u = 2, k = 0.5 and alpha = 0.105.
                float k = 1f - u / echo.ticks();
                float alpha = echo.alpha() * k * k;

                if (fd != null) {
                    alpha *= (float) suave(fd[0], fd[1], dc);
                }

                // Se atenúa cerca de la entidad protegida.
                if (echo.shield() >= 0) {
                    Entity her = level.m_6815_(echo.shield());
                    if (her != null && fd != null) {
                        Vec3 hm = her.m_20318_(partial).m_82520_(0.0, her.m_20206_() * 0.5, 0.0);
                        double dH = echo.feet().m_82520_(0.0, 0.9 * echo.scale(), 0.0)
                                .m_82554_(hm);
                        // Next to the shielded entity the echo keeps at least 35% of its opacity.
                        alpha *= 0.35f + 0.65f * (float) suave(fd[2], fd[3], dH);
                    } else if (her != null) {
                        Vec3 h = her.m_20318_(partial);
                        // Only horizontal distance counts. At dh = 1 the factor is 0.35, at dh ≥
                        // 1.3 it is 1, and at dh = 1.15 it is 0.675.
                        double dh = Math.hypot(echo.feet().f_82479_ - h.f_82479_, echo.feet().f_82481_ - h.f_82481_);
                        // Atenuado hasta 1 bloque en horizontal, con rampa de 0.3.
                        alpha *= 0.35f + 0.65f * (float) Mth.m_14008_((dh - 1.0) / 0.3, 0.0, 1.0);
                    }
                }
                // Nearly invisible echoes are skipped, so they take no pooled instance.
                if (alpha <= 0.004f) continue;

                // The pool grows to the largest number of echoes drawn in one frame and is reused
                // by later frames. Each instance carries its own clip and tick for the model.
                while (POOL.size() <= used) {
                    POOL.add(new FightAfterimages());
                }
                FightAfterimages copy = POOL.get(used++);
                copy.clip = echo.clip();
                // Negative poses are clamped to 0.
                copy.tick = Math.max(0.0, echo.pose());
                copy.render(event.getPoseStack(), echo.feet().m_82546_(cam),
                        echo.yaw(), echo.scale(), echo.rgb(), alpha, echo.corpo());
            }
        }
    }

    /** Smoothstep entre {@code a} (0) y {@code b} (1) para una distancia. */
    private static double suave(double a, double b, double x) {
        // Requires a != b. With a = 0 and b = 2, x = 1 gives t = 0.5 and a result of 0.5.
        double t = Mth.m_14008_((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private void render(PoseStack pose, Vec3 at, float yaw, float scale,
                        int rgb, float alpha, float[] corpo) {
        // The renderer is built lazily, on the first frame that draws an echo.
        if (renderer == null) {
            renderer = new Renderer();
        }
        // Opacity is folded into the colour channels while alpha stays 1. A fading echo therefore
        // darkens its tint instead of using alpha. BLUE's red channel of 90 at 0.42 gives about
        // 0.148.
        renderer.tint = Color.ofRGBA(
                ((rgb >> 16) & 0xFF) / 255f * alpha,
                ((rgb >> 8) & 0xFF) / 255f * alpha,
                (rgb & 0xFF) / 255f * alpha,
                1f);

        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);

        // Aplica la traslación y el giro del cuerpo fijos en el instante del
        // pase, centrados en el medio del cuerpo.
        if (corpo != null && corpo.length >= 7) {
            float meio = 0.90f * scale;
            pose.m_252880_(corpo[4] * scale, corpo[5] * scale + meio, corpo[6] * scale);
            pose.m_252781_(new Quaternionf(corpo[0], corpo[1], corpo[2], corpo[3]));
            pose.m_252880_(0.0F, -meio, 0.0F);
        }

        pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
        pose.m_85841_(scale, scale, scale);
        // Each echo draws through its own buffer source over the shared 65536-byte BUFFER and is
        // finished before the pose pops.
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
        RenderType type = RenderType.m_110488_(TEXTURE);
        renderer.render(pose, this, buffers, type, buffers.m_6299_(type), 15728880);
        buffers.m_109911_();
        pose.m_85849_();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One RawAnimation is cached per clip name. Play-and-hold keeps the last frame if the pose
        // tick runs past the clip's end.
        controllers.add(new AnimationController<FightAfterimages>(this, "fight_afterimage", 0, state ->
                state.setAndContinue(CLIPS.computeIfAbsent(clip, name -> RawAnimation.begin().thenPlayAndHold(name))))
        {
            @Override
            protected double adjustTick(double ignored) {
                // Fija la animación en el tick de la pose congelada, salvo
                // mientras el controlador reinicia su tick.
                boolean resetting = this.shouldResetTick;
                double normal = super.adjustTick(ignored);
                // While the controller is resetting, or before an animation is set, the normal
                // tick is returned so the reset can complete.
                return !resetting && this.currentAnimation != null ? FightAfterimages.this.tick : normal;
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

    private static final class Model extends AfterimageModel<FightAfterimages> {

        @Override
        public ResourceLocation getModelResource(FightAfterimages animatable) {
            return MODEL;
        }

        @Override
        public ResourceLocation getTextureResource(FightAfterimages animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(FightAfterimages animatable) {
            return PRIMARY;
        }

        @Override
        public ResourceLocation[] getAnimationResourceFallbacks(FightAfterimages animatable) {
            return FightAnimator.animationFiles().toArray(new ResourceLocation[0]);
        }

        @Override
        public void setCustomAnimations(FightAfterimages animatable, long instanceId,
                                        AnimationState<FightAfterimages> state) {
            super.setCustomAnimations(animatable, instanceId, state);
            for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                // Runs after the animation each frame. Bones are hidden case-insensitively when
                // their names start with cf_ or contain armor, layer, tail, item or qol.
                if (HIDDEN.matcher(bone.getName()).matches()) {
                    bone.setHidden(true);
                }
            }
        }
    }

    private static final class Renderer extends GeoObjectRenderer<FightAfterimages> {

        private Color tint = Color.WHITE;

        Renderer() {
            super(new Model());
        }

        @Override
        public void preRender(PoseStack poseStack, FightAfterimages animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
            // Only the current matrix is recorded. The stack prepared in render (feet offset, body
            // turn, yaw, scale) is used as is.
            this.objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
        }

        @Override
        public RenderType getRenderType(FightAfterimages animatable, ResourceLocation texture,
                                        MultiBufferSource bufferSource, float partialTick) {
            return RenderType.m_110488_(texture);
        }

        @Override
        public Color getRenderColor(FightAfterimages animatable, float partialTick, int packedLight) {
            return tint;
        }
    }
}
