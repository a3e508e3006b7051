package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.flight.FlightRollHandler;
import com.dragonminez.client.flight.RollCamera;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efeito de tela do voo como camada da GUI: a malha de VooTela, com vértices já em NDC, pintada em
 * dois lotes (normal e aditivo) com o shader de posição+cor, sem textura e com o depth desligado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VooTelaRender {

    // Fração da rolagem do voo do DMZ somada à rolagem da câmera.
    private static final float ROLAGEM_DMZ = 0.8f;

    /** Fatias da malha da tela. */
    private static final int FATIAS = 48;

    private VooTelaRender() {
    }

    /** Registrada abaixo de todas as camadas da GUI. */
    public static final IGuiOverlay CAMADA = VooTelaRender::desenhar;

    private static final VooTela.Malha MALHA = new VooTela.Malha();
    private static final VooTela.Cam CAM = new VooTela.Cam();

    /** Avisa a falha do efeito uma única vez. */
    private static boolean avisouErro;

    @SubscribeEvent
    public static void aoRegistrar(RegisterGuiOverlaysEvent event) {
        // Below all layers, so every other GUI element draws over the effect.
        event.registerBelowAll("voo_tela", CAMADA);
    }

    static void desenhar(ForgeGui gui, GuiGraphics g, float parcial, int largura, int altura) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer eu = mc.f_91074_;
        if (eu == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return; // HUD escondido esconde o efeito
        VooTela.Estado T = VooCliente.tela();
        if (T == null || !VooCliente.lenteAtiva()) return; // sem estado ou lente desligada: nada a pintar
        try {
            VooTela.Amostra A = VooTela.amostra(T, parcial, cam(mc, eu));
            if (A == null) return;
            VooTela.malha(A, CAM.aspecto, FATIAS, MALHA);
            // An empty mesh skips all render state changes.
            if (MALHA.nNormal == 0 && MALHA.nAditivo == 0) return;
            // The GUI pose matrix is passed so the pixel vertices follow the GUI transform.
            Matrix4f m = g.m_280168_().m_85850_().m_252922_();
            pintar(m, largura, altura);
        } catch (RuntimeException ex) {
            // Only the first failure is logged; later failures are swallowed every frame.
            if (!avisouErro) {
                avisouErro = true;
                LogUtil.error(Env.CLIENT, "entregas-voo: o efeito de tela do voo falhou: {}", ex.toString());
            }
        }
    }

    /** Monta a câmera da amostra: base com rolagem, frustum, aspecto, vista e escala dos efeitos. */
    private static VooTela.Cam cam(Minecraft mc, LocalPlayer eu) {
        Camera c = mc.f_91063_.m_109153_();
        Vector3f f = c.m_253058_();
        Vector3f u = c.m_253028_();
        Vector3f l = c.m_252775_();
        // The right vector is the negated left vector. The roll is applied to the right/up base.
        double[][] ru = VooConta.baseComRolagem(
                new double[]{-l.x(), -l.y(), -l.z()}, new double[]{u.x(), u.y(), u.z()}, rolagem(mc, c));
        CAM.f = new double[]{f.x(), f.y(), f.z()}; // frente da câmera
        CAM.r = ru[0];
        CAM.u = ru[1];
        CAM.tanMeia = VooCamera.ultimo(VooCliente.C).tanMeia();
        // Math.max(1, …) guards against a zero-height window.
        CAM.aspecto = (double) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
        CameraType tipo = mc.f_91066_.m_92176_();
        CAM.vista = VooConta.vistaDaTela(tipo == CameraType.FIRST_PERSON, tipo == CameraType.THIRD_PERSON_FRONT,
                mc.m_91288_() != eu); // câmera presa a outra entidade
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        CAM.efeitos = VooConta.efeitosDaTela(cfg.getCinematicScreenEffects(), mc.f_91066_.m_231924_().m_231551_())
                * FightCamera.motionScale();
        CAM.liga = VooCliente.opcaoEfeitoTela();
        CAM.cor = VooConta.cor(TravessiaClient.corAura(eu));
        return CAM;
    }

    /** Rolagem do quadro, mais a rolagem do voo do DMZ quando ativa. */
    private static double rolagem(Minecraft mc, Camera c) {
        double r = VooCameraEventos.rolagemDoQuadro();
        if (FlightRollHandler.hasActiveRoll() && ConfigManager.getUserConfig().getCameraMovementDuringFlight()
                && c instanceof RollCamera rc) {
            // The DMZ roll is added at 0.8, e.g. a 10° roll adds 8°.
            r += rc.dragonminez$getRoll() * ROLAGEM_DMZ;
        }
        return r;
    }

    /** Depth e cull desligados, blend ligado, shader de posição+cor. */
    private static void pintar(Matrix4f m, int largura, int altura) {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172811_);
        ShaderInstance shader = GameRenderer.m_172811_();
        if (shader != null) shader.m_173363_();
        try {
            if (MALHA.nNormal > 0) {
                RenderSystem.defaultBlendFunc(); // SRC_ALPHA / 1-SRC_ALPHA = a source-over
                lote(m, MALHA.normal, MALHA.nNormal, largura, altura);
            }
            if (MALHA.nAditivo > 0) {
                // Aditivo: a cor × alfa somada ao destino.
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                lote(m, MALHA.aditivo, MALHA.nAditivo, largura, altura);
            }
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }

    // Cada vértice ocupa 6 valores: x e y em NDC, r, g, b e a; desenhados como TRIANGLES.
    private static void lote(Matrix4f m, double[] v, int n, int largura, int altura) {
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // n counts doubles, not vertices. i + 5 < n ensures a full 6-value vertex, and a trailing
        // partial group is ignored.
        for (int i = 0; i + 5 < n; i += 6) {
            // NDC para pixels da GUI, com y para baixo: y = (1 - y)/2.
            float x = (float) ((v[i] + 1) * 0.5 * largura);
            // Flips y, e.g. NDC 1 becomes 0 (top) and NDC -1 becomes altura.
            float y = (float) ((1 - v[i + 1]) * 0.5 * altura);
            // Only alpha is clamped to 0..1; the color channels pass through as they are.
            float a = (float) Math.max(0, Math.min(1, v[i + 5]));
            b.m_252986_(m, x, y, 0).m_85950_((float) v[i + 2], (float) v[i + 3], (float) v[i + 4], a).m_5752_();
        }
        // Draws immediately with the shader and blend function set by the caller.
        BufferUploader.m_231202_(b.m_231175_());
    }
}
