package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.visual.cena.CenasPatamar2;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.DiretorCliente;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.ClientStateHelper;
import com.dragonminez.server.world.dimension.CustomSpecialEffects;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Cobre o céu do vanilla logo depois de {@code AFTER_SKY} enquanto uma cena DIVINA do próprio
 * jogador está com a câmera ativa: pinta um céu liso na cor do céu do nível, a faixa do nascer do
 * sol e, com a câmera abaixo do horizonte, a tampa escura de baixo. Não roda com shader pack.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenaDivinaCeu {

    /** Loga a falha da cobertura uma vez só, para não inundar o log. */
    private static boolean avisou;

    /**
     * Holds only static render hooks and is never instantiated.
     */
    private CenaDivinaCeu() {}

    /** Se as nuvens do vanilla devem sumir: pelo diretor das ultimates ou por cena divina ativa. */
    public static boolean esconderVanilla() {
        return DiretorCliente.escondeNuvens() || cenaDoPatamar();
    }

    /** Há uma sessão do próprio jogador rodando cena divina com a câmera da transformação ativa. */
    private static boolean cenaDoPatamar() {
        try {
            for (TransformacaoClient.Sessao s : TransformacaoClient.sessoes()) {
                // A session counts only if all four conditions hold. The first owned divine scene
                // whose transformation camera is active ends the search.
                if (!s.dono || !ehCenaDivina(s.cena) || !s.cameraQuer() || !TransformacaoCamera.ativa()) continue;
                return true;
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Cena DIVINA = id começando com {@code patamar_} ou cena do Patamar 2. */
    static boolean ehCenaDivina(String cena) {
        // A null scene id is never divine.
        return cena != null && (cena.startsWith("patamar_") || CenasPatamar2.eh(cena));
    }

    /**
     * Só céus NORMAL conhecidos: overworld, Namek (fora do Porunga ativo) e o dos Kaioshins.
     */
    static boolean ceuDeSempre(DimensionSpecialEffects fx) {
        // A null effects object or a non-NORMAL sky type is never covered. Namek is covered only
        // while the Porunga flag is off.
        if (fx == null || fx.m_108883_() != DimensionSpecialEffects.SkyType.NORMAL) return false;
        if (fx instanceof DimensionSpecialEffects.OverworldEffects) return true;
        if (fx instanceof CustomSpecialEffects.NamekEffects) return !ClientStateHelper.isPorungaActive;
        return fx instanceof CustomSpecialEffects.SacredKaiEffects;
    }

    /**
     * HIGHEST priority paints the cover before other AFTER_SKY listeners of the same stage draw
     * over it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void depoisDoCeu(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        if (!cenaDoPatamar()) return;
        if (IrisCompat.isShaderPackInUse()) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        Camera camera = event.getCamera();
        // Any missing piece skips the frame, so no GL state has been touched yet.
        if (level == null || mc.f_91074_ == null || camera == null) return;

        DimensionSpecialEffects fx = level.m_104583_();
        if (!ceuDeSempre(fx)) return;
        // Neblina da dimensão na posição da câmera ou neblina de chefe: o vanilla não pinta céu aí.
        Vec3 cam = camera.m_90583_();
        if (fx.m_5781_(Mth.m_14107_(cam.f_82479_), Mth.m_14107_(cam.f_82480_))) return;
        if (mc.f_91065_.m_93090_().m_93715_()) return;
        FogType fluido = camera.m_167685_();
        if (fluido == FogType.POWDER_SNOW || fluido == FogType.LAVA) return;
        if (camera.m_90592_() instanceof LivingEntity le
                && (le.m_21023_(MobEffects.f_19610_) || le.m_21023_(MobEffects.f_216964_))) return;

        float ticks = event.getPartialTick();
        // Both backups are restored in the finally block, because the event's projection replaces
        // the global one while drawing.
        Matrix4f projBackup = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sortingBackup = RenderSystem.getVertexSorting();
        PoseStack viewStack = RenderSystem.getModelViewStack();
        PoseStack ps = event.getPoseStack();
        // This push is matched by the pop in finally. It is required because the disc and band
        // code overwrite the top of the view stack.
        viewStack.m_85836_();
        try {
            Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
            RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
            // The sky must not write depth, or later world geometry would be hidden behind it.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            Vec3 skyColor = level.m_171660_(cam, ticks);
            FogRenderer.m_109036_();
            RenderSystem.disableBlend();
            RenderSystem.setShader(GameRenderer::m_172808_);
            RenderSystem.setShaderColor((float) skyColor.f_82479_, (float) skyColor.f_82480_,
                    (float) skyColor.f_82481_, 1.0F);
            // Upper disc at y = +16 with radius 512, flat in the level's sky colour.
            disco(viewStack, ps, 16.0F, 0.0F);
            float[] sunriseColor = fx.m_7518_(level.m_46942_(ticks), ticks);
            // A null sunrise colour means no band at this time of day, so only the flat sky shows.
            if (sunriseColor != null) nascer(viewStack, ps, level, ticks, sunriseColor);

            // The sunrise band leaves blending on, and the lower cap must be drawn opaque.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            // Olhos abaixo do horizonte do nível: tampa preta por baixo, como no céu do vanilla.
            if (mc.f_91074_.m_20299_(ticks).f_82480_ - level.m_6106_().m_171687_(level) < 0.0) {
                RenderSystem.setShader(GameRenderer::m_172808_);
                RenderSystem.setShaderColor(0.0F, 0.0F, 0.0F, 1.0F);
                // Vertices sit at y = -16 after a lift of 12, so the cap lies 4 units below the
                // camera.
                disco(viewStack, ps, -16.0F, 12.0F);
            }
        } catch (RuntimeException e) {
            // Only the first failure is logged. The flag is never cleared, so later failures stay
            // silent for the rest of the session.
            if (!avisou) {
                LogUtil.error(Env.CLIENT, "Divine scene sky cover failed: {}", e.toString());
            }
            avisou = true;
        } finally {
            // White shader colour and culling on are restored even after a failure, so later draws
            // are not tinted black or sky-coloured.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            viewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projBackup, sortingBackup);
        }
    }

    /** Leque horizontal de raio 512 na altura {@code sign}; o sinal escolhe a face, {@code lift} sobe o disco. */
    private static void disco(PoseStack view, PoseStack ps, float sign, float lift) {
        // Replaces the top of the view stack with the event pose. This depends on the caller's
        // push to restore it.
        view.m_166856_();
        view.m_252931_(ps.m_85850_().m_252922_());
        if (lift != 0.0F) view.m_252880_(0.0F, lift, 0.0F);
        RenderSystem.applyModelViewMatrix();

        // A negative sign mirrors x, which reverses the fan winding and turns the face.
        float h = Math.signum(sign) * 512.0F;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(0.0, sign, 0.0).m_5752_();
        // -180..180 in steps of 45 gives 9 rim vertices. The first and last coincide, which closes
        // the fan.
        for (int i = -180; i <= 180; i += 45) {
            float ang = (float) i * 0.017453292F;
            buffer.m_5483_(h * Mth.m_14089_(ang), sign, 512.0F * Mth.m_14031_(ang)).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /** A faixa do nascer/pôr do sol, como no {@code renderSky()} do vanilla. */
    private static void nascer(PoseStack view, PoseStack ps, ClientLevel level, float ticks, float[] rgba) {
        // The pose is baked into each vertex below through the matrix, so the view is reset to
        // identity.
        view.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        ps.m_85836_();
        try {
            ps.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            // The sign of the sine of the sun angle picks which horizon side the band is turned
            // to.
            ps.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(level.m_46490_(ticks)) < 0.0F ? 180.0F : 0.0F));
            ps.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            Matrix4f matrix = ps.m_85850_().m_252922_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
            // The centre vertex uses the colour's own alpha and the rim uses alpha 0, so the band
            // fades outward. Rim depth also scales with that alpha.
            buffer.m_252986_(matrix, 0.0F, 100.0F, 0.0F).m_85950_(rgba[0], rgba[1], rgba[2], rgba[3]).m_5752_();
            // i = 0..16 gives 17 rim vertices, and angles 0 and 2π close the fan.
            for (int i = 0; i <= 16; i++) {
                float a = (float) i * ((float) Math.PI * 2.0F) / 16.0F;
                float s = Mth.m_14031_(a);
                float c = Mth.m_14089_(a);
                buffer.m_252986_(matrix, s * 120.0F, c * 120.0F, -c * 40.0F * rgba[3])
                        .m_85950_(rgba[0], rgba[1], rgba[2], 0.0F).m_5752_();
            }
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            // Pops even when drawing throws, so the event pose stack stays balanced.
            ps.m_85849_();
        }
    }
}
