package com.dragonminez.champions.vitrines.cliente;

import com.dragonminez.champions.vitrines.logica.VitrineRegras;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Envolve um {@link MultiBufferSource} e redesenha a geometria como luz: textura branca, luz plena e
 * cor em degradê conforme a altura local de cada vértice.
 */
@OnlyIn(Dist.CLIENT)
public final class FiguraDeLuz {
    /**
     * Holds only static members and is never instantiated.
     */
    private FiguraDeLuz() {}

    public static final ResourceLocation BRANCO = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/misc/white.png");
    public static final RenderType TIPO = RenderType.m_234338_(BRANCO);
    /** Luminância máxima: troca toda a iluminação do mundo por "plena", mantendo a cor dos vértices. */
    public static final int LUZ_CHEIA = 0x00f000f0;

    public static final class Lote implements MultiBufferSource {
        private final MultiBufferSource base;
        private final Tinta tinta;

        /**
         * @param frac altura local onde o degradê começa
         * @param raioFrac altura percorrida pelo degradê (no mínimo 0.1)
         * @param gamma opacidade, limitada a [0, 1]
         */
        public Lote(MultiBufferSource base, Matrix4f deMundoParaLocal, float frac, float raioFrac, int cor,
                    int corCalor, float gamma) {
            this.base = base;
            // Only the second row of the inverted matrix is kept. Its dot product with a vertex
            // position (w = 1) gives the height that drives the gradient.
            Matrix4f inversa = new Matrix4f(deMundoParaLocal).invert();
            // Keeps the gradient divisor at 0.1 or more, so a zero or negative raioFrac never
            // divides by zero or flips the gradient.
            float r = Math.max(0.1f, raioFrac);
            // Every accepted render type writes into this one consumer from TIPO. Tinta keeps
            // per-vertex state, so vertices must arrive one at a time, each finished before the
            // next starts.
            this.tinta = new Tinta(base.m_6299_(TIPO),
                    inversa.m01(), inversa.m11(), inversa.m21(), inversa.m31(), frac, r, cor, corCalor,
                    Math.max(0f, Math.min(1f, gamma)));
        }

        /**
         * Types the rule rejects are silently dropped. Every other requested type is redrawn
         * through the same Tinta, whatever its own texture or state.
         */
        @Override
        public VertexConsumer m_6299_(RenderType tipo) {
            // tipos marcados como sem luz são descartados
            return VitrineRegras.tipoSemLuz(String.valueOf(tipo)) ? Nada.INSTANCIA : tinta;
        }
    }

    /**
     * Captura posição, UV e normal dos vértices e os emite com luz plena e cor calculada pela altura.
     */
    static final class Tinta implements VertexConsumer {
        private final VertexConsumer para;
        private final float ix, iy, iz, iw;
        private final float frac, raioFrac, gamma;
        private final int r0, g0, b0, r1, g1, b1;

        /**
         * These values persist between vertices. A vertex that skips a setter reuses the previous
         * vertex's value.
         */
        private double x, y, z;
        private float u, v, nx, ny, nz;
        private int overlay;

        Tinta(VertexConsumer para, float ix, float iy, float iz, float iw, float frac, float raioFrac, int cor,
              int corCalor, float gamma) {
            this.para = para;
            this.ix = ix;
            this.iy = iy;
            this.iz = iz;
            this.iw = iw;
            this.frac = frac;
            this.raioFrac = raioFrac;
            this.gamma = gamma;
            // cor de partida (embaixo) e cor de chegada (em cima e nas faces laterais)
            this.r0 = (cor >> 16) & 0xff;
            this.g0 = (cor >> 8) & 0xff;
            this.b0 = cor & 0xff;
            this.r1 = (corCalor >> 16) & 0xff;
            this.g1 = (corCalor >> 8) & 0xff;
            this.b1 = corCalor & 0xff;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this; // a cor é calculada, nunca a do recurso
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            this.overlay = (u & 0xffff) | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this; // a luz emitida é sempre a plena
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            return this;
        }

        @Override
        public void m_5752_() {
            // altura local do vértice (linha Y da matriz inversa), normalizada no intervalo do degradê
            float produto = ix * (float) x + iy * (float) y + iz * (float) z + iw;
            // Worked example: frac 0, raioFrac 2 and height 1 give t = 0.5, and s is also 0.5.
            // Heights outside the range clamp to 0 or 1.
            float t = Math.max(0f, Math.min(1f, (produto - frac) / raioFrac));
            // smoothstep
            float s = t * t * (3f - 2f * t);
            // faces laterais (normal z pequena) puxam para a cor de chegada e ficam mais opacas
            float lateral = 1f - Math.min(1f, Math.abs(nz));
            float glow = Math.min(1f, s + 0.35f * lateral);
            // glow stays in [0, 1], so each channel stays between its two endpoint colors and
            // within 0..255.
            int r = Math.round(r0 + (r1 - r0) * glow);
            int g = Math.round(g0 + (g1 - g0) * glow);
            int b = Math.round(b0 + (b1 - b0) * glow);
            int a = Math.round(255f * gamma * (0.62f + 0.38f * lateral));
            // Incoming color and light are ignored here. Only the computed color and LUZ_CHEIA are
            // written.
            para.m_5954_((float) x, (float) y, (float) z,
                    r / 255f, g / 255f, b / 255f, a / 255f,
                    u, v, OverlayTexture.f_118083_, LUZ_CHEIA, nx, ny, nz);
        }

        /**
         * Does nothing. A fixed color set here would not reach the output, because color always
         * comes from the height.
         */
        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }

    /** Descarta tudo o que recebe. */
    static final class Nada implements VertexConsumer {
        /**
         * Stateless, so one shared instance serves every rejected render type.
         */
        static final Nada INSTANCIA = new Nada();

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }

}
