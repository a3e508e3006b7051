package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Infra compartilhada dos efeitos GL: as matrizes de câmera do quadro, o cache de uniforms resolvido por geração
 * dos shaders, os vertex buffers das malhas estáticas e helpers de desenho (VBOs e fitas dinâmicas via
 * BufferBuilder).
 */
public final class FxGl {

    private FxGl() {}

    // ==== quadro ====

    /** Vista e projeção do quadro atual, e a inversa da vista. */
    public static final Matrix4f VISTA = new Matrix4f();
    public static final Matrix4f PROJ = new Matrix4f();
    public static final Matrix4f VISTA_INV = new Matrix4f();
    public static double camX, camY, camZ;
    public static long quadroN;

    /** Guarda a vista, a projeção e a posição da câmera do quadro. */
    public static void quadro(Matrix4f vista, Matrix4f proj, double cx, double cy, double cz) {
        VISTA.set(vista);
        // The inverse is computed once per frame here so effects can reuse it instead of inverting
        // per draw.
        VISTA.invert(VISTA_INV);
        PROJ.set(proj);
        camX = cx; camY = cy; camZ = cz;
    }

    /** MV de um efeito fixo em mundo: vista + translação da âncora relativa à câmera, calculada em double. */
    public static Matrix4f vistaAncora(double ax, double ay, double az, Matrix4f out) {
        // Subtracting the camera in double before the float cast keeps precision far from the
        // origin: anchor x 1000000.3 minus camera 1000000.0 gives 0.3, while a float near 1e6 only
        // resolves steps of 0.0625.
        return out.set(VISTA).translate((float) (ax - camX), (float) (ay - camY), (float) (az - camZ));
    }

    // ==== cache de uniforms (resolvidas uma vez por geração) =========================

    public static final String[] U_NOMES = {
            "KiTempo", "KiLamina", "KiLaminaB", "KiLaminaC", "KiCamLocal", "KiRampa", "KiBrilho",
            "KiPassos", "KiErupcao", "KiErupcaoN", "KiErupcaoF", "KiErupcaoCores",
            "KiEsfera", "KiRastro", "KiCres", "KiCresB", "KiCresC",
            "KiEstA", "KiEstB", "KiBaixo",
            "KiContorno", "KiLuzDir", "KiCamPos", "KiAmbiente", "KiExpA", "KiExpB",
            "KiBolhaCores", "KiBolhaFumaca",
            "KiAnel", "KiAnelB", "KiNucleo", "KiNucleoB", "KiPilar", "KiPilarB",
            "ArmasForma", "ArmasMistura", "ArmasRacha", "ArmasBrasa"
    };

    /**
     * Each constant is the position of its name in U_NOMES; a new uniform must be appended to both
     * in the same order.
     */
    public static final int KiTempo = 0, KiLamina = 1, KiLaminaB = 2, KiLaminaC = 3, KiCamLocal = 4, KiRampa = 5,
            KiBrilho = 6, KiPassos = 7, KiErupcao = 8, KiErupcaoN = 9, KiErupcaoF = 10, KiErupcaoCores = 11,
            KiEsfera = 12, KiRastro = 13, KiCres = 14, KiCresB = 15, KiCresC = 16, KiEstA = 17, KiEstB = 18,
            KiBaixo = 19, KiContorno = 20, KiLuzDir = 21, KiCamPos = 22, KiAmbiente = 23,
            KiExpA = 24, KiExpB = 25, KiBolhaCores = 26, KiBolhaFumaca = 27,
            KiAnel = 28, KiAnelB = 29, KiNucleo = 30, KiNucleoB = 31, KiPilar = 32, KiPilarB = 33,
            ArmasForma = 34, ArmasMistura = 35, ArmasRacha = 36, ArmasBrasa = 37;

    /**
     * One row per program index 0..12 and one column per uniform name.
     */
    private static final Uniform[][] U = new Uniform[13][U_NOMES.length];
    private static int geracaoCache = -1;

    // índices das malhas estáticas em VBO
    public static final int M_CAIXA = 0, M_TIRA_BRILHO = 1, M_TIRAS_ERUP = 2, M_ESFERA = 3, M_CACOS = 4,
            M_ANEL = 5, M_CONES = 6, M_BOLHAS = 7, M_N = 8;

    private static void cache() {
        // The -1 start forces resolution on first use; afterwards lookups are redone only when the
        // shader generation changes.
        if (geracaoCache == FxShaders.geracao()) return;
        for (int p = 0; p < 13; p++) {
            ShaderInstance s = FxShaders.programa(p);
            // A slot stays null when the program is missing or does not declare that uniform.
            for (int i = 0; i < U_NOMES.length; i++) U[p][i] = s == null ? null : s.m_173348_(U_NOMES[i]);
        }
        geracaoCache = FxShaders.geracao();
    }

