/*
 * Collects camera-facing quads into a fixed-capacity float array, then draws them back to front
 * through one shader and a 2x2 texture atlas. Callers clear with limpar, queue items with por, and
 * then call desenhar once per frame. desenhar moves each center into view space with the frame's
 * model-view matrix, sorts by distance to the camera, sets the shader uniforms, and swaps the
 * global model-view and projection state only while the quads are emitted. Items at or behind the
 * camera plane are skipped, and the saved GL state is restored even if emitting fails.
 */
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
import org.joml.Vector4f;

/**
 * Lote de billboards ordenados de tras para frente, desenhados com um atlas de 2x2 variantes.
 */
final class AmReinoSerpenteCopa {
    private final int cap;
    /**
     * Seven floats per item, with index j = item * 7. Note that the write order in por puts the
     * rotation at slot 5 and the variant at slot 6.
     */
    private final float[] d; // por item: x, y, z, tamanho, k, giro, variante
    private int n;
    /**
     * Scratch arrays reused across frames. They grow to the item count and never shrink.
     */
    private long[] chave = new long[0];
    private float[] vx = new float[0], vy = new float[0], vz = new float[0];
    /**
     * Shared temporary vector, so desenhar is not reentrant.
     */
    private final org.joml.Vector4f tmp = new org.joml.Vector4f();

    AmReinoSerpenteCopa(int capacidade) {
        this.cap = capacidade;
        this.d = new float[capacidade * 7];
    }

    /** Limpa o lote. */
    void limpar() {
        // Keeps the array and only resets the count, so old data is overwritten by the next por
        // calls.
        this.n = 0;
    }

    int n() {
        return n;
    }

    void por(double x, double y, double z, double tam, double k, int vari, double giro) {
        // Once capacity is reached, further items are silently dropped.
        if (n >= cap) {
            return;
        }
        int j = n * 7;
        d[j] = (float) x;
        d[j + 1] = (float) y;
        d[j + 2] = (float) z;
        d[j + 3] = (float) tam;
        d[j + 4] = (float) k;
        d[j + 5] = (float) giro;
        d[j + 6] = vari;
        n++;
    }

