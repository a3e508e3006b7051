package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Quadro de impacto da transformacao: copia a cena numa grade de 1/3, calcula a
 * luminancia em linear, escolhe um limiar e repinta a tela inteira em duas cores
 * (tinta e papel) da paleta pedida pela cena.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoImpacto {

    /** Textura viva pintada pelo motor. */
    public static final ResourceLocation TEXTURA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "transformacao/impacto");

    // ===== Paletas {tinta, papel} em RGB =====

    static final double[][] PRETO = {{0.02, 0.02, 0.03}, {0.97, 0.97, 0.95}};
    static final double[][] BRANCO = {{0.98, 0.97, 0.94}, {0.02, 0.02, 0.04}};
    static final double[][] AUTORAL = {{0.04, 0.07, 0.19}, {0.9, 0.93, 0.97}};
    static final double[][] LARANJA = {{0.02, 0.02, 0.03}, {1.0, 0.45, 0.08}};
    /** Papel da tela {@code aura}: off-white quente. */
    static final double[] PAPEL_AURA = {0.97, 0.96, 0.92};

    // ===== Motor =====

    /** Amostra ALVO do limiar (passo da grade cresce se preciso). */
    static final int AMOSTRA = 2048;

    /** sRGB (0–255) → linear, tabelado. */
    private static final double[] LINEAR = new double[256];

    static {
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            // Standard sRGB decoding: linear below 0.04045, power curve above. For example, i =
            // 128 gives c ≈ 0.502 and a linear value of about 0.216.
            LINEAR[i] = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
    }

    /** Alvo de copia reduzida da cena (sem depth). */
    private static TextureTarget copia;
    /**
     * Read back from the copy target every drawn frame, and reallocated only when the grid size
     * changes.
     */
    private static NativeImage lida;     // cópia, lida no GPU→CPU
    /**
     * Wrapped by textura, so fechar drops it together with the texture instead of closing it
     * separately.
     */
    private static NativeImage pintada;  // resultado, para a textura viva
    private static DynamicTexture textura;

    /** Luminancia em LINEAR por celula da grade. */
    private static float[] lums = new float[0];
    private static double[] amostra = new double[0];

    /** Contador de quadros de render. */
    private static long quadro;
    /** Último frame onde o motor cobriu a tela toda. */
    private static long desenhadoEm = -1L;
    /** A falha do quadro de impacto já foi reportada. */
    private static boolean avisou;

    private TransformacaoImpacto() {}

    @SubscribeEvent
    public static void comecoDoQuadro(TickEvent.RenderTickEvent e) {
        // Advances once per render frame at START, so desenhadoEm == quadro holds only during the
        // frame it was set.
        if (e.phase == TickEvent.Phase.START) quadro++;
    }

    /** Verdade SO quando o motor cobriu a tela neste quadro. */
    public static boolean desenhouNesteQuadro() {
        // False before any draw, because desenhadoEm starts at -1 and quadro at 0.
        return desenhadoEm == quadro;
    }

    /** Ao sair do mundo, libera os recursos no render thread. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Deferred to the render thread, since the framebuffer, image and texture are GL-side
        // resources.
        RenderSystem.recordRenderCall(TransformacaoImpacto::fechar);
    }

    /** Depois do mundo: pinta o quadro de impacto se a cena local pede um. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void depoisDoMundo(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (IrisCompat.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();
        TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
        // Only when the camera is the local player itself and the local session's scene wants the
        // camera.
        if (s == null || mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_ || !s.cameraQuer()
                || !TransformacaoCamera.planoDaCena()) return;
        if (!FightScreen.impactFramesOn()) return;
        TransformacaoCenas.Tela t = s.amostraDono(mc.f_91074_, e.getPartialTick()).tela();
        if (t == null || t.impacto() == null) return;
        try {
            desenhar(mc, paleta(t.impacto(), s.corAura()));
            // Set only after desenhar returns without throwing.
            desenhadoEm = quadro;
            ImpactFramesHandler.yieldToFightFrame();
        } catch (RuntimeException falha) {
            // Only the first failure is logged; later ones are silent.
            if (!avisou) {
                LogUtil.error(Env.CLIENT, "Transformation impact frame failed: {}", falha.toString());
            }
            avisou = true;
        } finally {
            // Rebinds the main target even if drawing threw midway, because desenhar leaves the
            // copy target bound during the blit.
            mc.m_91385_().m_83947_(true);
            GalacticDraw.restaurar();
        }
    }

    /** Paleta pelo nome da tela; {@code aura} escurece a cor da aura como tinta. */
    static double[][] paleta(String nome, double[] aura) {
        // Unknown names fall back to PRETO; the caller already rejects a null name.
        switch (nome) {
            case "branco":
                return BRANCO;
            case "autoral":
                return AUTORAL;
            case "laranja":
                return LARANJA;
            case "aura":
                // Ink is the aura colour at 18%; for example, aura {1.0, 0.5, 0.0} gives ink
                // {0.18, 0.09, 0.0}. A null aura or one with fewer than 3 components gives PRETO.
                return aura != null && aura.length >= 3
                        ? new double[][]{{aura[0] * 0.18, aura[1] * 0.18, aura[2] * 0.18}, PAPEL_AURA} : PRETO;
            default:
                return PRETO;
        }
    }

    /** Libera alvo, imagens e textura. */
    private static void fechar() {
        if (copia != null) {
            copia.m_83930_();
            copia = null;
        }
        if (lida != null) {
            lida.close();
            lida = null;
        }
        if (textura != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(TEXTURA);
            textura = null;
            pintada = null;
        }
        lums = new float[0];
        amostra = new double[0];
    }

    // ===== A imagem ao vivo =====

    /** Copia o {@code main} numa grade 1/3, pinta com a paleta e cobre a tela. */
    private static void desenhar(Minecraft mc, double[][] P) {
        RenderTarget principal = mc.m_91385_();
        int W = principal.f_83915_, H = principal.f_83916_;
        // The grid is a third of the screen with at least 16 cells per axis; for example,
        // 1920×1080 gives 640×360.
        int w = Math.max(16, Math.round(W / 3f)), h = Math.max(16, Math.round(H / 3f));
        preparar(mc, w, h);

        // 1. copia o quadro reduzido para o alvo de copia
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, principal.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copia.f_83920_);
        // The linear filter averages pixels while shrinking. Only colour is copied, because the
        // copy target has no depth.
        GlStateManager._glBlitFrameBuffer(0, 0, W, H, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);

        // 2. volta ao main
        principal.m_83947_(true);

        // 3. lê → pinta → envia a textura viva
        RenderSystem.bindTexture(copia.m_83975_());
        lida.m_85045_(0, true);
        pintar(w, h, P);
        textura.m_117985_();

        telaCheia();
    }

    /** Cria/recria alvo + imagens + textura para a grade {@code w×h}. */
    private static void preparar(Minecraft mc, int w, int h) {
        if (copia == null) {
            copia = new TextureTarget(w, h, false, Minecraft.f_91002_);
        } else if (copia.f_83915_ != w || copia.f_83916_ != h) {
            copia.m_83941_(w, h, Minecraft.f_91002_);
        }
        // The images and texture are rebuilt together so that lida, pintada and the registered
        // texture always share the same w×h.
        if (lida == null || lida.m_84982_() != w || lida.m_85084_() != h) {
            if (lida != null)  lida.close();
            lida = new NativeImage(w, h, false);
            pintada = new NativeImage(w, h, false);
            textura = new DynamicTexture(pintada);
            textura.m_117960_(true, false);
            mc.m_91097_().m_118495_(TEXTURA, textura);
        }
    }

    /** Aquece a textura e o caminho da pintura antes do primeiro uso. */
    public static void aquecer() {
        Minecraft mc = Minecraft.m_91087_();
        try {
            RenderTarget principal = mc.m_91385_();
            int w = Math.max(16, Math.round(principal.f_83915_ / 3f)), h = Math.max(16, Math.round(principal.f_83916_ / 3f));
            preparar(mc, w, h);
            // Paints from whatever lida holds; the aim is to run the path, not to produce a real
            // image.
            for (int i = 0; i < 3; i++) pintar(w, h, PRETO);
        } catch (RuntimeException ignored) {
            // Does not set avisou, so a later real failure in depoisDoMundo is still logged.
            return; // falhou: desiste em silencio
        } finally {
            mc.m_91385_().m_83947_(true);
        }
    }

    /** Le a grade da {@link #lida}, escolhe o limiar e grava a {@link #pintada} (tons via {@code P}). */
    private static void pintar(int w, int h, double[][] P) {
        // passo adaptativo: cerca de AMOSTRA celulas na amostra do limiar
        int n = w * h;
        // The step is chosen so the grid sample holds about AMOSTRA cells. For example, at 640×360
        // (230400 cells), sqrt(112.5) gives a step of 10 and 64×36 = 2304 samples.
        int passo = Math.max(1, (int) Math.floor(Math.sqrt(n / (double) AMOSTRA)));

        if (lums.length != n) lums = new float[n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The low byte is red, then green, then blue; alpha is ignored.
                int c = lida.m_84985_(x, y); // ABGR
                // luminância em linear: gamma removido por canal, fórmula em TfRegras
                lums[y * w + x] = (float) TfRegras.lumImpacto(LINEAR[c & 0xFF], LINEAR[(c >> 8) & 0xFF], LINEAR[(c >> 16) & 0xFF]);
            }
        }

        // limiar e largura da borda a partir da amostra em grade
        int m = 0;
        // Equals the exact number of cells the stepped loops visit, so m never passes the array
        // end. The array only grows, which is why m is passed as the count.
        int cap = ((h + passo - 1) / passo) * ((w + passo - 1) / passo);
        if (amostra.length < cap) amostra = new double[cap];
        for (int y = 0; y < h; y += passo) {
            for (int x = 0; x < w; x += passo) {
                amostra[m++] = lums[y * w + x];
            }
        }
        double L = TfRegras.limiarImpacto(amostra, m);
        double B = TfRegras.bordaImpacto(L);

        double[] tinta  = P[0]; // tom abaixo do limiar
        double[] papel = P[1]; // tom acima do limiar

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The centre has weight 2, plus four neighbour pairs at distances 1 and 2, each
                // pair averaged; the total weight is 6.
                double l = (2.0 * lums[y * w + x] + meio(x + 1, x + 2, y, w, h, true) + meio(x - 1, x - 2, y, w, h, true) + meio(y + 1, y + 2, x, w, h, false) + meio(y - 1, y - 2, x, w, h, false)) / 6.0;
                // Ramps from ink at L−B to paper at L+B; B ≤ 0 gives a hard cut. For example, L =
                // 0.2, B = 0.05 and l = 0.2 give t = 0.5 and k = 0.5.
                double k = B > 0 ? suave((l - (L - B)) / (2.0 * B)) : (l < L ? 0.0 : 1.0);
                int r = byte255(tinta[0] + (papel[0] - tinta[0]) * k);
                int g = byte255(tinta[1] + (papel[1] - tinta[1]) * k);
                int b = byte255(tinta[2] + (papel[2] - tinta[2]) * k);
                // Packed in the same ABGR order it was read in, with alpha forced opaque.
                pintada.m_84988_(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
    }

    /** Luminância média de dois pontos do eixo X ou Y, presos à grade. */
    private static double meio(int a, int b, int fixo, int w, int h, boolean horizontal) {
        if (horizontal) {
            // Clamping repeats the edge cell, so border pixels average themselves.
            a = Math.max(0, Math.min(w - 1, a));
            b = Math.max(0, Math.min(w - 1, b));
            return (lums[fixo * w + a] + lums[fixo * w + b]) * 0.5;
        }
        a = Math.max(0, Math.min(h - 1, a));
        b = Math.max(0, Math.min(h - 1, b));
        return (lums[a * w + fixo] + lums[b * w + fixo]) * 0.5;
    }

    /** Smoothstep: borda viva, não recorte. */
    private static double suave(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        // For example, t = 0.25 gives 0.15625. The slope is zero at both ends.
        return t * t * (3.0 - 2.0 * t);
    }

    private static int byte255(double v) {
        // Out-of-range tones are clamped to 0..255 before rounding.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255.0);
    }

    /** Desenha a textura viva num quad que cobre a tela inteira, restaurando as matrizes depois. */
    private static void telaCheia() {
        // Copied so the finally block can restore the caller's projection and sorting.
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_166856_(); // NDC plana em (-1..1)
        RenderSystem.applyModelViewMatrix();
        // An identity projection with identity model-view means the vertices below are NDC.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
        try {
            // Opaque overwrite of the whole screen, ignoring depth.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, TEXTURA);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // v = 0 is at the bottom, matching GPU readback, where row 0 is the bottom row, so the
            // image stays upright.
            b.m_5483_(-1.0, -1.0, 0.0).m_7421_(0f, 0f).m_5752_();
            b.m_5483_(1.0, -1.0, 0.0).m_7421_(1f, 0f).m_5752_();
            b.m_5483_(1.0, 1.0, 0.0).m_7421_(1f, 1f).m_5752_();
            b.m_5483_(-1.0, 1.0, 0.0).m_7421_(0f, 1f).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projecao, ordem);
        }
    }
}