    /** Programa + VBOs prontos para desenhar (false = clipe invisível neste quadro). */
    public static boolean pronto(int p) {
        cache();
        // This does not build the VBOs; until montar() runs every clip reports not ready.
        return FxShaders.programa(p) != null && VBOS_PRONTOS;
    }

    /**
     * Setters skip uniforms the program lacks; p must be 0..12.
     */
    public static void u1(int p, int u, float v) { Uniform x = U[p][u]; if (x != null) x.m_5985_(v); }
    public static void u3(int p, int u, float a, float b, float c) { Uniform x = U[p][u]; if (x != null) x.m_5889_(a, b, c); }
    public static void u4(int p, int u, float a, float b, float c, float d) { Uniform x = U[p][u]; if (x != null) x.m_5805_(a, b, c, d); }
    public static void uM(int p, int u, float[] m) { Uniform x = U[p][u]; if (x != null) x.m_5941_(m); }

    // ==== geometria estática: VBOs (montagem lazy) ==========

    // programa cujo formato de vértice cada malha usa
    private static final int[] PROG_DA_MALHA = {0, 1, 2, 3, 6, 8, 10, 7};
    public static final int PASSOS = 8;
    public static final int ERUP_LINGUAS = 12, ERUP_GAVINHAS = 30, ERUP_LASCAS = 12, ERUP_FIAPOS = 5;
    public static final int CACOS = 64;
    public static final int BOLHAS = 42;

    private static final VertexBuffer[] VBO = new VertexBuffer[8];
    private static boolean VBOS_PRONTOS;
    private static BufferBuilder construtor;

    private static BufferBuilder construtor() {
        // Shared by the static uploads and the dynamic strips; 1 << 18 = 262144 bytes.
        if (construtor == null) construtor = new BufferBuilder(1 << 18); // 256 KB
        return construtor;
    }

    /** Sobe as malhas estáticas como {@link VertexBuffer} (reusados até {@link #liberar()}). */
    public static void montar() {
        if (VBOS_PRONTOS) return;
        FxMalhas.Malha[] m = {
                FxMalhas.caixa(), FxMalhas.tiras(1, 24), FxMalhas.tiras(54, 12), FxMalhas.esfera(3),
                FxMalhas.quadros(CACOS), FxMalhas.anel(CACOS),
                FxMalhas.cones(12, 12, 10),
                FxMalhas.bolhas(BOLHAS, 77)
        };
        // Each mesh is written in the vertex format of the program that draws it, so the
        // attributes line up at draw time.
        for (int i = 0; i < 8; i++) VBO[i] = subir(m[i], FxShaders.FORMATOS[PROG_DA_MALHA[i]]);
        VBOS_PRONTOS = true;
    }

    /** Fecha os buffers de GPU; o próximo montar() os recria. */
    public static void liberar() {
        for (int i = 0; i < 8; i++) if (VBO[i] != null) { VBO[i].close(); VBO[i] = null; }
        VBOS_PRONTOS = false;
    }

