/*
 * Collects sprites and quads as flat view-space vertices and draws them in one batch with the
 * frame's projection matrix. sprite and quad each append four vertices through vt, after garantir
 * has grown the array. desenhar streams the batch into a QUADS buffer, swapping the projection and
 * model-view state for the draw and restoring both in a finally block. The vertex count persists
 * until limpar is called, and desenhar draws only once textura has set a non-zero id and at least
 * four vertices exist.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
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
 *  Lote de sprites e quads já em coordenadas de VISTA, desenhado com a
 *  projeção do quadro (manchas em tela, como o vislumbre).
 *  layout 9 floats por vértice: posVista(3), uv(2), cor(4). Não grava
 *  profundidade (depthMask falso) e soma a cor por mistura.
 */
final class AmNoiteLoteTela {
    static final int FLOATS_POR_VERTICE = 9; // x,y,z, u,v, r,g,b,a

    /**
     * Starts with room for 64 quads (256 vertices); garantir grows it by doubling, so existing
     * data is kept.
     */
    private float[] dados = new float[FLOATS_POR_VERTICE * 64 * 4];
    /**
     * Counts vertices, not floats; vt writes at total * 9.
     */
    private int total;
    private int tex;
    private final float[] cor = new float[3];
    private final float[] vista = new float[3];

    void limpar() { this.total = 0; }

    /**
     * A null texture leaves id 0, which makes desenhar skip the whole batch.
     */
    void textura(AmPalcoGl.Tex t) { this.tex = t == null ? 0 : t.id(); }

    private void garantir(int mais) {
        // Example: 2304 floats and 256 vertices stored; adding 4 needs 260 * 9 = 2340, so the
        // array doubles to 4608.
        int precisa = (this.total + mais) * FLOATS_POR_VERTICE;
        if (precisa <= this.dados.length) return;
        int novo = this.dados.length;
        while (novo < precisa) novo *= 2;
        this.dados = Arrays.copyOf(this.dados, novo);
    }

    private void vt(float x, float y, float z, float u, float v) {
        final int i = this.total * FLOATS_POR_VERTICE;
        this.dados[i] = x;
        this.dados[i + 1] = y;
        this.dados[i + 2] = z;
        this.dados[i + 3] = u;
        this.dados[i + 4] = v;
        this.dados[i + 5] = this.cor[0];
        this.dados[i + 6] = this.cor[1];
        this.dados[i + 7] = this.cor[2];
        // Alpha is fixed at 1; fading is already folded into the RGB written by q.tela, which
        // suits the additive blend.
        this.dados[i + 8] = 1.0F;
        this.total++;
    }

    /**
     *  Sprite em TELA (billboard na câmera) centrado no mundo lógico. Ignora o
     *  que está atrás da câmera e esmaece quando a câmera chega perto. Cor
     *  aditiva com queda quadrática pelo alfa.
     */
    void sprite(AmPalcoQuadro q, double mx, double my, double mz, double diam,
                double cr, double cg, double cb, double cobre) {
        // Near-zero coverage is dropped before any projection work.
        if (cobre <= 0.002) return;
        q.naVista(mx, my, mz, this.vista);
        // atrás (ou rente) da câmera: nada a desenhar.
        if (this.vista[2] > -0.05F) return;

        // perto demais (dentro de 1.2 diâmetro): esmaece até sumir.
        float d2 = this.vista[0] * this.vista[0] + this.vista[1] * this.vista[1]
                + this.vista[2] * this.vista[2];
        // 1.44 is 1.2 squared. Example: diam 2 and distance 1.5 give (1.5 - 0.6) / 1.8 = 0.5,
        // halving cobre; at or under 0.3 * diam the factor is 0.
        if (d2 < diam * diam * 1.44) {
            double d = Math.sqrt(d2);
            cobre *= Math.max(0.0, Math.min(1.0, (d - 0.3 * diam) / (0.9 * diam)));
            if (cobre <= 0.002) return;
        }
        // Colour scales with cobre squared, so cobre 0.5 gives a quarter of the brightness.
        q.tela(cr * cobre * cobre, cg * cobre * cobre, cb * cobre * cobre, this.cor);
        // Half the side length; the square keeps one view-space z, so it always faces the camera.
        final float u = (float) diam * 0.5F;
        garantir(4);
        // Corners run bottom-left, bottom-right, top-right, top-left, with v = 0 at the top edge.
        vt(this.vista[0] - u, this.vista[1] - u, this.vista[2], 0.0F, 1.0F);
        vt(this.vista[0] + u, this.vista[1] - u, this.vista[2], 1.0F, 1.0F);
        vt(this.vista[0] + u, this.vista[1] + u, this.vista[2], 1.0F, 0.0F);
        vt(this.vista[0] - u, this.vista[1] + u, this.vista[2], 0.0F, 0.0F);
    }

    /** Quad com cada canto em coords de MUNDO. */
    void quad(AmPalcoQuadro q, double[] p0, double[] p1, double[] p2, double[] p3,
              double cr, double cg, double cb, double cobre) {
        if (cobre <= 0.002) return;
        q.tela(cr * cobre * cobre, cg * cobre * cobre,
                cb * cobre * cobre, this.cor);
        garantir(4);
        // Unlike sprite, there is no behind-camera or near-fade test; each corner is converted on
        // its own.
        final double[][] P = {p0, p1, p2, p3};
        final float[][] UV = {{0.0F, 1.0F}, {1.0F, 1.0F}, {1.0F, 0.0F}, {0.0F, 0.0F}};
        for (int i = 0; i < 4; i++) {
            q.naVista(P[i][0], P[i][1], P[i][2], this.vista);
            vt(this.vista[0], this.vista[1],
                    this.vista[2], UV[i][0], UV[i][1]);
        }
    }

    void desenhar(AmPalcoQuadro q) {
        if (this.total < 4 || AmPalcoGl.SPRITE == null || this.tex == 0) return;
        final ShaderInstance s = ChampionsBlend.prime(() -> AmPalcoGl.SPRITE);
        if (s == null) return;
        RenderSystem.enableBlend();
        // ONE_MINUS_DST_COLOR, ONE / ZERO, ONE
        RenderSystem.blendFuncSeparate(775, 1, 0, 1);
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "Modo", new float[]{1.0F});
        RenderSystem.setShaderTexture(0, this.tex);
        RenderSystem.depthMask(false);
        // Saved here so the finally block can restore the caller's projection and sorting.
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Positions are already in view space, so only the frame's own projection q.proj is
        // applied.
        RenderSystem.setProjectionMatrix(q.proj, ordem);
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            // Drops a trailing partial quad, e.g. 10 vertices draw as 8.
            final int n4 = this.total - (this.total % 4);
            for (int i = 0; i < n4; i++) {
                final int k = i * FLOATS_POR_VERTICE;
                // Stored order is position, uv, colour, but this writes position, colour and then
                // uv (k + 3, k + 4).
                bb.m_5483_(this.dados[k], this.dados[k + 1], this.dados[k + 2])
                        .m_85950_(this.dados[k + 5], this.dados[k + 6],
                                this.dados[k + 7], this.dados[k + 8])
                        .m_7421_(this.dados[k + 3], this.dados[k + 4])
                        .m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
            // Returns the Modo uniform to 0 after it was set to 1 for this draw.
            AmPalcoGl.u(s, "Modo", new float[]{0.0F});
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
        }
    }
}
