package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Arrays;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Lote de fitas da corrida: cada fita é uma polilinha de {@code segmentos + 1} pontos no espaço
 * do palco, com largura e alfa por ponto, virada de lado para a câmera. Montado por quadro (até
 * {@code max} fitas) e desenhado de uma vez no espaço de câmera, aditivo ou por alfa.
 */
final class AmCorridaFitas {

    final String nome;
    final int max;
    final int segmentos;
    final boolean aditivo;

    /** Floats por vértice: posição(3) + uv(2) + cor(3) + alfa. */
    static final int STRIDE = 9;

    private float[] verts;
    private int count; // vértices
    private int fitas;
    private final double[] cam = new double[3];
    private double tau;
    private final float[] ponto = new float[3];

    AmCorridaFitas(String nome, int max, int segmentos, boolean aditivo) {
        this.nome = nome;
        this.max = max;
        this.segmentos = segmentos;
        this.aditivo = aditivo;
        this.verts = new float[Math.max(1, max) * segmentos * 4 * STRIDE];
    }

    /** Começa o quadro: esvazia o lote e guarda a câmera (espaço do palco) e o τ do show. */
    void inicio(double[] camera, double tau) {
        count = 0;
        fitas = 0;
        cam[0] = camera[0]; cam[1] = camera[1]; cam[2] = camera[2];
        this.tau = tau;
    }

    /** A câmera deste quadro. */
    double[] cam() {
        return cam;
    }

    /** Fitas montadas no quadro. */
    int total() {
        return fitas;
    }

    /** O lote já tem as {@code max} fitas. */
    boolean cheio() {
        return fitas >= max;
    }

    /**
     * Uma fita pelos pontos {@code pts} (x,y,z seguidos), larguras {@code ww} e alfas {@code aa}
     * por ponto, na cor {@code cor} (linear, pode passar de 1). {@code no} em [0,1] acende um nó
     * que corre pela fita (negativo: nenhum); {@code nucleo} clareia o miolo para o branco.
     */
    void fita(double[] pts, double[] ww, double[] aa, double[] cor, double no, double nucleo) {
        if (cheio()) return;
        int n = segmentos + 1;
        if (pts.length < n * 3 || ww.length < n || aa.length < n) return;
        fitas++;
        int p = (count + segmentos * 4) * STRIDE;
        if (p > verts.length) verts = Arrays.copyOf(verts, Math.max(p, verts.length * 2));
        double nuc = Math.max(0.0, Math.min(1.0, nucleo * 0.35));
        float r = (float) (cor[0] + (1.0 - cor[0]) * nuc);
        float g = (float) (cor[1] + (1.0 - cor[1]) * nuc);
        float b = (float) (cor[2] + (1.0 - cor[2]) * nuc);
        double[] lado0 = new double[3], lado1 = new double[3];
        lado(pts, 0, n, lado0);
        for (int i = 0; i < segmentos; i++) {
            lado(pts, i + 1, n, lado1);
            double u0 = i / (double) segmentos, u1 = (i + 1) / (double) segmentos;
            float a0 = (float) (aa[i] * brilhoNo(u0, no)), a1 = (float) (aa[i + 1] * brilhoNo(u1, no));
            if (a0 > 0.002f || a1 > 0.002f) {
                double h0 = ww[i] * 0.5, h1 = ww[i + 1] * 0.5;
                vt(pts, i, lado0, -h0, (float) u0, 0f, r, g, b, a0);
                vt(pts, i, lado0, h0, (float) u0, 1f, r, g, b, a0);
                vt(pts, i + 1, lado1, h1, (float) u1, 1f, r, g, b, a1);
                vt(pts, i + 1, lado1, -h1, (float) u1, 0f, r, g, b, a1);
            }
            double[] t = lado0; lado0 = lado1; lado1 = t;
        }
    }

    /** O nó que corre pela fita: gaussiana estreita em torno de {@code no}. */
    static double brilhoNo(double u, double no) {
        if (no < 0) return 1.0;
        double d = (u - no) / 0.06;
        return 1.0 + 1.5 * Math.exp(-d * d);
    }

    /** O lado (unitário) da fita no ponto i: tangente × direção até a câmera. */
    private void lado(double[] pts, int i, int n, double[] out) {
        int a = Math.max(0, i - 1), b = Math.min(n - 1, i + 1);
        double tx = pts[b * 3] - pts[a * 3], ty = pts[b * 3 + 1] - pts[a * 3 + 1], tz = pts[b * 3 + 2] - pts[a * 3 + 2];
        double vx = cam[0] - pts[i * 3], vy = cam[1] - pts[i * 3 + 1], vz = cam[2] - pts[i * 3 + 2];
        double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
        double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (l < 1e-9) { out[0] = 0; out[1] = 1; out[2] = 0; return; }
        out[0] = sx / l; out[1] = sy / l; out[2] = sz / l;
    }

    private void vt(double[] pts, int i, double[] lado, double h, float u, float v,
                    float r, float g, float b, float a) {
        int j = count++ * STRIDE;
        verts[j] = (float) (pts[i * 3] + lado[0] * h);
        verts[j + 1] = (float) (pts[i * 3 + 1] + lado[1] * h);
        verts[j + 2] = (float) (pts[i * 3 + 2] + lado[2] * h);
        verts[j + 3] = u; verts[j + 4] = v;
        verts[j + 5] = r; verts[j + 6] = g; verts[j + 7] = b;
        verts[j + 8] = Math.max(0f, Math.min(1f, a));
    }

    /** Desenha o lote num único draw com o shader dado, na projeção do quadro. */
    void desenhar(AmPalcoQuadro quad, ShaderInstance s, double exposicao) {
        if (count < 4 || s == null) return;
        ColheitaDraw.fim();
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) exposicao});
        AmPalcoGl.u(s, "Tau", new float[]{(float) tau});
        AmPalcoGl.u(s, "Hdr", new float[]{AmCorridaHdr.aberto() ? 1f : 0f});
        RenderSystem.enableBlend();
        if (aditivo) RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(quad.proj, ordem);
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            int q4 = count - count % 4;
            for (int k = 0; k < q4; k++) {
                int j = k * STRIDE;
                quad.naVista(verts[j], verts[j + 1], verts[j + 2], ponto);
                bb.m_5483_(ponto[0], ponto[1], ponto[2])
                        .m_85950_(verts[j + 5], verts[j + 6], verts[j + 7], verts[j + 8])
                        .m_7421_(verts[j + 3], verts[j + 4]).m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
            RenderSystem.defaultBlendFunc();
        }
    }
}
