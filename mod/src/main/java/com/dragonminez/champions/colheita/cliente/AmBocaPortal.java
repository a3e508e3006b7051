package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmSugaCalc;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * A boca do portal: três texturas procedurais (vórtice, anel e garganta, de {@link AmSugaCalc})
 * pintadas em segundo plano e enviadas na thread de render, desenhadas como discos girando com
 * brasas por cima.
 */
final class AmBocaPortal {

    private AmBocaPortal() {
    }

    /** Desligada com a propriedade {@code dragonminez.champions.amanhecer.boca.vortice=false}. */
    static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.boca.vortice", "true"));

    /** Quanto a boca é puxada para a câmera, em raios (0 a 4, padrão 0.6). */
    static final double FOLGA = folga();

    static double folga() {
        try {
            // Values outside 0 to 4 are clamped. A value that does not parse falls back to 0.6
            // through the catch.
            return Math.max(0.0, Math.min(4.0, Double
                    .parseDouble(System.getProperty("dragonminez.champions.amanhecer.boca.folga", "0.6").trim())));
        } catch (RuntimeException burro) {
            return 0.6;
        }
    }

    static final ResourceLocation VORTICE = id("boca_vortice");
    static final ResourceLocation ANEL = id("boca_anel");
    static final ResourceLocation GARGANTA = id("boca_garganta");
    static final int TAM = 256;
    static final int TAM_G = 64;

    /** A pintura roda em segundo plano; as texturas são criadas na thread de render. */
    private static CompletableFuture<int[][]> pintura;
    private static boolean pronta;

    static ResourceLocation id(String nome) {
        return new ResourceLocation("dragonminez", "colheita/am_" + nome);
    }

    /** Uma tela {@code n}x{@code n} de cobertura (0 a 255), linha a linha; a borda fica transparente. */
    static int[] pintar(int camada, int n) {
        int[] t = new int[n * n];
        // These are pixel centres: with n = 256, x = 0 maps to -0.996 and x = 255 maps to 0.996.
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            /* coordenadas normalizadas de -1 a 1, com 0 no centro. */
            double px = ((x + 0.5) / n) * 2 - 1;
            double py = ((y + 0.5) / n) * 2 - 1;
            double v = camada == 0 ? AmSugaCalc.vortice(px, py)
                    : camada == 1 ? AmSugaCalc.anel(px, py)
                    : AmSugaCalc.garganta(px, py);
            // Border pixels are forced to zero whatever AmSugaCalc returns, so every texture edge
            // is fully transparent.
            if (x == 0 || y == 0 || x == n - 1 || y == n - 1) v = 0;
            // Coverage is clamped to 0..1 before scaling, so stored values always fall between 0
            // and 255.
            t[y * n + x] = (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
        }
        return t;
    }

    /** Agenda a pintura, se ainda não foi agendada nem está pronta. */
    static synchronized void preparar() {
        // The check and the scheduling share one lock, so two callers cannot start two paintings.
        if (pintura != null || pronta) return;
        pintura = CompletableFuture.supplyAsync(() -> new int[][]{
                pintar(0, TAM), pintar(1, TAM), pintar(2, TAM_G)}, Util.m_183991_());
    }

