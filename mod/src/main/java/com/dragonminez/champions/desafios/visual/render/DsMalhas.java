package com.dragonminez.champions.desafios.visual.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Helpers de malhas para os efeitos 3D. As malhas solidas usam a textura
 * branca (cor por vertice) e normais reais para o sombreamento por direcao.
 * Os demais helpers emitem vertices so com posicao e cor + alpha.
 */
@OnlyIn(Dist.CLIENT)
public final class DsMalhas {

    private DsMalhas() {
    }

    /** Textura branca — modula so pela cor do vertice. */
    public static final ResourceLocation BRANCO =
            ResourceLocation.fromNamespaceAndPath("desafios_visual", "textures/fx/branco.png");

    // ===== MALHAS SOLIDAS =====

    /** Vertice solido com UV centrado e normal (luz por direcao). */
    public static void solido(VertexConsumer vc, PoseStack ps, float x, float y, float z,
                              float nx, float ny, float nz, int cor, int luz) {
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        vc.m_252986_(m, x, y, z).m_6122_((cor >> 16) & 0xFF, (cor >> 8) & 0xFF, cor & 0xFF, 255)
                .m_7421_(0.5f, 0.5f).m_86008_(OverlayTexture.f_118083_).m_85969_(luz)
                .m_252939_(n, nx, ny, nz).m_5752_();
    }

    /** Quad plano: calcula a normal pela ordem a-b-c-d e emite 4 vertices. */
    public static void quadSolido(VertexConsumer vc, PoseStack ps,
                                  float[] a, float[] b, float[] c, float[] d, int cor, int luz) {
        // Normal pela ordem dos vertices: a em direcao a b, a em direcao a d
        Vector3f u = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        Vector3f v = new Vector3f(d[0] - a[0], d[1] - a[1], d[2] - a[2]);
        // The normal is (b - a) x (d - a), so the winding a-b-c-d picks which side the quad faces;
        // swapping b and d flips the shading.
        Vector3f nrm = u.cross(v);
        // A collinear or zero-area quad gives a near-zero cross product, so the normal falls back
        // to straight up instead of normalizing a zero vector.
        if (nrm.lengthSquared() < 1.0e-12) {
            nrm.set(0, 1, 0);
        } else {
            nrm.normalize();
        }
        for (float[] p : new float[][]{a, b, c, d}) {
            solido(vc, ps, p[0], p[1], p[2], nrm.x, nrm.y, nrm.z, cor, luz);
        }
    }

    /** Prisma/cone solido com laterais alternando o tom. */
    public static void prisma(VertexConsumer vc, PoseStack ps,
                              int lados, float r0, float r1, float y0, float y1,
                              float giro, int cor, int corTopo, int luz) {
        // lados must be positive; zero emits nothing.
        for (int i = 0; i < lados; i++) {
            double a0 = giro + Math.PI * 2.0 * i / lados;
            double a1 = giro + Math.PI * 2.0 * (i + 1) / lados;
            float[] p0 = {(float) Math.cos(a0) * r0, y0, (float) Math.sin(a0) * r0};
            float[] p1 = {(float) Math.cos(a1) * r0, y0, (float) Math.sin(a1) * r0};
            float[] q1 = {(float) Math.cos(a1) * r1, y1, (float) Math.sin(a1) * r1};
            float[] q0 = {(float) Math.cos(a0) * r1, y1, (float) Math.sin(a0) * r1};
            // Odd faces are darkened to 88%; with an odd number of sides the first and last faces
            // share the same tone.
            quadSolido(vc, ps, p0, q0, q1, p1, (i % 2 == 0) ? cor : escurece(cor, 0.88f), luz);
            // Caps are skipped when a radius is near zero, so a cone tip (r1 = 0) emits no
            // zero-area top cap.
            if (r1 > 0.001f) {
                // The cap is a triangle sent as a quad with q0 repeated; the normal comes from
                // center, q1 and q0, so q1 must come before q0 to face out.
                quadSolido(vc, ps, new float[]{0, y1, 0}, q1, q0, q0, corTopo, luz);
            }
            if (r0 > 0.001f) {
                quadSolido(vc, ps, new float[]{0, y0, 0}, p0, p1, p1, escurece(cor, 0.6f), luz);
            }
        }
    }

