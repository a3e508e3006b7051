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
 * Lote de quads no espaço de CÂMERA (sprites, traços e quadriláteros com UV),
 * montado por quadro e desenhado de uma vez com o shader de sprite da corrida
 * em modo premultiplicado: o RGB já sai multiplicado pelo alfa.
 */
final class AmCorridaLuz {

    final String nome;
    /**
     * 2304 floats hold 256 vertices of STRIDE 9, which is 64 quads, before the first growth.
     */
    private float[] verts = new float[2304]; // cresce quando preciso
    private int count; // vértices
    // áreas de rascunho reutilizadas entre pedidos
    private final float[] cor = new float[3];
    private final float[] ponto = new float[3];
    private final float[] pontoTmp = new float[3]; // rascunho de quadUv
    private AmPalcoGl.Tex tex; // textura dos sprites (null = branco do lote)

    /** Floats por vértice: posição(3) + uv(2) + cor(3) + alfa. */
    static final int STRIDE = 9;

    AmCorridaLuz(String nome) {
        this.nome = nome;
    }

    void limpar() {
        count = 0;
    }

    /** Quads montados no quadro. */
    int quads() {
        return count / 4;
    }

    /**
     * Textura dos sprites deste lote.
     * <code>null</code> = textura branca do lote.
     */
    AmCorridaLuz textura(AmPalcoGl.Tex t) {
        tex = t;
        return this;
    }

    private void garantir(int quadsMais) {
        // The argument is added to count, which counts vertices, so every caller passes 4 for one
        // quad. Growth at least doubles, so appends stay amortised O(1).
        int p = (count + quadsMais) * STRIDE;
        if (p > verts.length) verts = Arrays.copyOf(verts, Math.max(p, verts.length * 2));
    }

    private void vt(float x, float y, float z, float u, float tv, float alpha) {
        int i = count++ * STRIDE;
        verts[i] = x; verts[i + 1] = y; verts[i + 2] = z;
        verts[i + 3] = u; verts[i + 4] = tv;
        verts[i + 5] = cor[0]; verts[i + 6] = cor[1]; verts[i + 7] = cor[2];
        verts[i + 8] = alpha;
    }

    /**
     * Normaliza a cor (pesada por alfa²) em {@link #cor} e devolve o alfa do
     * vértice; -1 quando a cor é nula.
     */
    private float corDe(double r, double g, double b, double a) {
        // Alpha is squared first, so a=0.5 weighs the colour by 0.25.
        a *= a;
        double R = Math.max(0, r * a), G = Math.max(0, g * a), B = Math.max(0, b * a);
        double m = Math.max(R, Math.max(G, B));
        // Black, fully transparent or all-negative colours return -1 and emit nothing. Negative
        // channels were already clamped to 0.
        if (m <= 1e-6) return -1;
        // o canal mais forte vira 1; a intensidade vai para o alfa
        cor[0] = (float) (R / m); cor[1] = (float) (G / m); cor[2] = (float) (B / m);
        // Example: r=2, g=1, b=0, a=1 gives m=2, cor=(1, 0.5, 0) and alpha sqrt(0.5)≈0.71. Alpha
        // saturates at 1 once m reaches 4.
        return (float) Math.sqrt(Math.min(1.0, m / 4.0));
    }

    /** Densidade compartilhada pelos sprites e traços (mínimo 0,02). */
    static double lambda() {
        return Math.max(0.02, AmCorridaFeixes.somaMacia());
    }

    /**
     * Sprite quadrado de frente para a câmera. Perto da lente (dentro de
     * 1,2 tamanhos) a opacidade cai até sumir, para o sprite não cobrir a tela.
     */
    void sprite(AmPalcoQuadro quad, double x, double y, double z, double tam, double r, double g, double b, double a) {
        if (a <= 0.002) return;
        quad.naVista(x, y, z, ponto);
        // The view looks down -z, so z above -0.05 is behind the camera or touching the lens.
        if (ponto[2] > -0.05f) return; // atrás/rente da câmera
        float t = (float) tam;
        float d2 = ponto[0] * ponto[0] + ponto[1] * ponto[1] + ponto[2] * ponto[2];
        if (d2 < t * t * 1.44f) {
            float d = (float) Math.sqrt(d2);
            // The factor is 0 up to 0.3 sizes and reaches 1 at 1.2 sizes. With t=1 and d=0.75 it
            // is 0.5.
            a *= Math.max(0f, Math.min(1f, (d - 0.30f * t) / (0.90f * t)));
            if (a <= 0.002) return;
        }
        float al = corDe(r, g, b, a);
        float h = t * 0.5f;
        if (al < 0) return;
        garantir(4);
        vt(ponto[0] - h, ponto[1] - h, ponto[2], 0, 1, al);
        vt(ponto[0] + h, ponto[1] - h, ponto[2], 1, 1, al);
        vt(ponto[0] + h, ponto[1] + h, ponto[2], 1, 0, al);
        vt(ponto[0] - h, ponto[1] + h, ponto[2], 0, 0, al);
    }

