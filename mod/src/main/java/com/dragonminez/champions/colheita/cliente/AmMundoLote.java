package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Lote de quads texturizados em camadas. Cada camada tem um array próprio de floats, uma textura, um modo de
 * blend ({@code aditivo}) e uma ordem; {@link #desenhar(int, int)} descarrega as camadas de um intervalo de
 * ordens, um {@code BufferUploader} por camada.
 */
final class AmMundoLote {
    /** x,y,z,u,v,r,g,b,a. */
    static final int FLOATS = 9;

    private AmMundoLote(){}

    static final class Camada {
        final String nome;
        final ResourceLocation tex;
        final boolean aditivo;
        final int ordem;
        /**
         * Starts with room for 256 vertices. garantir only ever doubles it, so the length never
         * reaches zero and the doubling loop always ends.
         */
        float[] v = new float[9 * 256];
        int n;

        Camada(String nome, ResourceLocation tex, boolean aditivo, int ordem) {
            this.nome = nome;
            this.tex = tex;
            this.aditivo = aditivo;
            this.ordem = ordem;
        }

        void garantir(int mais) {
            // With n = 255 and mais = 4, 259 * 9 = 2331 floats are needed, more than 2304, so the
            // array grows to 4608.
            int precisa = (n + mais) * FLOATS;
            if(precisa <= v.length) return;
            int novo = v.length;
            while(novo < precisa) novo *= 2;
            float[] w = new float[novo];
            // Only the n vertices already written are copied.
            System.arraycopy(v, 0, w, 0, n * FLOATS);
            v = w;
        }

        void vt(float x, float y, float z, float u, float vv, float r, float g, float b, float a) {
            int i = n * FLOATS;
            v[i]=x; v[i+1]=y; v[i+2]=z; v[i+3]=u; v[i+4]=vv;
            // Colours are clamped to [0, 1]. Position and texture coordinates pass through
            // unchanged.
            v[i+5]=r<0?0:(r>1?1:r); v[i+6]=g<0?0:(g>1?1:g); v[i+7]=b<0?0:(b>1?1:b); v[i+8]=a<0?0:(a>1?1:a);
            n++;
        }

        /**
         * Quad centrado em (x,y,z), expandido pelos eixos {@code ux/uy/uz} (meia-largura {@code sx}) e
         * {@code vx/vy/vz} (meia-altura {@code sy}).
         */
        void quad(float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz,
                  float sx, float sy, float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
            // Quads with alpha at or below .003 are dropped before any space is reserved.
            if(a <= .003f) return;
            garantir(4);
            float ax = ux * sx, ay = uy * sx, az = uz * sx;
            float bx = vx * sy, by = vy * sy, bz = vz * sy;
            // Corners go -u-v, +u-v, +u+v, -u+v. v1 lies on the -v edge and v0 on the +v edge.
            vt(x - ax - bx, y - ay - by, z - az - bz, u0, v1, r, g, b, a);
            vt(x + ax - bx, y + ay - by, z + az - bz, u1, v1, r, g, b, a);
            vt(x + ax + bx, y + ay + by, z + az + bz, u1, v0, r, g, b, a);
            vt(x - ax + bx, y - ay + by, z - az + bz, u0, v0, r, g, b, a);
        }

        /**
         * Quad voltado para a câmera, com o plano girado em torno do eixo de visão por {@code giro}.
         */
        void sprite(float x, float y, float z, float sx, float sy, float giro, float u0, float v0, float u1, float v1,
                    float r, float g, float b, float a) {
            if(a <= .003f) return;
            /* Sprites muito perto da câmera somem gradualmente. */
            float tam = Math.max(sx, sy);
            float d2 = x * x + y * y + z * z;
            // Positions are relative to the camera, so d2 is the squared distance to it. Fading
            // starts inside 1.2 * tam and reaches zero at .3 * tam. With tam = 1, d = 1.2 gives
            // factor 1 and d = .75 gives .5.
            if(d2 < tam * tam * 1.44f) {
                float d = (float) Math.sqrt(d2);
                a *= Math.max(0f, Math.min(1f, (d - .30f * tam) / (tam * .9f)));
                if(a <= .003f) return;
            }
            float c = (float) Math.cos(giro), s = (float) Math.sin(giro);
            // Rotates the camera's right/up pair by giro. With giro = 0 the axes are exactly right
            // and up.
            float ux = ColheitaDraw.direita.x * c + ColheitaDraw.cima.x * s;
            float uy = ColheitaDraw.direita.y * c + ColheitaDraw.cima.y * s;
            float uz = ColheitaDraw.direita.z * c + ColheitaDraw.cima.z * s;
            float vx = -ColheitaDraw.direita.x * s + ColheitaDraw.cima.x * c;
            float vy = -ColheitaDraw.direita.y * s + ColheitaDraw.cima.y * c;
            float vz = -ColheitaDraw.direita.z * s + ColheitaDraw.cima.z * c;
            quad(x, y, z, ux, uy, uz, vx, vy, vz, sx, sy, u0, v0, u1, v1, r, g, b, a);
        }

        /**
         * Sprite frontal centrado em (x,y,z) com tamanho {@code s} e a textura inteira.
         */
        void sprite(float x, float y, float z, float s, float r, float g, float b, float a) {
            sprite(x, y, z, s, s, 0f, 0f, 0f, 1f, 1f, r, g, b, a);
        }
        /**
         * Quad vertical de y até y+2*sy, girado em torno do eixo vertical para a câmera.
         */
        void poste(float x, float y, float z, float sx, float sy, float u0, float v0, float u1, float v1,
                   float r, float g, float b, float a) {
            if(a <= .003f) return;
            float dx = -x, dz = -z;
            float l = (float) Math.sqrt(dx * dx + dz * dz);
            // A post straight above or below the camera has no horizontal direction to it, so it
            // faces along z instead.
            if(l < 1e-4f) { dx = 0; dz = 1; l = 1; }
            float ux = -dz / l, uz = dx / l;
            // Centred at y + sy so the quad spans y to y + 2*sy.
            quad(x, y + sy, z, ux, 0, uz, 0, 1, 0, sx, sy,
                    u0, v0, u1, v1, r, g, b, a);
        }

        /**
         * Fita de largura constante de ponta a ponta.
         */
        void faixa(float x0, float y0, float z0, float x1, float y1, float z1, float w,
                   float r, float g, float b, float a){
            faixa(x0, y0, z0, x1, y1, z1, w, w, 0.0f, 1.0f, r, g, b, a);
        }

        /** Fita com largura {@code w0} na ponta A e {@code w1} na ponta B, virada para a câmera pelo ponto médio. */
        void faixa(float x0, float y0, float z0, float x1, float y1, float z1,
                   float w0, float w1, float v0, float v1,
                   float r, float g, float b, float a){
            float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
            float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if(l < 1e-4f || a <= .003f) return;

            /* Esmaece quando o ponto mais próximo da fita está perto da câmera. */
            float wmax = Math.max(w0, w1);
            // tt is the parameter of the segment point closest to the camera, clamped to the
            // segment.
            float tt = Math.max(0f, Math.min(1f, -(x0 * dx + y0 * dy + z0 * dz) / (l * l)));
            float qx = x0 + dx * tt, qy = y0 + dy * tt, qz = z0 + dz * tt;
            float d2 = qx * qx + qy * qy + qz * qz;
            // Fading begins near sqrt(2.6) ≈ 1.61 * wmax, where the factor is about 1, and reaches
            // zero at .35 * wmax.
            if (d2 < wmax * wmax * 2.6f) {
                float d = (float) Math.sqrt(d2);
                a *= Math.max(0f, Math.min(1f, (d - .35f * wmax) / (1.25f * wmax)));
                if (a <= .003f) return;
            }

            float mx = (x0 + x1) * .5f, my = (y0 + y1) * .5f, mz = (z0 + z1) * .5f;
            // The cross product of the segment direction with the camera-to-midpoint vector gives
            // a width direction facing the camera. It vanishes when the segment points at the
            // camera, so that case draws nothing.
            float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if(sl < 1e-5f) return;
            sx /= sl; sy /= sl; sz /= sl;

            // w0 and w1 are full widths, so each side gets half. u runs 0..1 across the width and
            // v0..v1 along the length.
            float a0 = w0 * .5f, a1 = w1 * .5f;
            garantir(4);
            vt(x0 - sx * a0, y0 - sy * a0, z0 - sz * a0, 0, v0, r, g, b, a);
            vt(x0 + sx * a0, y0 + sy * a0, z0 + sz * a0, 1, v0, r, g, b, a);
            vt(x1 + sx * a1, y1 + sy * a1, z1 + sz * a1, 1, v1, r, g, b, a);
            vt(x1 - sx * a1, y1 - sy * a1, z1 - sz * a1, 0, v1, r, g, b, a);
        }

        /** Quad com os quatro cantos e coordenadas de textura dados livremente. */
        void livre(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                   float x3, float y3, float z3, float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                   float r, float g, float b, float a) {
            if(a <= .003f) return;
            garantir(4);
            vt(x0, y0, z0, u0, v0, r, g, b, a);
            vt(x1, y1, z1, u1, v1, r, g, b, a);
            vt(x2, y2, z2, u2, v2, r, g, b, a);
            vt(x3, y3, z3, u3, v3, r, g, b, a);
        }

        /**
         * Quad opaco com uma cor por canto, amostrando o centro da textura.
         */
        void cores(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2,
                   float x3, float y3, float z3, float[] c0, float[] c1, float[] c2, float[] c3) {
            garantir(4);
            // Alpha is fixed at 1 and only c[0..2] are read.
            vt(x0, y0, z0, .5f, .5f, c0[0], c0[1], c0[2], 1);
            vt(x1, y1, z1, .5f, .5f, c1[0], c1[1], c1[2], 1);
            vt(x2, y2, z2, .5f, .5f, c2[0], c2[1], c2[2], 1);
            vt(x3, y3, z3, .5f, .5f, c3[0], c3[1], c3[2], 1);
        }
    }

    private static final List<Camada> CAMADAS = new ArrayList<>();

    static Camada camada(String nome, ResourceLocation tex, boolean aditivo, int ordem) {
        Camada c = new Camada(nome, tex, aditivo, ordem);
        CAMADAS.add(c);
        // List.sort is stable, so layers with equal ordem keep their registration order. Layers
        // are never removed.
        CAMADAS.sort((a, b) -> Integer.compare(a.ordem, b.ordem));
        return c;
    }

    static int total() {
        int t = 0;
        // Counts quads, four vertices each.
        for(Camada c : CAMADAS) t += c.n / 4;
        return t;
    }

    static void limpar() {
        // Keeps the arrays and only forgets their contents.
        for(Camada c : CAMADAS) c.n = 0;
    }

    /**
     * Desenha as camadas com ordem em [{@code de}, {@code ate}) e esvazia-as.
     */
    static void desenhar(int de, int ate) {
        ColheitaDraw.fim();
        Matrix4f vista = ColheitaDraw.vista;
        for(Camada c : CAMADAS) {
            // Layers in range with fewer than 4 vertices are emptied without a draw. Layers
            // outside the range keep their vertices for a later call.
            if (c.ordem < de || c.ordem >= ate || c.n < 4) {
                if (c.ordem >= de && c.ordem < ate) c.n = 0;
                continue;
            }
            // Each layer is its own draw call with its own blend mode and texture, in ascending
            // ordem.
            if(c.aditivo) ChampionsBlend.additive(GameRenderer::m_172820_);
            else ChampionsBlend.translucent(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, c.tex);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            float[] f = c.v;
            int quads = c.n / 4;
            // Positions go through the view matrix here, at upload time.
            for(int i = 0, k = 0; i < quads * 4; i++, k += FLOATS) {
                b.m_252986_(vista, f[k], f[k+1], f[k+2])
                        .m_7421_(f[k+3], f[k+4])
                        .m_85950_(f[k+5], f[k+6], f[k+7], f[k+8])
                        .m_5752_();
            }
            BufferUploader.m_231202_(b.m_231175_());
            c.n = 0;
        }
    }
}