    /** Bipiramide solida (cristal): circulo de raio r em y=ym,
     *  apices (0,yb) e (0,yt). */
    public static void bipiramide(VertexConsumer vc, PoseStack ps,
                                  int lados, float r, float yb, float ym, float yt,
                                  float giro, int cor, int luz) {
        for (int i = 0; i < lados; i++) {
            double a0 = giro + Math.PI * 2.0 * i / lados;
            double a1 = giro + Math.PI * 2.0 * (i + 1) / lados;
            float[] p0 = {(float) Math.cos(a0) * r, ym, (float) Math.sin(a0) * r};
            float[] p1 = {(float) Math.cos(a1) * r, ym, (float) Math.sin(a1) * r};
            int c = (i % 2 == 0) ? cor : escurece(cor, 0.82f);
            // face superior: t, p1, p0 (normal aponta para fora)
            quadSolido(vc, ps, new float[]{0, yt, 0}, p1, p0, p0, c, luz);
            // face inferior: b, p0, p1
            quadSolido(vc, ps, new float[]{0, yb, 0}, p0, p1, p1, escurece(c, 0.75f), luz);
        }
    }

    /** Esfera solida UV (raio r, centrada em cy) com sombreamento por
     *  normal radial. */
    public static void esfera(VertexConsumer vc, PoseStack ps,
                              float r, float cy, int fat, int an, int cor, int luz) {
        // Emits fat * an quads, 4 vertices each.
        for (int j = 0; j < an; j++) {
            // Latitude runs from -pi/2 to pi/2, so the first and last bands meet at the poles in
            // quads with two coincident vertices.
            double l0 = -Math.PI / 2.0 + Math.PI * j / an;
            double l1 = -Math.PI / 2.0 + Math.PI * (j + 1) / an;
            for (int i = 0; i < fat; i++) {
                double o0 = Math.PI * 2.0 * i / fat;
                double o1 = Math.PI * 2.0 * (i + 1) / fat;
                float[] a = s(l0, o0, r, cy);
                float[] b = s(l0, o1, r, cy);
                float[] c = s(l1, o1, r, cy);
                float[] d = s(l1, o0, r, cy);
                for (float[] p : new float[][]{a, b, c, d}) {
                    // Dividing by r gives a unit radial normal, so r must not be zero.
                    solido(vc, ps, p[0], p[1], p[2], p[0] / r, (p[1] - cy) / r, p[2] / r, cor, luz);
                }
            }
        }
    }

    private static float[] s(double lat, double lon, float r, float cy) {
        return new float[]{
                (float) (Math.cos(lat) * Math.cos(lon) * r),
                (float) (Math.sin(lat) * r + cy),
                (float) (Math.cos(lat) * Math.sin(lon) * r)
        };
    }