    /** Traço em billboard: quad ao longo do segmento A→B, com largura wa na
     *  ponta A e wb na ponta B, perpendicular ao segmento na tela. */
    void traco(AmPalcoQuadro quad, double ax, double ay, double az, double bx, double by, double bz,
               double wa, double wb, double r, double g, double b, double a) {
        if (a <= 0.002) return;
        float[] A = new float[3], B = new float[3];
        quad.naVista(ax, ay, az, A);
        quad.naVista(bx, by, bz, B);
        // recorte ao plano perto da câmera
        float zn = -0.25f;
        // After this, at least one end is at or past zn, so each division below has a nonzero
        // denominator.
        if (A[2] > zn && B[2] > zn) return;
        // A slides toward B until its z equals zn exactly.
        if (A[2] > zn) { float k = (A[2] - zn) / (A[2] - B[2]); for (int i = 0; i < 3; i++) A[i] += (B[i] - A[i]) * k; }
        if (B[2] > zn) { float k = (B[2] - zn) / (B[2] - A[2]); for (int i = 0; i < 3; i++) B[i] += (A[i] - B[i]) * k; }
        // normal ao segmento na tela (perspectiva = projeção dos pontos)
        float dx = B[0] / -B[2] - A[0] / -A[2], dy = B[1] / -B[2] - A[1] / -A[2];
        // The 1e-7 keeps nx and ny finite when both ends project to the same screen point.
        float nl = (float) Math.sqrt(dx * dx + dy * dy) + 1e-7f;
        float nx = -dy / nl, ny = dx / nl;
        float al = corDe(r, g, b, a);
        // metade da largura em vista
        float wA = (float) wa * 0.5f, wB = (float) wb * 0.5f;
        if (al < 0) return;
        garantir(4);
        vt(A[0] - nx * wA, A[1] - ny * wA, A[2], 0, .02f, al);
        vt(A[0] + nx * wA, A[1] + ny * wA, A[2], 1, .02f, al);
        vt(B[0] + nx * wB, B[1] + ny * wB, B[2], 1, .98f, al);
        vt(B[0] - nx * wB, B[1] - ny * wB, B[2], 0, .98f, al);
    }

    /**
     * Quadrilátero com cantos em coordenadas de MUNDO e UV próprio; os cantos
     * são levados para a vista um a um.
     */
    void quadUv(AmPalcoQuadro quad, double[] canto0, double[] canto1, double[] canto2, double[] canto3,
                float u0, float v0, float u1, float v1, double r, double g, double b, double a) {
        // Unlike sprite and traco, corners are not clipped against the near plane.
        if (a <= 0.002) return;
        float al = corDe(r, g, b, a);
        if (al < 0) return;
        garantir(4);
        quad.naVista(canto0[0], canto0[1], canto0[2], pontoTmp);
        vt(pontoTmp[0], pontoTmp[1], pontoTmp[2], u0, v1, al);
        quad.naVista(canto1[0], canto1[1], canto1[2], pontoTmp);
        vt(pontoTmp[0], pontoTmp[1], pontoTmp[2], u1, v1, al);
        quad.naVista(canto2[0], canto2[1], canto2[2], pontoTmp);
        vt(pontoTmp[0], pontoTmp[1], pontoTmp[2], u1, v0, al);
        quad.naVista(canto3[0], canto3[1], canto3[2], pontoTmp);
        vt(pontoTmp[0], pontoTmp[1], pontoTmp[2], u0, v0, al);
    }

    /** Desenha o lote inteiro num único draw, com a projeção do quadro. */
    void desenhar(AmPalcoQuadro quad) {
        // Fewer than four vertices cannot form a quad.
        if (count < 4) return;
        ShaderInstance base = AmCorridaGl.SPRITE;
        if (base == null) return;
        ColheitaDraw.fim(); // fecha o lote pendente antes de mudar o estado
        // PREMULT: RGB já sai multiplicado pelo alfa
        ShaderInstance s = AmPalcoGl.premult(base);
        if (s == null) return;
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) quad.exposicao});
        AmPalcoGl.u(s, "Densa", new float[]{(float) lambda()});
        AmPalcoGl.u(s, "Hdr", new float[]{AmCorridaHdr.aberto() ? 1f : 0f});
        RenderSystem.setShaderTexture(0, tex != null ? tex.id() : AmPalcoLote.branco().id());
        RenderSystem.enableDepthTest();
        // Sprites are hidden by the scene's depth but do not write depth, so overlapping sprites
        // all show.
        RenderSystem.depthMask(false);
        // The projection is replaced by quad.proj because the vertices are already in camera
        // space. The finally block restores it even if the upload throws.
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
            // QUADS mode needs whole groups of four, so any leftover vertices are dropped.
            int q4 = count - count % 4;
            for (int k = 0; k < q4; k++) {
                int j = k * STRIDE;
                bb.m_5483_(verts[j], verts[j + 1], verts[j + 2])
                        .m_85950_(verts[j + 5], verts[j + 6], verts[j + 7], verts[j + 8])
                        .m_7421_(verts[j + 3], verts[j + 4]).m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
        }
    }
}
