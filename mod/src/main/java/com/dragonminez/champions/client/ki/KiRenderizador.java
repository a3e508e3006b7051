/*
 * Uploads eleven ki meshes into static vertex buffers and draws them with the shaders from
 * KiShaders, one mesh per program. preparar must run first so that desenhar has buffers. desenhar
 * then reads per-frame uniform values and visibility flags from a KiQuadro, refreshes uniform
 * handles when the shader generation changes, and calls peca for each visible piece in a fixed
 * order. Each piece sets its own blend, depth-write and cull state, and estadoDaFila restores the
 * shared GL state afterwards.
 */
package com.dragonminez.champions.client.ki;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public final class KiRenderizador {
    private KiRenderizador() {}

    /**
     * Written as the second component of KiBloom in the bloom pass; the first component is 1 there
     * and KiBloom is all zeros otherwise.
     */
    static final float GANHO_BLOOM = 0.84f;

    /**
     * One buffer per mesh index. A null slot 0 means nothing is built, which both preparar and
     * desenhar test.
     */
    private static final VertexBuffer[] VBO = new VertexBuffer[11];
    /**
     * Quality whose meshes are in VBO, or null after liberar.
     */
    private static String qualidadeMontada;
    private static BufferBuilder construtor;

    // Shader program used by each mesh, indexed by mesh
    private static final int[] PROGRAMA_DA_MALHA = {
            KiShaders.BOLHA, KiShaders.DETRITO, KiShaders.CHAO, KiShaders.DENTRO,
            KiShaders.BOLA, KiShaders.FEIXE, KiShaders.TIRAS, KiShaders.RISCO,
            KiShaders.CHOQUE, KiShaders.ESTRELA, KiShaders.BRASA
    };

    /**
     * Rebuilds only when the quality name differs or no buffers exist, so calling it every frame
     * costs a string compare. The name is recorded last, so if building fails midway
     * qualidadeMontada stays null and the next call retries.
     */
    public static void preparar(KiDados.Qualidade q) {
        if (q.nome.equals(qualidadeMontada) && VBO[0] != null) return;
        liberar();
        KiMalhas.Malha[] m = KiMalhas.montar(q);
        if (construtor == null) construtor = new BufferBuilder(1 << 20);
        // Every entry of PROGRAMA_DA_MALHA equals its index, so mesh i is uploaded in program i's
        // vertex format.
        for (int i = 0; i < 11; i++) VBO[i] = subir(m[i], KiShaders.FORMATOS[PROGRAMA_DA_MALHA[i]]);
        qualidadeMontada = q.nome;
    }

    /**
     * Nulling each slot and the name makes the next preparar rebuild, and a second call finds
     * nothing left to close.
     */
    public static void liberar() {
        for (int i = 0; i < VBO.length; i++) if (VBO[i] != null) { VBO[i].close(); VBO[i] = null; }
        qualidadeMontada = null;
    }

    /**
     * Expands the mesh into a plain triangle list: each entry of idx (or each vertex in order when
     * idx is null) writes a full vertex. For idx {0,1,2,2,1,3}, six vertices are written, with 1
     * and 2 repeated. Positions and normals take three floats per vertex and colours four. Colour
     * is written only if the format has a Color element (zeros when the mesh has none), and
     * normals only if it has a Normal element.
     */
    private static VertexBuffer subir(KiMalhas.Malha m, VertexFormat formato) {
        BufferBuilder b = construtor;
        b.m_166779_(VertexFormat.Mode.TRIANGLES, formato);
        int n = m.indices();
        boolean cor = formato.m_166911_().contains("Color");
        boolean normal = formato.m_166911_().contains("Normal");
        for (int k = 0; k < n; k++) {
            int i = (m.idx != null) ? m.idx[k] : k;
            b.m_5483_(m.pos[i * 3], m.pos[i * 3 + 1], m.pos[i * 3 + 2]);
            if (cor) {
                if (m.cor != null) b.m_6122_(m.cor[i * 4], m.cor[i * 4 + 1], m.cor[i * 4 + 2], m.cor[i * 4 + 3]);
                else b.m_6122_(0, 0, 0, 0);
            }
            if (normal) b.m_5601_(m.nor[i * 3], m.nor[i * 3 + 1], m.nor[i * 3 + 2]);
            b.m_5752_();
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    private static final Uniform[][] UNIFORMS = new Uniform[KiShaders.N][KiU.N];

    /**
     * Per program, only the ids whose handle is non-null, so subirUniforms skips uniforms the
     * shader lacks.
     */
    private static final int[][] USADOS = new int[KiShaders.N][];

    /**
     * Kept apart from UNIFORMS because peca sets KiContorno and KiBloom from its own arguments,
     * not from KiQuadro.u.
     */
    private static final Uniform[] CONTORNO = new Uniform[KiShaders.N];

    private static final Uniform[] BLOOM = new Uniform[KiShaders.N];
    /**
     * Starts at -1 so the first cache call always fills the tables.
     */
    private static int geracaoCache = -1;

    // Rebuilds the uniform lookup only when the shaders were reloaded
    private static void cache() {
        if (geracaoCache == KiShaders.geracao()) return;
        for (int p = 0; p < KiShaders.N; p++) {
            ShaderInstance s = KiShaders.programa(p);
            int n = 0;
            int[] usados = new int[KiU.N];
            for (int i = 0; i < KiU.N; i++) {
                UNIFORMS[p][i] = (s == null) ? null : s.m_173348_(KiU.NOMES[i]);
                if (UNIFORMS[p][i] != null) usados[n++] = i;
            }
            USADOS[p] = Arrays.copyOf(usados, n);
            CONTORNO[p] = (s == null) ? null : s.m_173348_("KiContorno");
            BLOOM[p] = (s == null) ? null : s.m_173348_("KiBloom");
        }
        geracaoCache = KiShaders.geracao();
    }

    /**
     * Scratch matrices and arrays shared by every call, so desenhar must not run on two threads at
     * once.
     */
    private static final Matrix4f MV_MUNDO = new Matrix4f();
    private static final Matrix4f MV_FEIXE = new Matrix4f();
    private static final Matrix4f FEIXE = new Matrix4f();
    private static final float[] F16 = new float[16];
    private static final float[] FEIXE16 = new float[16];

    private static final int SOLIDO = 0;
    private static final int TRANSLUCIDO = 1;
    private static final int SOLIDO_SEM_GRAVAR = 2;
    private static final int SEM_CULL = 0;
    private static final int CULL_TRAS = 1;
    private static final int CULL_FRENTE = 2;

    public static void desenhar(KiQuadro k, org.joml.Matrix4f vista, org.joml.Matrix4f proj,
                                float tx, float ty, float tz, boolean bloom) {
        if (!KiShaders.prontos() || VBO[0] == null) return;
        cache();

        MV_MUNDO.set(vista).translate(tx, ty, tz);
        // The 16 doubles of feixeMat are read by JOML in column-major order. The two beam meshes
        // use the translated view times this matrix; the other pieces use the translated view
        // alone.
        for (int i = 0; i < 16; i++) FEIXE16[i] = (float) k.feixeMat[i];
        FEIXE.set(FEIXE16);
        MV_FEIXE.set(MV_MUNDO).mul(FEIXE);
        // vis has twelve entries for eleven meshes: vis[0] and vis[1] both draw mesh 0, and from
        // vis[2] on vis[i] draws mesh i - 1.
        boolean[] vis = k.vis;
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            if (!bloom) {
                // Opaque pieces go first and write depth, so the translucent pieces after them,
                // which write none, are hidden behind them.
                if (vis[0]) peca(k, 0, MV_MUNDO, proj, SOLIDO, CULL_TRAS, 0, false);
                // Mesh 0 again, with front faces culled and contorno 1 sent as KiContorno.
                if (vis[1]) peca(k, 0, MV_MUNDO, proj, SOLIDO, CULL_FRENTE, 1, false);
                if (vis[2]) peca(k, 1, MV_MUNDO, proj, SOLIDO, CULL_TRAS, 0, false);
                if (vis[3]) {
                    // The negative offset pulls the ground mesh toward the camera so it doesn't
                    // z-fight with surfaces at the same depth. It is reset right after so no other
                    // piece shifts.
                    RenderSystem.enablePolygonOffset();
                    RenderSystem.polygonOffset(-2f, -2f);
                    peca(k, 2, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, false);
                    RenderSystem.polygonOffset(0f, 0f);
                    RenderSystem.disablePolygonOffset();
                }
                if (vis[4]) peca(k, 3, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, false);

                if (vis[5]) peca(k, 4, MV_MUNDO, proj, TRANSLUCIDO, CULL_TRAS, 0, false);
                if (vis[6]) peca(k, 5, MV_FEIXE, proj, TRANSLUCIDO, k.volumeTras ? CULL_FRENTE : CULL_TRAS, 0, false);
                if (vis[7]) peca(k, 6, MV_FEIXE, proj, TRANSLUCIDO, SEM_CULL, 0, false);
                if (vis[8]) peca(k, 7, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, false);

                if (vis[9]) peca(k, 8, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, false);
                if (vis[10]) peca(k, 9, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, false);
                if (vis[11]) peca(k, 10, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, false);
            } else {
                // Bloom pass: mesh 0 is drawn opaque without depth writes, meshes 1, 2, 3 and 7
                // are left out, and at the "BAIXO" quality so is the beam volume.
                if (vis[0]) peca(k, 0, MV_MUNDO, proj, SOLIDO_SEM_GRAVAR, CULL_TRAS, 0, true);
                if (vis[5]) peca(k, 4, MV_MUNDO, proj, TRANSLUCIDO, CULL_TRAS, 0, true);
                if (vis[6] && !"BAIXO".equals(qualidadeMontada)) peca(k, 5, MV_FEIXE, proj, TRANSLUCIDO, k.volumeTras ? CULL_FRENTE : CULL_TRAS, 0, true);
                if (vis[7]) peca(k, 6, MV_FEIXE, proj, TRANSLUCIDO, SEM_CULL, 0, true);
                if (vis[9]) peca(k, 8, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, true);
                if (vis[10]) peca(k, 9, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, true);
                if (vis[11]) peca(k, 10, MV_MUNDO, proj, TRANSLUCIDO, SEM_CULL, 0, true);
            }
        } finally {
            // Runs even if a draw throws, so the GL state is always restored.
            estadoDaFila();
        }
    }

    static void estadoDaFila() {
        VertexBuffer.m_85931_();
        GL11.glCullFace(GL11.GL_BACK);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    // mistura: 0 solid, 1 premultiplied translucent, 2 solid without depth write; cull: 0 none, 1 back, 2 front
    private static void peca(KiQuadro k, int malha, Matrix4f mv, Matrix4f proj,
                             int mistura, int cull, int contorno, boolean bloom) {
        int p = PROGRAMA_DA_MALHA[malha];
        ShaderInstance s = KiShaders.programa(p);
        VertexBuffer vb = VBO[malha];
        // A program that failed to load or a mesh not yet built is skipped without error.
        if (s == null || vb == null) return;

        // Uniforms are set before apply, which uploads the values set so far.
        subirUniforms(k, p, bloom);
        if (CONTORNO[p] != null) CONTORNO[p].m_5985_(contorno);
        if (BLOOM[p] != null) {
            if (bloom) BLOOM[p].m_5805_(1f, GANHO_BLOOM, 0f, 0f);
            else BLOOM[p].m_5805_(0f, 0f, 0f, 0f);
        }
        if (s.f_173308_ != null) s.f_173308_.m_5679_(mv);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(proj);

        vb.m_85921_();
        s.m_173363_();
        // Premultiplied alpha: source added as is, destination scaled by one minus source alpha,
        // for colour and alpha alike.
        if (mistura == 1) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
        } else {
            RenderSystem.disableBlend();
            // Depth is written only for mistura 0; mistura 2 draws opaque but leaves depth
            // untouched.
            RenderSystem.depthMask(mistura == 0);
        }
        if (cull == 0) {
            RenderSystem.disableCull();
        } else {
            RenderSystem.enableCull();
            GL11.glCullFace(cull == 2 ? GL11.GL_FRONT : GL11.GL_BACK);
        }
        vb.m_166882_();
        s.m_173362_();
    }

    /**
     * Picks the setter by array length: 1 float, 3 vec3, 4 vec4, and any other length is taken as
     * a 16-value matrix. KiU.novos builds arrays of exactly these lengths.
     */
    private static void subirUniforms(KiQuadro k, int p, boolean bloom) {
        Uniform[] us = UNIFORMS[p];
        for (int id : USADOS[p]) {
            Uniform un = us[id];
            double[] v = k.u[id];
            switch (v.length) {
                case 1 -> un.m_5985_((float) v[0]);
                case 3 -> un.m_5889_((float) v[0], (float) v[1], (float) v[2]);
                case 4 -> un.m_5805_((float) v[0], (float) v[1], (float) v[2], (float) v[3]);
                default -> { for (int i = 0; i < 16; i++) F16[i] = (float) v[i]; un.m_5941_(F16); }
            }
        }
        // The beam volume is drawn with its own settings in the bloom pass
        if (bloom && p == KiShaders.FEIXE) {
            // NORM_3 starts as NaN and is computed once from the first frame's volume settings
            // that reach here, then reused.
            if (Double.isNaN(NORM_3)) NORM_3 = KiQuadro.normVolume(3, k.dados.volEscala, k.dados.volSigmaE);
            double[] vol = k.u[KiU.KiVolume], volB = k.u[KiU.KiVolumeB], fl = k.u[KiU.KiFluxo];
            // Run after the loop, these replace what it just set: KiVolume x becomes 3, KiVolumeB
            // z becomes NORM_3, and KiFluxo w becomes 1. With KiU's default KiVolume (8, 9, 0,
            // 0.35), the shader gets (3, 9, 0, 0.35).
            us[KiU.KiVolume].m_5805_(3f, (float) vol[1], (float) vol[2], (float) vol[3]);
            us[KiU.KiVolumeB].m_5805_((float) volB[0], (float) volB[1], (float) NORM_3, (float) volB[3]);
            us[KiU.KiFluxo].m_5805_((float) fl[0], (float) fl[1], (float) fl[2], 1f);
        }
    }
    private static double NORM_3 = Double.NaN;
}