    /** Escurece a cor RGB (k em 0..1); o alpha e descartado. */
    public static int escurece(int cor, float k) {
        // Each channel is scaled separately, e.g. 0x804020 with k = 0.5 gives 0x402010; k above 1
        // can push a channel past 255 into the next one.
        int r = Math.round(((cor >> 16) & 0xFF) * k);
        int g = Math.round(((cor >> 8) & 0xFF) * k);
        int b = Math.round((cor & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    // ===== VERTICES COM COR + ALPHA =====

    /** Vertice so com posicao e cor ARGB. */
    public static void luz(VertexConsumer vc, Matrix4f m, float x, float y, float z, int argb) {
        vc.m_252986_(m, x, y, z)
                .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24))
                .m_5752_();
    }

    /** Anel: faixa entre r0 e r1 em y, cor e alpha por vertice. */
    public static void anel(VertexConsumer vc, Matrix4f m, float y, float r0, float r1,
                            int c0, int c1, int seg, float giro) {
        for (int i = 0; i < seg; i++) {
            double a0 = giro + Math.PI * 2.0 * i / seg;
            double a1 = giro + Math.PI * 2.0 * (i + 1) / seg;
            // Vertex order per segment is inner, outer, outer, inner, so c0 colors the r0 edge and
            // c1 the r1 edge.
            luz(vc, m, (float) Math.cos(a0) * r0, y, (float) Math.sin(a0) * r0, c0);
            luz(vc, m, (float) Math.cos(a0) * r1, y, (float) Math.sin(a0) * r1, c1);
            luz(vc, m, (float) Math.cos(a1) * r1, y, (float) Math.sin(a1) * r1, c1);
            luz(vc, m, (float) Math.cos(a1) * r0, y, (float) Math.sin(a1) * r0, c0);
        }
    }

    /** Brilho de foco: leque no plano perpendicular a dirCam, com o centro
     *  na cor cc e a borda com alpha 0. */
    public static void brilho(VertexConsumer vc, Matrix4f m,
                              float cx, float cy, float cz, float r, int cc, Vector3f dirCam) {
        Vector3f n = new Vector3f(dirCam).normalize();
        // The helper axis must not be parallel to n, or the cross product below would be zero.
        Vector3f up = Math.abs(n.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f u = new Vector3f(up).cross(n).normalize();
        Vector3f w = new Vector3f(n).cross(u).normalize();

        // 14 segments at 4 vertices each give 56 vertices per glow.
        int seg = 14;
        // Clearing the top byte keeps the RGB but sets alpha to 0, e.g. 0xFF3366CC becomes
        // 0x003366CC, so the fan fades out toward the edge.
        int borda = cc & 0xFFFFFF;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2.0 * i / seg;
            double a1 = Math.PI * 2.0 * (i + 1) / seg;
            float x0 = (float) Math.cos(a0) * r, y0 = (float) Math.sin(a0) * r;
            float x1 = (float) Math.cos(a1) * r, y1 = (float) Math.sin(a1) * r;
            // vertice central (cor cheia) + bordas (alpha 0); o ultimo repete para fechar o quad
            luz(vc, m, cx, cy, cz, cc);
            luz(vc, m, cx + u.x * x0 + w.x * y0, cy + u.y * x0 + w.y * y0, cz + u.z * x0 + w.z * y0, borda);
            luz(vc, m, cx + u.x * x1 + w.x * y1, cy + u.y * x1 + w.y * y1, cz + u.z * x1 + w.z * y1, borda);
            luz(vc, m, cx + u.x * x1 + w.x * y1, cy + u.y * x1 + w.y * y1, cz + u.z * x1 + w.z * y1, borda);
        }
    }

    /**
     * Faixa plana (quad) de largura constante ao longo de um
     * segmento, virada para a camera via produto vetorial com dirCam.
     * ca/cb colorem os extremos (alpha varia no gradiente).
     */
    public static void linha(VertexConsumer vc, Matrix4f m,
                             float[] a, float[] b, float larg, int ca, int cb, Vector3f dirCam) {
        Vector3f d = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        // s is perpendicular to both the segment and the view direction, and is scaled to half the
        // width on each side.
        Vector3f s = new Vector3f(d).cross(dirCam);
        // A zero-length segment, or one parallel to dirCam, has no defined side vector.
        if (s.lengthSquared() < 1.0e-10) {
            s.set(0, 1, 0);
        } else {
            s.normalize().mul(larg * 0.5f);
        }
        luz(vc, m, a[0] + s.x, a[1] + s.y, a[2] + s.z, ca);
        luz(vc, m, a[0] - s.x, a[1] - s.y, a[2] - s.z, ca);
        luz(vc, m, b[0] - s.x, b[1] - s.y, b[2] - s.z, cb);
        luz(vc, m, b[0] + s.x, b[1] + s.y, b[2] + s.z, cb);
    }
}
