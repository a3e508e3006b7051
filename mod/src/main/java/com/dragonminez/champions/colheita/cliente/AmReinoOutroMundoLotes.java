/*
 * Collects camera-facing additive sprites and fog-tinted impostor quads into growable float
 * arrays, then draws them through the tesselator between inicio and fim, which install the frame's
 * matrices from AmPalcoQuadro and restore the previous ones. Each batch keeps a vertex count n:
 * limpar resets it without freeing the array, por or quad appends four vertices, and desenhar
 * sends only whole quads. A batch is therefore used as limpar, then any number of appends, then
 * desenhar.
 */
package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Os lotes de quads da arena: vultos aditivos virados para a camera e
 * impostores com nevoa por vertice.
 */
final class AmReinoOutroMundoLotes {

    private AmReinoOutroMundoLotes() {}

    /* ========== as matrizes do quadro ========== */

    /**
     * Empilha a model-view e poe a projecao do quadro; devolve a projecao
     * anterior para {@link #fim}.
     */
    static Matrix4f inicio(AmPalcoQuadro q) {
        // The current projection is copied into a new matrix so the value survives
        // setProjectionMatrix replacing it; fim puts this copy back.
        Matrix4f antes = new Matrix4f(RenderSystem.getProjectionMatrix());
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_85850_().m_252922_().set(q.mv);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(q.proj, RenderSystem.getVertexSorting());
        return antes;
    }