    /** Cria as três texturas quando a pintura terminou e se está na thread de render. */
    static boolean garantir() {
        if (pronta) return true;
        if (!LIGADO) return false;
        preparar();
        CompletableFuture<int[][]> mao = pintura;
        // This returns false until the painting has finished and the call is on the render thread.
        // Because of the isDone check, the join below never waits.
        if (mao == null || !mao.isDone() || !RenderSystem.isOnRenderThread()) return false;
        try {
            // A painting that threw shows up here as an exception, which the catch below handles.
            int[][] tintas = mao.join();
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            ResourceLocation[] rls = {VORTICE, ANEL, GARGANTA};
            int[] ns = {TAM, TAM, TAM_G};
            for (int camada = 0; camada < 3; camada++) {
                int n = ns[camada];
                NativeImage img = new NativeImage(n, n, false);
                // The colour bytes are all 0xFF, so only the top byte varies: coverage 128 gives
                // 0x80FFFFFF.
                for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                    /* branco com a cobertura no alfa. */
                    img.m_84988_(x, y, (tintas[camada][y * n + x] << 24) | 0x00FFFFFF);
                }
                DynamicTexture dt = new DynamicTexture(img);
                dt.m_117960_(true, false);
                tm.m_118495_(rls[camada], dt);
                RenderSystem.bindTexture(dt.m_117963_());
            }
            pronta = true;
            // Dropping the finished future releases the pixel arrays.
            pintura = null;
        } catch (RuntimeException | LinkageError algoRuim) {
            AmCliente.LOG.error("[Amanhecer] boca: a arte do portal não subiu (fica o redemoinho antigo)", algoRuim);
            // Clearing the future after a failure lets the next garantir() call schedule a fresh
            // painting.
            pintura = null;
        }
        return pronta;
    }

    static AmMundoLote.Camada L_FUNDO, L_VORTICE, L_ANEL, L_BRILHO;

    static void camadas() {
        // The layers are created once, on the first draw. L_FUNDO stands as the guard for all
        // four.
        if (L_FUNDO != null) return;
        L_FUNDO = AmMundoLote.camada("boca.fundo", AmBocaPortal.GARGANTA, false, 21);
        L_VORTICE = AmMundoLote.camada("boca.vortice", AmBocaPortal.VORTICE, true, 22);
        L_ANEL = AmMundoLote.camada("boca.anel", AmBocaPortal.ANEL, true, 23);
        L_BRILHO = AmMundoLote.camada("boca.brilho", ColheitaArte.BRILHO, true, 24);
    }

    /** Último quadro em que a boca foi desenhada. */
    static long quadro = -1L;

    static boolean desenhadoNesteQuadro() {
        return quadro == AmMundo.quadros;
    }

    /**
     * Desenha a boca centrada em ({@code wx, wy, wz}), relativa à câmera, nos eixos {@code up} e
     * {@code amX} com meias-medidas {@code amY} e {@code amZ}.
     *
     * @return {@code false} se a boca está desligada ou as texturas ainda não existem.
     */
    static boolean desenhar(double wx, double wy, double wz, double[] up, double[] amX, double amY, double amZ,
                             double raio, double tempo, double gume, double ligar, double estalo, double aro,
                             double[] matiz, double calor, boolean cheia) {
        if (!LIGADO || !garantir()) return false;
        camadas();
        // A flat or cold mouth still marks this frame as drawn and returns true, even though no
        // geometry is emitted.
        if (amY <= 0.01 || amZ <= 0.01 || calor <= 0.003) {
            quadro = AmMundo.quadros;
            return true;
        }
        /* centro e eixos escalados pelo mesmo fator que puxa a boca para a câmera. */
        double puxa = AmSugaCalc.puxarParaCamera(Math.sqrt(wx * wx + wy * wy + wz * wz), FOLGA * raio);
        // The centre and both axes share the factor puxa. Moving a camera-relative point and its
        // size by the same factor keeps the mouth's on-screen size unchanged.
        cx = (float) (wx * puxa);
        cy = (float) (wy * puxa);
        cz = (float) (wz * puxa);
        ux = (float) (up[0] * amY * puxa);
        uy = (float) (up[1] * amY * puxa);
        uz = (float) (up[2] * amY * puxa);
        vx = (float) (amX[0] * amZ * puxa);
        vy = (float) (amX[1] * amZ * puxa);
        vz = (float) (amX[2] * amZ * puxa);
        double t = AmSugaCalc.giro(tempo, gume, ligar, estalo);
        double sucao = AmSugaCalc.succao(tempo, ligar, estalo);
        double soco = AmSugaCalc.batida(tempo, aro);
        // Heat above 1 adds no further brightness. Every alpha below is multiplied by fj.
        float fj = (float) Math.min(1, calor);
        // kFlash scales only the two central glows.
        float cr = AmMundo.kFlash;
        float mr = (float) matiz[0];
        float mg = (float) matiz[1];
        float mb = (float) matiz[2];

        // Copies of the same texture use different radii, speeds and angle offsets, so their
        // patterns never line up.
        disco(L_FUNDO, 1.0, 0.0, 0.035F, 0.000F, 0.020F, 0.95F * fj);
        disco(L_BRILHO, 1.5, 0.0, VINHO[0], VINHO[1], VINHO[2],
                (float) ((0.16 + 0.1 * sucao) * (0.75 + 0.25 * soco)) * fj);
        disco(L_VORTICE, 1.0, t, BRASA[0] * 0.9F, BRASA[1] * 0.75F, BRASA[2],
                (float) (0.5 + 0.2 * sucao) * fj);
        disco(L_VORTICE, 0.74, -1.37 * t + 1.1, OURO[0], OURO[1], OURO[2], (float) (0.34 + 0.2 * sucao) * fj);
        disco(L_VORTICE, 0.46, 2.1 * t + 2.4, mr, mg, mb, (float) (0.3 + 0.15 * sucao) * fj);
        disco(L_ANEL, 1.0, 0.35 * t, BRASA[0], BRASA[1], BRASA[2], (float) (0.8 + 0.2 * soco) * fj);
        disco(L_ANEL, 0.8, -0.6 * t + 0.7, mr, mg, mb, 0.45F * fj);
        disco(L_ANEL, 0.6, 0.9 * t + 1.9, OURO[0], OURO[1], OURO[2], (float) (0.32 + 0.2 * sucao) * fj);
        disco(L_BRILHO, 0.40 * (1.0 + 0.18 * soco), 0.0, 1.0F, 0.5F, 0.16F,
                (float) (0.5 + 0.4 * soco) * fj * cr);
        disco(L_BRILHO, 0.15 * (1.0 + 0.25 * soco), 0.0, QUENTE[0], QUENTE[1], QUENTE[2],
                (float) (0.4 + 0.3 * soco) * fj * cr);

        /* brasas soltas sobre a boca. */
        int particulas = AmMundo.pedir(cheia ? 14 : 40);
        float lado = (float) (Math.max(amY, amZ) * puxa);
        for (int part = 0; part < particulas; part++) {
            AmSugaCalc.brasa(part, tempo, sucao, BR);
            float al = (float) (BR[2] * 0.85) * fj;
            // Particles whose alpha is 0.01 or less are skipped.
            if (al <= 0.01F) continue;
            float a2 = (float) BR[0], b2 = (float) BR[1];
            float tam = (float) BR[3] * lado * 2.2F;
            // Colours cycle by index: 0, 3, 6 are hot; 1, 4, 7 are ember; 2, 5, 8 are gold.
            float[] cor = part % 3 == 0 ? QUENTE : part % 3 == 1 ? BRASA : OURO;
            L_BRILHO.sprite(cx + ux * a2 + vx * b2, cy + uy * a2 + vy * b2, cz + uz * a2 + vz * b2, tam,
                    cor[0], cor[1], cor[2], al);
        }
        // The frame is recorded only after all geometry has been emitted.
        quadro = AmMundo.quadros;
        return true;
    }

    /**
     * C2 and the corner arrays are shared static buffers, so disco() calls must not overlap.
     */
    private static final double[] C2 = new double[2];
    /** Saída de {@link AmSugaCalc#brasa}: posição u, posição v, alfa e tamanho. */
    private static final double[] BR = new double[4];

    /** Centro e eixos da boca no quadro atual. */
    private static float cx, cy, cz, ux, uy, uz, vx, vy, vz;
    private static final float[] BRASA = {1.00F, 0.42F, 0.12F};
    private static final float[] OURO = {1.0F, 0.66F, 0.26F};
    private static final float[] VINHO = {0.75F, 0.20F, 0.12F};
    private static final float[] QUENTE = {1.0F, 0.86F, 0.56F};

    private static final float[] QX = new float[4], QY = new float[4], QZ = new float[4];

    /** Um quadrado de raio {@code r} girado {@code rot} no plano da boca, com a textura inteira. */
    private static void disco(AmMundoLote.Camada camada, double r, double rot, float rr, float gg, float bb, float a) {
        // Discs with alpha of 0.003 or less are skipped entirely.
        if (a <= 0.003F) return;
        float[] px = QX, py = QY, pz = QZ;
        for (int i = 0; i < 4; i++) {
            AmSugaCalc.canto(i, r, rot, C2);
            float a2 = (float) C2[0], b2 = (float) C2[1];
            px[i] = cx + ux * a2 + vx * b2;
            py[i] = cy + uy * a2 + vy * b2;
            pz[i] = cz + uz * a2 + vz * b2;
        }
        // The UVs (0,1), (1,1), (1,0), (0,0) cover the whole texture exactly once per quad.
        camada.livre(px[0], py[0], pz[0], px[1], py[1], pz[1], px[2], py[2], pz[2], px[3], py[3], pz[3],
                0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, rr, gg, bb, a);
    }
}
