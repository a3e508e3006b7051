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

/**
 * A pintura do quadro de impacto da transformacao: o mundo decomposto em duas tintas (ou tres, na
 * paleta Ki).
 *
 * Por frame: snapshot do {@code RenderTarget} principal numa copia reduzida pra 1/3, luminancia em
 * linear, limiar e borda calculados na {@link TfRegras}, smoothstep na borda e suavizacao com os
 * vizinhos ortogonais. O mapa vai a textura {@link #TEXTURA} e e desenhado em tela cheia.
 *
 * So com os impact frames ligados e so na camera da cena. Falha loga UMA vez e o quadro segue sem a
 * pintura.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoImpacto {

    public static final ResourceLocation TEXTURA = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "transformacao/impacto");

    // pares {tinta, papel}, componentes RGB em 0..1
    static final double[][] PRETO = {{0.02, 0.02, 0.03}, {0.97, 0.97, 0.95}};
    /**
     * Here tinta is light and papel dark, so regions below the threshold come out near-white.
     */
    static final double[][] BRANCO = {{0.98, 0.97, 0.94}, {0.02, 0.02, 0.04}};
    static final double[][] AUTORAL = {{0.04, 0.07, 0.19}, {0.90, 0.93, 0.97}};
    /** Tinta quase preta sobre papel laranja. */
    static final double[][] LARANJA = {{0.02, 0.02, 0.03}, {1.0, 0.45, 0.08}};

    /** Papel da paleta "aura": quase branco quente. */
    static final double[] PAPEL_AURA = {0.97, 0.96, 0.92};
    /** Fracao da cor da aura que entra na tinta e no papel da paleta Ki. */
    static final double KI_TINTA = 0.06;
    static final double KI_PAPEL = 0.22;
    /** Quanto o contorno da paleta Ki puxa a cor da aura pro branco. */
    static final double KI_CONTORNO = 0.25;

    /** Tamanho aproximado da amostra usada pro limiar. */
    static final int AMOSTRA = 2048;

    private static final double[] LINEAR = new double[256];

    static {
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            // This is the sRGB-to-linear curve applied per byte. For example, 10 gives about
            // 0.0030 on the linear segment, 128 gives about 0.216 and 255 gives 1.0.
            LINEAR[i] = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
    }

    private static TextureTarget copia;          // snapshot do principal, redimensionado quando muda o tamanho
    private static NativeImage lida;             // readback da copia, reduzido
    private static NativeImage pintada;          // o mapa pintado, enviado pela textura
    private static DynamicTexture textura;
    private static float[] lums = new float[0];
    private static double[] amostra = new double[0];
    private static long quadro;                  // contador incrementado no inicio de cada frame do jogo
    /**
     * Starts at -1 because quadro starts at 0, so no frame reads as painted before the first draw.
     */
    private static long desenhadoEm = -1;        // o quadro em que esta classe pintou
    private static boolean avisou;
    // paleta Ki: buffers reutilizados entre frames
    private static int[] saidaKi = new int[0];
    private static double[] lsKi = new double[0];

    private TransformacaoImpacto() {}

    @SubscribeEvent
    public static void comecoDoQuadro(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            // quadro advances at the start of each render tick. desenhadoEm therefore matches it
            // only until the next frame begins.
            quadro++;
        }
    }

    /** True se esta classe pintou o impact frame do quadro corrente. */
    public static boolean desenhouNesteQuadro() {
        return desenhadoEm == quadro;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // Deferred to the render thread, since fechar frees GL-backed targets and textures.
        RenderSystem.recordRenderCall(TransformacaoImpacto::fechar);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void depoisDoMundo(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Skips the shadow pass so the painting runs on the main pass only.
        if (IrisCompat.isRenderingShadowPass()) return;

        Minecraft mc = Minecraft.m_91087_();
        TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
        // Paints only when the camera is the local player.
        if (s == null || mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_) return;
        if (!s.cameraQuer() || !TransformacaoCamera.planoDaCena()) return; // so a camera da cena
        if (!FightScreen.impactFramesOn()) return;
        TransformacaoCenas.Tela t = s.amostraDono(mc.f_91074_, e.getPartialTick())
                .tela();
        if (t == null || t.impacto() == null) return;

        try {
            desenhar(mc, paleta(t.impacto(), s.corAura()));
            // Set only after a successful draw, so desenhouNesteQuadro() is false on any frame
            // where the painting threw.
            desenhadoEm = quadro;
            ImpactFramesHandler.yieldToFightFrame();
        } catch (RuntimeException falha) {
            if (!avisou) LogUtil.error(Env.CLIENT, "Transformation impact frame failed: {}", falha.toString());
            // avisou is never reset in this class, so a failure is logged only once per run, even
            // across logouts.
            avisou = true;
        } finally {
            // This runs on every outcome, including when desenhar throws after binding the copy or
            // its texture.
            mc.m_91385_().m_83947_(true);
            GalacticDraw.restaurar();
        }
    }

    /**
     * Paleta pelo nome do estilo: {tinta, papel}, ou {tinta, papel, contorno} no "ki". "aura" e "ki"
     * derivam da cor da aura; sem aura valida ou com nome desconhecido cai no PRETO.
     */
    static double[][] paleta(String nome, double[] aura) {
        // A String switch throws NullPointerException on a null nome. The caller checks impacto()
        // for null first.
        return switch (nome) {
            case "branco" -> BRANCO;
            case "autoral" -> AUTORAL;
            case "laranja" -> LARANJA;
            case "aura" -> aura == null || aura.length < 3 ? PRETO
                    : new double[][]{
                            {aura[0] * 0.18, aura[1] * 0.18, aura[2] * 0.18},
                            PAPEL_AURA};
            // Example: aura {1, 0.5, 0} gives tinta {0.06, 0.03, 0}, papel {0.22, 0.11, 0} and
            // contorno {1, 0.625, 0.25}. A three-entry result sends pintar down the contour path.
            case "ki" -> aura == null || aura.length < 3 ? PRETO
                    : new double[][]{
                            {aura[0] * KI_TINTA, aura[1] * KI_TINTA, aura[2] * KI_TINTA},
                            {aura[0] * KI_PAPEL, aura[1] * KI_PAPEL, aura[2] * KI_PAPEL},
                            {aura[0] + (1 - aura[0]) * KI_CONTORNO,
                                    aura[1] + (1 - aura[1]) * KI_CONTORNO,
                                    aura[2] + (1 - aura[2]) * KI_CONTORNO}};
            default -> PRETO;
        };
    }

    private static void desenhar(Minecraft mc, double[][] P) {
        RenderTarget principal = mc.m_91385_();
        int W = principal.f_83915_, H = principal.f_83916_;
        // 1920x1080 becomes 640x360. The floor of 16 keeps tiny windows from producing an empty
        // map.
        int w = Math.max(16, Math.round(W / 3.0f)), h = Math.max(16, Math.round(H / 3.0f));
        preparar(mc, w, h);

        // snapshot do mundo, ja reduzido na blit com filtro linear
        // (36008/36009: framebuffers de leitura/escrita; 16384: buffer de cor; 9729: GL_LINEAR)
        GlStateManager._glBindFramebuffer(36008, principal.f_83920_);
        GlStateManager._glBindFramebuffer(36009, copia.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, W, H, 0, 0, w, h, 16384, 9729);
        principal.m_83947_(true);

        RenderSystem.bindTexture(copia.m_83975_());
        // Reads the texture bound on the line above, so the bind must come first.
        lida.m_85045_(0, true);

        pintar(w, h, P);
        // Uploads pintada after painting and before the full-screen draw samples it.
        textura.m_117985_();
        telaCheia();
    }

    private static void preparar(Minecraft mc, int w, int h) {
        if (copia == null) {
            copia = new TextureTarget(w, h, false, Minecraft.f_91002_);
        } else if (copia.f_83915_ != w || copia.f_83916_ != h) {
            copia.m_83941_(w, h, Minecraft.f_91002_);
        }
        // lida, pintada and textura are rebuilt together, so all three always share the copy's
        // size. Registering under the same TEXTURA makes telaCheia sample the newest texture.
        if (lida == null || lida.m_84982_() != w || lida.m_85084_() != h) {
            if (lida != null) lida.close();
            lida = new NativeImage(w, h, false);
            pintada = new NativeImage(w, h, false);
            textura = new DynamicTexture(pintada);
            textura.m_117960_(true, false); // alisa o gradeado na ampliacao
            mc.m_91097_().m_118495_(TEXTURA, textura);
        }
    }

    /** Prepara os buffers e roda a pintura algumas vezes fora do quadro de impacto; falhas sao ignoradas. */
    public static void aquecer() {
        Minecraft mc = Minecraft.m_91087_();
        try {
            RenderTarget principal = mc.m_91385_();
            int w = Math.max(16, Math.round(principal.f_83915_ / 3.0f));
            int h = Math.max(16, Math.round(principal.f_83916_ / 3.0f));
            preparar(mc, w, h);
            // Runs the two-colour path only, with the current copy size and whatever lida holds.
            for (int i = 0; i < 3; i++) pintar(w, h, PRETO);
        } catch (RuntimeException ignorado) {
            // aquecimento e opcional
        } finally {
            // sempre devolve o alvo principal, mesmo se a pintura falhar no meio
            mc.m_91385_().m_83947_(true);
        }
    }

    private static void pintar(int w, int h, double[][] P) {
        int n = w * h;
        // amostra limitada a cerca de AMOSTRA pontos
        int passo = Math.max(1, (int) Math.floor(Math.sqrt(n / (double) AMOSTRA)));
        if (lums.length != n) lums = new float[n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = lida.m_84985_(x, y); // NativeImage le em ABGR
                lums[y * w + x] = (float) TfRegras.lumImpacto(
                        LINEAR[c & 0xFF], LINEAR[(c >> 8) & 0xFF], LINEAR[(c >> 16) & 0xFF]);
            }
        }
        int m = 0;
        // This is exactly the number of points the stepped loop below visits, so amostra[m++]
        // never runs past the end. The array only grows, and just the first m entries hold this
        // frame's sample.
        int cap = ((h + passo - 1) / passo) * ((w + passo - 1) / passo);
        if (amostra.length < cap) amostra = new double[cap];
        for (int y = 0; y < h; y += passo) {
            for (int x = 0; x < w; x += passo) amostra[m++] = lums[y * w + x];
        }
        double L = TfRegras.limiarImpacto(amostra, m);
        double B = TfRegras.bordaImpacto(L);

        // paleta de tres cores (ki): pintada a parte, com contorno
        if (P.length > 2) {
            // Reallocated only when the map size changes.
            if (saidaKi.length != n) saidaKi = new int[n];
            pintarKi(lums, w, h, L, B, P, saidaKi);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) pintada.m_84988_(x, y, saidaKi[y * w + x]);
            }
            return;
        }

        double[] tinta = P[0];
        double[] papel = P[1];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // media: centro peso 2 + medias dos vizinhos ortogonais a 1 e 2 pixels
                double l = (2f * lums[y * w + x]
                        + meio(x + 1, x + 2, y, w, h, true)
                        + meio(x - 1, x - 2, y, w, h, true)
                        + meio(y + 1, y + 2, x, w, h, false)
                        + meio(y - 1, y - 2, x, w, h, false)) / 6.0;
                // The edge band runs from L-B to L+B. For example, with L=0.3 and B=0.05, l=0.25
                // gives k=0 (tinta), l=0.3 gives 0.5 and l=0.35 gives 1 (papel). When B<=0 this
                // becomes a hard cut at L.
                double k = B > 0 ? smoothstep((l - (L - B)) / (2 * B)) : (l < L ? 0 : 1);
                int r = byte255(tinta[0] + (papel[0] - tinta[0]) * k);
                int g = byte255(tinta[1] + (papel[1] - tinta[1]) * k);
                int b = byte255(tinta[2] + (papel[2] - tinta[2]) * k);
                // Packs in the same ABGR order as the read, fully opaque: red in the low byte,
                // blue at bits 16-23.
                pintada.m_84988_(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
    }

    private static double meio(int a, int b, int fixo, int w, int h, boolean horizontal) {
        // [a] e [b] sao indices do eixo VARIAVEL, [fixo] o do eixo constante (NAO trocar as posicoes)
        if (horizontal) {
            a = Math.max(0, Math.min(w - 1, a));
            b = Math.max(0, Math.min(w - 1, b));
            return (lums[fixo * w + a] + lums[fixo * w + b]) * 0.5;
        }
        a = Math.max(0, Math.min(h - 1, a));
        b = Math.max(0, Math.min(h - 1, b));
        return (lums[a * w + fixo] + lums[b * w + fixo]) * 0.5;
    }

    /**
     * Pinta com uma paleta {tinta, papel, contorno}: mesma suavizacao e mistura de tinta e papel da
     * pintura de duas cores, mas os pixels claros vizinhos de um pixel escuro recebem o contorno.
     * Escreve em {@code abgr} no formato do NativeImage.
     */
    static void pintarKi(float[] lu, int w, int h, double L, double B, double[][] P, int[] abgr) {
        // Works in the shared lsKi buffer, so each call overwrites the previous smoothing. abgr
        // must hold at least w*h entries.
        int n = w * h;
        if (lsKi.length != n) lsKi = new double[n];
        double[] ls = lsKi;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                ls[y * w + x] = (2f * lu[y * w + x]
                        + meioDe(lu, x + 1, x + 2, y, w, h, true)
                        + meioDe(lu, x - 1, x - 2, y, w, h, true)
                        + meioDe(lu, y + 1, y + 2, x, w, h, false)
                        + meioDe(lu, y - 1, y - 2, x, w, h, false)) / 6.0;
            }
        }
        double[] tinta = P[0];
        double[] papel = P[1];
        double[] contorno = P[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double l = ls[y * w + x];
                double k = B > 0 ? smoothstep((l - (L - B)) / (2 * B)) : (l < L ? 0 : 1);
                // A contour needs a pixel at or above L with an orthogonal neighbour below L. At
                // the image border the clamped neighbour is the pixel itself, which is never below
                // L here, so the edge alone never creates a contour.
                boolean borda = l >= L && (ls[y * w + Math.min(w - 1, x + 1)] < L
                        || ls[y * w + Math.max(0, x - 1)] < L
                        || ls[Math.min(h - 1, y + 1) * w + x] < L
                        || ls[Math.max(0, y - 1) * w + x] < L);
                double cr, cg, cb;
                if (borda) {
                    cr = contorno[0];
                    cg = contorno[1];
                    cb = contorno[2];
                } else {
                    cr = tinta[0] + (papel[0] - tinta[0]) * k;
                    cg = tinta[1] + (papel[1] - tinta[1]) * k;
                    cb = tinta[2] + (papel[2] - tinta[2]) * k;
                }
                abgr[y * w + x] = 0xFF000000 | (byte255(cb) << 16) | (byte255(cg) << 8) | byte255(cr);
            }
        }
    }

    private static double meioDe(float[] lu, int a, int b, int fixo, int w, int h, boolean horizontal) {
        // mesmo eixo-variavel/eixo-fixo da meio() de cima, sobre o array dado
        if (horizontal) {
            a = Math.max(0, Math.min(w - 1, a));
            b = Math.max(0, Math.min(w - 1, b));
            return (lu[fixo * w + a] + lu[fixo * w + b]) * 0.5;
        }
        a = Math.max(0, Math.min(h - 1, a));
        b = Math.max(0, Math.min(h - 1, b));
        return (lu[a * w + fixo] + lu[b * w + fixo]) * 0.5;
    }

    private static double smoothstep(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static int byte255(double v) {
        // Clamps to 0..1 before scaling, for example 0.5 becomes 128 (127.5 rounds up).
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    /**
     * Desenha {@link #TEXTURA} em tela cheia com projecao e model-view identidade; o estado anterior e
     * sempre restaurado no finally.
     */
    private static void telaCheia() {
        // Copied because setProjectionMatrix replaces the current matrix, and the finally restores
        // this copy.
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // With identity projection and model-view, the -1..1 quad covers the whole viewport.
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
        try {
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.setShader(GameRenderer::m_172817_);
            RenderSystem.setShaderTexture(0, TEXTURA);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            b.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            b.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            b.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            b.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projecao, ordem);
        }
    }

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
        saidaKi = new int[0];
        lsKi = new double[0];
    }
}