    private static VertexBuffer subir(FxMalhas.Malha m, VertexFormat formato) {
        BufferBuilder b = construtor();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, formato);
        // Colour and UV are written only when the format has them.
        boolean cor = formato.m_166911_().contains("Color"), uv = formato.m_166911_().contains("UV0");
        int n = m.indices();
        for (int k = 0; k < n; k++) {
            // With no index list the vertices are taken in order; otherwise the indices are
            // expanded into a flat triangle list.
            int i = m.idx == null ? k : m.idx[k];
            b.m_5483_(m.pos[i * 3], m.pos[i * 3 + 1], m.pos[i * 3 + 2]);
            if (cor) {
                // sem cor explícita = branco opaco
                if (m.cor != null) b.m_6122_(m.cor[i * 4], m.cor[i * 4 + 1], m.cor[i * 4 + 2], m.cor[i * 4 + 3]);
                else b.m_6122_(255, 255, 255, 255);
            }
            // Missing UVs are written as 0,0.
            if (uv) b.m_7421_(m.uv == null ? 0 : m.uv[i * 2], m.uv == null ? 0 : m.uv[i * 2 + 1]);
            b.m_5752_();
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    // ==== leva: estados + desenho ==============================================================================

    /** Começa uma leva de efeitos: liga o teste de profundidade (LEQUAL). */
    public static void comecarLeva() {
        // Resolving here makes the uniform slots match the current shader generation before any
        // u1/u3/u4/uM call.
        cache();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    /** Devolve o estado tocado pela leva aos defaults do vanilla, incluindo {@code glCullFace}. */
    public static void terminarLeva() {
        VertexBuffer.m_85931_();
        // estado() may switch to front-face culling through GL11 directly, so the face is set back
        // to GL_BACK explicitly.
        GL11.glCullFace(GL11.GL_BACK);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // resincroniza o cache de blend do Blaze3D. Contrato: ChampionsBlend.
        ChampionsBlend.restoreVanillaCache();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // modos de cull de estado(): 0=off · 1=traseira · 2=frontal
    public static final int SEM_CULL = 0, CULL_TRAS = 1, CULL_FRENTE = 2;
    /**
     * These are the OpenGL enum values for GL_ONE and GL_ONE_MINUS_SRC_ALPHA.
     */
    private static final int GL_ONE = 1, GL_ONE_MINUS_SRC_ALPHA = 0x0303;

    /** Desenha o VBO da malha com o programa p, a MV dada e o estado pedido. */
    public static void desenhar(int malha, int p, Matrix4f mv, int cull, boolean solido) {
        ShaderInstance s = FxShaders.programa(p);
        VertexBuffer vb = VBO[malha];
        // Nothing is drawn when the program is missing or the VBOs are not built, before montar()
        // or after liberar().
        if (s == null || vb == null) return;
        if (s.f_173308_ != null) s.f_173308_.m_5679_(mv);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(PROJ);
        vb.m_85921_();
        s.m_173363_();
        estado(solido, cull);
        vb.m_166882_();
        s.m_173362_();
    }

    /** {@link BufferBuilder} compartilhado, já começado em triângulos no formato do programa p. */
    public static BufferBuilder fita(int p) {
        BufferBuilder b = construtor();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, FxShaders.FORMATOS[p]);
        return b;
    }

    public static void desenharFita(BufferBuilder b, int p, Matrix4f mv, int cull, boolean solido) {
        BufferBuilder.RenderedBuffer r = b.m_231175_();
        ShaderInstance s = FxShaders.programa(p);
        // An empty strip or a missing program still closes out the rendered buffer instead of
        // drawing it.
        if (s == null || r.m_231198_().f_85734_() == 0) {
            r.m_231200_();
            return;
        }
        if (s.f_173308_ != null) s.f_173308_.m_5679_(mv);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(PROJ);
        s.m_173363_();
        estado(solido, cull);
        BufferUploader.m_231209_(r); // upload + draw
        s.m_173362_();
    }

    /**
     * Solid bodies draw opaque and write depth; translucent ones use premultiplied alpha and leave
     * depth untouched.
     */
    private static void estado(boolean solido, int cull) {
        if (solido) {
            // corpo sólido: sem blend, grava depth
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        } else {
            RenderSystem.enableBlend();
            // alpha pré-multiplicado: ONE / ONE_MINUS_SRC_ALPHA, sem gravar depth
            RenderSystem.blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
        }
        if (cull == SEM_CULL) RenderSystem.disableCull();
        else {
            RenderSystem.enableCull();
            GL11.glCullFace(cull == CULL_FRENTE ? GL11.GL_FRONT : GL11.GL_BACK);
        }
    }

    /**
     * Aquece os programas desenhando cada um uma vez fora da tela (scissor de 1 px); repete só a cada nova geração
     * dos shaders.
     */
    private static int aquecido = -1;

    public static void aquecer() {
        cache();
        if (aquecido == FxShaders.geracao()) return;
        montar();
        // Shifting 4096 units down moves the geometry away from the view; the 1-pixel scissor
        // limits whatever still reaches the screen.
        Matrix4f mv = new Matrix4f(VISTA).translate(0, -4_096, 0); // deslocada para longe da vista
        RenderSystem.enableScissor(0, 0, 1, 1);
        try {
            comecarLeva();
            // Pairs are {mesh, program}; with the strip loop below they cover all 13 programs, 0
            // to 12.
            int[][] pares = {
                    {0, 0}, {1, 1}, {2, 2}, {3, 3}, {0, 5}, {4, 6}, {7, 7}, {5, 8}, {0, 9}, {6, 10}
            };
            // Only program 7, the bubbles, is warmed as solid.
            for (int[] q : pares) desenhar(q[0], q[1], mv, SEM_CULL, q[1] == 7);
            // programas de fita: um triângulo cada
            for (int p : new int[]{4, 11, 12}) {
                BufferBuilder b = fita(p);
                for (int k = 0; k < 3; k++) {
                    b.m_5483_(k, 0, 0);
                    // Only program 11's format carries colour; each vertex must match FORMATOS[p]
                    // for its strip program.
                    if (p == 11) b.m_6122_(0, 0, 0, 0);
                    b.m_7421_(0, 0);
                    b.m_5752_();
                }
                desenharFita(b, p, mv, SEM_CULL, false);
            }
        } finally {
            // The finally keeps the scissor and batch state from leaking if a draw throws.
            RenderSystem.disableScissor();
            terminarLeva();
        }
        // Recorded only after a full pass, so a pass that throws is tried again on the next call.
        aquecido = FxShaders.geracao();
    }
}
