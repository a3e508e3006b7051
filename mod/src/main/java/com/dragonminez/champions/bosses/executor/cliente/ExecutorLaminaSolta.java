/*
 * Draws the boss's freed blades in the world once per frame, after entities render. For each of
 * three slots that ExecutorLaminas reports as out of orbit, it moves the pose to the blade's
 * tracked position relative to the camera and turns model +Y onto the blade's direction. It then
 * applies roll plus spin, scales by 3 and offsets by that blade's core so the core sits on the
 * tracked point. A single lazily built renderer draws a per-slot Lamina whose model shows only
 * that slot's bone. The model's render types and its glow layer's render types are wrapped by
 * BossSemNevoa.tipo.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bosses.executor.anim.CenaPonte;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Renders each free blade where {@link ExecutorLaminas} places it: one model per freed blade,
 * position/rotation fed by {@link ExecutorLaminas}. Only the freed blade's bone shows.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ExecutorLaminaSolta {

    private ExecutorLaminaSolta() {}

    private static final ResourceLocation GEO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/executor_vazio/laminas_chefe.geo.json");
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/executor_vazio.png");
    private static final ResourceLocation CLIPES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/executor_vazio/corpo.animation.json");

    /**
     * Bone names are indexed by slot, so OSSO[i], NUCLEO[i] and LAMINAS[i] all describe the same
     * blade.
     */
    private static final String[] OSSO = {"executor_blade_01", "executor_blade_02", "executor_blade_03"};
    /**
     * Core point of each blade in model pixels; it is divided by 16 to get blocks when offsetting
     * the pose.
     */
    private static final double[][] NUCLEO = {{-52, 88, 16}, {50, 84, 18}, {42, 42, 26}};

    /**
     * Created on the first frame that actually draws a blade, then reused for every blade and
     * every frame.
     */
    private static Render render;
    /**
     * Scratch quaternion that rotationTo overwrites for each blade, so nothing carries over
     * between slots.
     */
    private static final Quaternionf GIRO = new Quaternionf();
    /**
     * One animatable per slot; its index tells the model which bone to leave visible.
     */
    private static final Lamina[] LAMINAS = {new Lamina(0), new Lamina(1), new Lamina(2)};

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent event) {
        // The event fires for several stages, so drawing only at AFTER_ENTITIES keeps blades from
        // being drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level or no live Executor on the client there is nothing to place the blades
        // against.
        if (mc.f_91073_ == null || ExecutorVazioEntity.vivosNoCliente().isEmpty()) return;
        boolean chegando = ExecutorFx.chegando();
        // While the boss is hidden by a scene, blades stay hidden too, unless the arrival effect
        // is running.
        if (CenaPonte.bossOculto() && !chegando) return;
        if (render == null) render = new Render();

        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();

        for (int i = 0; i < 3; i++) {
            ExecutorLaminas.Solta s = ExecutorLaminas.atual(i);
            // A null result means the blade is in orbit, or it just docked during this update, so
            // it isn't drawn separately.
            if (s == null) continue;
            double[] p = s.pos(), d = s.dir();
            pose.m_85836_();
            // The pose stack is camera-relative, so the world position is shifted by the camera
            // position.
            pose.m_85837_(p[0] - cam.f_82479_, p[1] - cam.f_82480_, p[2] - cam.f_82481_);
            pose.m_252781_(GIRO.rotationTo(0f, 1f, 0f, (float) d[0], (float) d[1], (float) d[2]));
            // Roll and spin are added together; when their sum is exactly zero the extra rotation
            // is skipped.
            float roll = (float) (s.rolo() + s.giro());
            if (roll != 0f) pose.m_252781_(Axis.f_252436_.m_252977_(roll));
            // Scale the blade model up.
            float mm = 3f;
            pose.m_85841_(mm, mm, mm);
            // Shift by the blade's core (in model pixels) so the core lands on the tracked position.
            pose.m_85837_(-NUCLEO[i][0] / 16f, -NUCLEO[i][1] / 16f, -NUCLEO[i][2] / 16f);
            // During the arrival the blades are drawn at full brightness; otherwise they take the
            // light at the block containing the blade.
            int luz = chegando ? 0xF000F0 : LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(p[0], p[1], p[2]));
            render.render(pose, LAMINAS[i], buffers, null, null, luz);
            pose.m_85849_();
        }
        // Flushes the buffered geometry so the blades are drawn within this stage.
        buffers.m_109911_();
    }

    static final class Lamina implements GeoAnimatable {
        final int indice;
        final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        Lamina(int indice) {
            this.indice = indice;
        }

        @Override public void registerControllers(AnimatableManager.ControllerRegistrar r) {}
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

        /**
         * Animation time follows the level's game time, falling back to 0 when no level is loaded.
         */
        @Override
        public double getTick(Object animatable) {
            Minecraft mc = Minecraft.m_91087_();
            return mc.f_91073_ == null ? 0.0 : mc.f_91073_.m_46467_();
        }
    }

    static final class Modelo extends GeoModel<Lamina> {
        @Override public ResourceLocation getModelResource(Lamina a) { return GEO; }
        @Override public ResourceLocation getTextureResource(Lamina a) { return TEX; }
        @Override public ResourceLocation getAnimationResource(Lamina a) { return CLIPES; }

        @Override
        public void setCustomAnimations(Lamina a, long id, AnimationState<Lamina> state) {
            // Only the freed blade's bone shows, with its rotation zeroed; the other two are hidden.
            for (int i = 0; i < OSSO.length; i++) {
                CoreGeoBone b = getAnimationProcessor().getBone(OSSO[i]);
                if (b == null) continue;
                // Every visible bone is reset to zero rotation, so only the pose stack set up in
                // desenhar orients the blade.
                b.setHidden(i != a.indice);
                if (i == a.indice) {
                    b.setRotX(0f);
                    b.setRotY(0f);
                    b.setRotZ(0f);
                }
            }
        }
    }

    /** Wraps the RenderType of the blade and of its glow layer with {@link BossSemNevoa#tipo}. */
    static final class Render extends GeoObjectRenderer<Lamina> {
        Render() {
            super(new Modelo());
            // The glow layer draws emissive parts, and it uses the same wrapped render type as the
            // body.
            addRenderLayer(new AutoGlowingGeoLayer<Lamina>(this) {
                @Override
                protected RenderType getRenderType(Lamina a) {
                    return BossSemNevoa.tipo(super.getRenderType(a));
                }
            });
        }

        @Override
        public RenderType getRenderType(Lamina a, ResourceLocation tex, MultiBufferSource bs, float t) {
            return BossSemNevoa.tipo(super.getRenderType(a, tex, bs, t));
        }

        @Override
        public void preRender(PoseStack p, Lamina a, BakedGeoModel m, MultiBufferSource bs, VertexConsumer ib,
                              boolean re, float t, int l, int o, float r, float g, float b, float al) {
            // Keeps the current pose matrix as the object's render translation and applies the
            // model scale, without extra positioning before rendering.
            this.objectRenderTranslations = new Matrix4f(p.m_85850_().m_252922_());
            scaleModelForRender(this.scaleWidth, this.scaleHeight, p, a, m, re, t, l, o);
        }
    }
}