    /**
     * Must pair with exactly one earlier inicio, undoing the model-view entry it added and
     * restoring the projection it returned.
     */
    static void fim(Matrix4f projAntes) {
        RenderSystem.getModelViewStack().m_85849_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projAntes, RenderSystem.getVertexSorting());
    }

    /* ========== vultos aditivos ========== */

    /** xyz + uv + rgba = 9 floats por vertice; o buffer so cresce quando falta espaco. */
    static final class Vultos {
        static final int F = 9;

        /**
         * Starts with room for 256 quads, 9 * 4 * 256 = 9216 floats; garantir doubles it when
         * needed.
         */
        private float[] v = new float[F * 4 * 256];
        private int n; // vertices
        private final float[] cor = new float[3];

        void limpar() { n = 0; }

        int quads() { return n / 4; }

        /**
         * Example: with 1024 vertices stored and 4 more requested, precisa = 1028 * 9 = 9252 >
         * 9216, so novo doubles to 18432 and copyOf keeps the existing vertices.
         */
        private void garantir(int mais) {
            int precisa = (n + mais) * F;
            if (precisa <= v.length) return;
            int novo = v.length;
            while (novo < precisa) novo *= 2;
            v = Arrays.copyOf(v, novo);
        }

        /**
         * Um quad virado para a camera, em espaco de mundo. {@code giro} roda o
         * quad no plano da tela e {@code alonga} estica no eixo vertical da tela.
         */
        void por(AmPalcoQuadro q, double x, double y, double z,
                  double tam, double r, double g, double b, double a,
                  double giro, double alonga) {
            // Nearly invisible or zero-size sprites are dropped before they take any vertices.
            if (a <= 0.002 || tam <= 0) return;
            // The color is scaled by alpha squared before q.tela, so a = 0.5 multiplies it by
            // 0.25; the stored alpha is always 1, so fading is carried only by the color.
            double a2 = a * a;
            q.tela(r * a2, g * a2, b * a2, cor);
            double c = Math.cos(giro), s = Math.sin(giro);
            double h = tam * 0.5;
            double[] D = q.camDireita, U = q.camCima;
            garantir(4);
            // Corners go bottom-left, bottom-right, top-right, top-left, with texture row v = 0 on
            // the screen-up side.
            canto(x, y, z, D, U, -h, -h, c, s, alonga, 0, 1);
            canto(x, y, z, D, U, +h, -h, c, s, alonga, 1, 1);
            canto(x, y, z, D, U, +h, +h, c, s, alonga, 1, 0);
            canto(x, y, z, D, U, -h, +h, c, s, alonga, 0, 0);
        }

        private void canto(double x, double y, double z, double[] D1, double[] U,
                            double lx, double ly, double c, double s, double al,
                            float u, float vv) {
            // The local corner is rotated by giro, then its vertical part is stretched by al; with
            // giro 0 and al 2, corner (h, h) ends h along camera right and 2h along camera up.
            double qx = c * lx - s * ly, qy = (s * lx + c * ly) * al;
            int i = n * F;
            v[i] = (float) (x + D1[0] * qx + U[0] * qy);
            v[i + 1] = (float) (y + D1[1] * qx + U[1] * qy);
            v[i + 2] = (float) (z + D1[2] * qx + U[2] * qy);
            v[i + 3] = u;
            v[i + 4] = vv;
            v[i + 5] = cor[0];
            v[i + 6] = cor[1];
            v[i + 7] = cor[2];
            v[i + 8] = 1;
            n++;
        }

        void desenhar(AmPalcoQuadro q, int tex) {
            // Fewer than four vertices means there is no whole quad to draw.
            if (n < 4) return;
            ShaderInstance s = AmPalcoGl.aditivo(GameRenderer.m_172814_());
            if (s == null) return; // sem shader aditivo, nada a desenhar
            RenderSystem.setShader(GameRenderer::m_172814_);
            RenderSystem.setShaderTexture(0, tex);
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so solid geometry hides the sprites while
            // overlapping sprites do not hide each other.
            RenderSystem.depthMask(false);
            Matrix4f antes = inicio(q);
            try {
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                // Rounding n down to a multiple of four keeps a partial quad out of the QUADS
                // buffer.
                int q4 = n - (n % 4);
                for (int k = 0; k < q4; k++) {
                    int i = k * F;
                    bb.m_5483_(v[i], v[i + 1], v[i + 2])
                            .m_85950_(v[i + 5], v[i + 6], v[i + 7], v[i + 8])
                            .m_7421_(v[i + 3], v[i + 4]).m_5752_();
                }
                BufferUploader.m_231202_(bb.m_231175_());
            } finally {
                fim(antes);
                RenderSystem.depthMask(true);
            }
        }
    }

    /* ========== impostores ========== */

    /** xyz + uv + nevoa = 6 floats por vertice. */
    static final class Impostores {
        static final int F = 6;

        /**
         * Same starting room of 256 quads, here at 6 floats per vertex.
         */
        private float[] v = new float[F * 4 * 256];
        private int n;

        void limpar() { n = 0; }

        int quads() { return n / 4; }

        private void garantir(int mais) {
            int precisa = (n + mais) * F;
            if (precisa <= v.length) return;
            int novo = v.length;
            while (novo < precisa) novo *= 2;
            v = Arrays.copyOf(v, novo);
        }

        /** Um quad no plano dos eixos r (direita) e u (cima), com meia largura h. */
        void quad(double cx, double cy, double cz,
                   double rx, double ry, double rz,
                   double ux, double uy, double uz,
                   double h, float u0, float v0, float u1, float v1, float nevoa) {
            garantir(4);
            // Corners go top-left, top-right, bottom-right, bottom-left; h is applied on both
            // axes, so with unit r and u the quad is a square 2h on a side.
            canto(cx - rx * h + ux * h, cy - ry * h + uy * h, cz - rz * h + uz * h, u0, v0, nevoa);
            canto(cx + rx * h + ux * h, cy + ry * h + uy * h, cz + rz * h + uz * h, u1, v0, nevoa);
            canto(cx + rx * h - ux * h, cy + ry * h - uy * h, cz + rz * h - uz * h, u1, v1, nevoa);
            canto(cx - rx * h - ux * h, cy - ry * h - uy * h, cz - rz * h - uz * h, u0, v1, nevoa);
        }

        private void canto(double x, double y, double z, float u, float vv, float nevoa) {
            int i = n * F;
            v[i] = (float) x;
            v[i + 1] = (float) y;
            v[i + 2] = (float) z;
            v[i + 3] = u;
            v[i + 4] = vv;
            // The fog value is stored per vertex and becomes the vertex alpha in desenhar, while
            // RGB is fixed to white.
            v[i + 5] = nevoa;
            n++;
        }

        /**
         * Desenha no shader pedido. {@code nevoaTela} vai para o uniforme
         * {@code NevoaTela}; o alpha de cada vertice leva a nevoa do quad.
         */
        void desenhar(AmPalcoQuadro q, ShaderInstance s, int tex, float[] nevoaTela) {
            if (n < 4 || s == null) return;
            RenderSystem.setShaderTexture(0, tex);
            AmPalcoGl.opaco(s);
            RenderSystem.setShader(() -> s);
            // Only the first three entries of nevoaTela are read, so the array needs at least
            // three.
            AmPalcoGl.u(s, "NevoaTela", nevoaTela[0], nevoaTela[1], nevoaTela[2]);
            RenderSystem.enableDepthTest();
            // Unlike Vultos, impostors write depth, so later geometry is tested against them.
            RenderSystem.depthMask(true);
            Matrix4f antes = inicio(q);
            try {
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
                int q4 = n - (n % 4);
                for (int k = 0; k < q4; k++) {
                    int i = k * F;
                    // Every vertex gets the same constant values 0, 0 and 0, 1, 0 for the format's
                    // remaining attributes.
                    bb.m_5483_(v[i], v[i + 1], v[i + 2]).m_85950_(1.0F, 1.0F, 1.0F, v[i + 5])
                            .m_7421_(v[i + 3], v[i + 4]).m_7120_(0, 0).m_5601_(0, 1, 0).m_5752_();
                }
                BufferUploader.m_231202_(bb.m_231175_());
            } finally {
                fim(antes);
            }
        }
    }
}