    void desenhar(AmPalcoQuadro q, ShaderInstance s, int atlas,
                   double[] luzBase, double[] som, double[] solDir, double[] solCor,
                   double prata, double perto0, double perto1, double[] nevoaCor, double nevoaD) {
        if (s == null || n == 0 || atlas == 0) {
            return;
        }

        // Reallocating all four arrays together keeps them the same length as chave.
        if (chave.length < n) {
            chave = new long[n];
            vx = new float[n];
            vy = new float[n];
            vz = new float[n];
        }
        // Chave de ordenacao: distancia ao quadrado nos bits altos, indice nos baixos
        for (int i = 0; i < n; i++) {
            int j = i * 7;
            tmp.set(d[j], d[j + 1], d[j + 2], 1f);
            q.mv.transform(tmp);
            vx[i] = tmp.x();
            vy[i] = tmp.y();
            vz[i] = tmp.z();
            float d2 = tmp.x() * tmp.x() + tmp.y() * tmp.y() + tmp.z() * tmp.z();
            // Squared distance is never negative, and IEEE bits of non-negative floats sort the
            // same as their values. Sorting the longs therefore orders by distance. The low 32
            // bits carry the item index, and a cast to int recovers it.
            chave[i] = ((long) Float.floatToIntBits(d2) << 32) | (i & 0xFFFFFFFFL);
        }
        Arrays.sort(chave, 0, n);

        int visiveis = 0;
        for (int i = 0; i < n; i++) {
            // View space looks down -z, so only centers at least 0.05 in front of the camera
            // count.
            if (vz[i] <= -0.05f) {
                visiveis++;
            }
        }
        if (visiveis == 0) {
            return;
        }

        // w = 0 makes this a direction, so only the rotation part of mvGiro affects the sun
        // vector.
        tmp.set((float) solDir[0], (float) solDir[1], (float) solDir[2], 0f);
        q.mvGiro.transform(tmp);

        RenderSystem.setShaderTexture(0, atlas);
        AmPalcoGl.premult(s);
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolV", tmp.x(), tmp.y(), tmp.z());
        AmPalcoGl.u(s, "SolCor", solCor);
        AmPalcoGl.u(s, "LuzBase", luzBase);
        AmPalcoGl.u(s, "Som", som);
        AmPalcoGl.u(s, "Prata", new float[]{(float) prata});
        AmPalcoGl.u(s, "NevoaCor", nevoaCor);
        AmPalcoGl.u(s, "Nevoa", (float) nevoaD, 0f, 0f, 1f);
        AmPalcoGl.u(s, "Perto", (float) perto0, (float) perto1);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        // Blended quads test against depth but do not write it. The finally block turns writes
        // back on.
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();

        // The vertices below are already in view space. The model-view stack is adjusted and the
        // projection replaced by q.proj, and both are put back in finally.
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(q.proj, ordem);
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85811_);
            final float in = 0.004f;
            // Walks the ascending sort from the end, so the farthest quads are drawn first.
            for (int r = n - 1; r >= 0; r--) {
                int i = (int) chave[r];
                int j = i * 7;
                if (vz[i] > -0.05f) {
                    continue;
                }
                float tam = d[j + 3];
                float giro = d[j + 5];
                // The variant is clamped to 0..3 and picks a cell: column vi % 2, row vi / 2.
                int vi = Math.max(0, Math.min(3, (int) d[j + 6]));
                float c = (float) Math.cos(giro);
                float sn = (float) Math.sin(giro);
                float h = tam * 0.5f;
                // The half-size axis a is rotated by giro and b is its perpendicular. For example,
                // giro = 0 and tam = 2 give corners (-1,-1), (1,-1), (1,1), (-1,1) around the
                // center.
                float ax = c * h, ay = sn * h;
                float bx = -sn * h, by = c * h;
                // Each edge is inset by 0.002 to stay off the neighbouring cell. For example, vi =
                // 3 gives u and v from 0.502 to 0.998.
                float u0 = vi % 2 * 0.5f + in * 0.5f, u1 = vi % 2 * 0.5f + 0.5f - in * 0.5f;
                float v0 = vi / 2 * 0.5f + in * 0.5f, v1 = vi / 2 * 0.5f + 0.5f - in * 0.5f;
                // Half of k, capped at 1, is sent in the red colour channel.
                float k2 = Math.min(1f, d[j + 4] * 0.5f);
                double gm = giro % (Math.PI * 2);
                if (gm < 0) {
                    gm += Math.PI * 2;
                }
                // The rotation is wrapped to [0, 2π) and scaled by 1000, so g ranges 0..6283.
                // Height times 10 is clamped to ±32000. Both go in the two-int vertex attribute.
                int g = (int) Math.round(gm * 1000);
                int y10 = Math.max(-32000, Math.min(32000, Math.round(d[j + 1] * 10f)));

                float x0 = vx[i], y0 = vy[i], z0 = vz[i];
                bb.m_5483_(x0 - ax - bx, y0 - ay - by, z0).m_85950_(k2, 0f, 0f, 1f).m_7421_(u0, v1)
                        .m_7120_(g, y10).m_5601_(0f, 1f, 0f).m_5752_();
                bb.m_5483_(x0 + ax - bx, y0 + ay - by, z0).m_85950_(k2, 0f, 0f, 1f).m_7421_(u1, v1)
                        .m_7120_(g, y10).m_5601_(0f, 1f, 0f).m_5752_();
                bb.m_5483_(x0 + ax + bx, y0 + ay + by, z0).m_85950_(k2, 0f, 0f, 1f).m_7421_(u1, v0)
                        .m_7120_(g, y10).m_5601_(0f, 1f, 0f).m_5752_();
                bb.m_5483_(x0 - ax + bx, y0 - ay + by, z0).m_85950_(k2, 0f, 0f, 1f).m_7421_(u0, v0)
                        .m_7120_(g, y10).m_5601_(0f, 1f, 0f).m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
            RenderSystem.depthMask(true);
        }
    }
}
