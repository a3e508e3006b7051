/*
 * Builds CPU-side vertex arrays for two kinds of batch, each vertex 9 floats, subtracting the eye
 * position in double before narrowing to float so coordinates near the eye keep their precision. A
 * batch starts with comecar, which resets the vertex count n and stores the eye. fita, quad, ponto
 * and sprite then append vertices, doubling v when it fills. The caller reads v up to n*9 floats.
 */
package com.dragonminez.champions.cosmos.fenda;

import java.util.Arrays;

/**
 * Lotes de vértices da cena: fitas viradas para o olho e quads/sprites, com a origem do olho
 * subtraída em double antes de virar float.
 */
public final class FendaLotes {
    private FendaLotes() {}

    /**
     * Fitas viradas para o olho. Cada vértice tem 9 floats: posição relativa ao olho, cor RGBA,
     * lado (-1/1) e a marca de fita dura.
     */
    public static final class Fitas {
        /**
         * n counts vertices, not floats; the array starts with room for 64*192 vertices.
         */
        public float[] v = new float[64 * 192 * 9];
        public int n;
        public final float k;

        /**
         * Six doubles per point (left xyz, then right xyz) and one alpha per point, so the
         * starting sizes fit 100 points.
         */
        private double[] lados;  // lados esquerdo/direito dos pontos da fita, já com largura mínima
        private float[] alfas;   // alfa com a compensação do piso de pixel
        private double ox, oy, oz, porPx;

        public Fitas(float k) {
            this.k = k;
            lados = new double[600];
            alfas = new float[100];
        }

        /**
         * Only n is reset; old data in v past n*9 stays but is ignored. porPx scales the minimum
         * width with distance.
         */
        public void comecar(double[] olho, double porPx) {
            this.n = 0;
            this.ox = olho[0];
            this.oy = olho[1];
            this.oz = olho[2];
            this.porPx = porPx;
        }

        private void vtx(double x, double y, double z, float lado, float dura, float r, float g, float b, float a) {
            int i = n * 9;
            // Capacity is always a multiple of 9 and one vertex is added per call, so a single
            // doubling is always enough.
            if (i + 9 > v.length) v = Arrays.copyOf(v, v.length * 2);
            v[i] = (float) (x - ox); v[i + 1] = (float) (y - oy); v[i + 2] = (float) (z - oz);
            v[i + 3] = r; v[i + 4] = g; v[i + 5] = b; v[i + 6] = a;
            v[i + 7] = lado; v[i + 8] = dura;
            n++;
        }

        /** pts com xyz por ponto, larguras/alfas por ponto. */
        public void fita(double[] pts, int pn, double[] larguras, double[] alfa,
                         float r, float g, float b, boolean loop, boolean dura) {
            // Fewer than two points draw nothing.
            if (pn < 2) return;
            // A loop repeats the first point at the end: pn=4 with loop gives tot=5, seg 4 maps
            // back to i=0, and the ribbon has 4 segments instead of 3.
            int tot = loop ? pn + 1 : pn;
            // Both scratch arrays are regrown together at twice the need, keeping the 6:1 ratio
            // between them.
            if (lados.length < tot * 6) {
                lados = new double[tot * 6 * 2];
                alfas = new float[tot * 2];
            }
            double[] lados = this.lados;
            float[] alfas = this.alfas;
            for (int seg = 0; seg < tot; seg++) {
                int i = seg % pn;
                // The tangent is a central difference; open ends use the point itself, so with
                // pn=3, i=0 gives m=0 and p=1.
                int m = loop ? (i - 1 + pn) % pn : Math.max(0, i - 1);
                int p = loop ? (i + 1) % pn : Math.min(pn - 1, i + 1);
                double px = pts[i * 3], py = pts[i * 3 + 1], pz = pts[i * 3 + 2];
                double tx = pts[p * 3] - pts[m * 3];
                double ty = pts[p * 3 + 1] - pts[m * 3 + 1];
                double tz = pts[p * 3 + 2] - pts[m * 3 + 2];
                double ll = Math.sqrt(tx * tx + ty * ty + tz * tz);
                // Coincident neighbours leave a zero tangent instead of dividing by zero; the
                // cross product is then zero and the fallback below applies.
                if (ll == 0.0) ll = 1.0;
                tx /= ll; ty /= ll; tz /= ll;
                double vx = ox - px, vy = oy - py, vz = oz - pz;       // ponto -> olho
                double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                double vi = 1.0 / Math.max(1e-6, vl);
                vx *= vi; vy *= vi; vz *= vi;
                // The side vector is tangent × (point→eye), perpendicular to both, which turns the
                // ribbon toward the eye.
                double lx = ty * vz - tz * vy, ly = tz * vx - tx * vz, lz = tx * vy - ty * vx;
                double lq = Math.sqrt(lx * lx + ly * ly + lz * lz);
                // When the tangent lies along the view direction or is zero, world +Y is used as
                // the side.
                if (lq < 1e-5) { lx = 0; ly = 1; lz = 0; } else { lx /= lq; ly /= lq; lz /= lq; }
                double w = larguras[i];
                double a = alfa[i];
                // Example: porPx 0.002 at distance 50 gives wMin 0.1, so w 0.05 becomes 0.1 and
                // its alpha is halved. Widths of zero or less skip this.
                double wMin = porPx * vl;
                if (w < wMin && w > 0) { a *= w / wMin; w = wMin; }     // 'não some': largura mínima compensando a alfa
                double h = w * 0.5;
                int o = seg * 6;
                lados[o] = px - lx * h; lados[o + 1] = py - ly * h; lados[o + 2] = pz - lz * h;
                lados[o + 3] = px + lx * h; lados[o + 4] = py + ly * h; lados[o + 5] = pz + lz * h;
                alfas[seg] = (float) (a < 0.0 ? 0.0 : a > 1.0 ? 1.0 : a);
            }
            float d = dura ? 1f : 0f;
            // tot points give tot-1 segments of 6 vertices: triangles (L0, L1, R1) and (L0, R1,
            // R0), with lado -1 on the left edge and +1 on the right.
            for (int seg = 0; seg < tot - 1; seg++) {
                int o = seg * 6, o1 = o + 6;
                // 2 triângulos por segmento
                vtx(lados[o], lados[o + 1], lados[o + 2], -1f, d, r, g, b, alfas[seg]);
                vtx(lados[o1], lados[o1 + 1], lados[o1 + 2], -1f, d, r, g, b, alfas[seg + 1]);
                vtx(lados[o1 + 3], lados[o1 + 4], lados[o1 + 5], 1f, d, r, g, b, alfas[seg + 1]);
                vtx(lados[o], lados[o + 1], lados[o + 2], -1f, d, r, g, b, alfas[seg]);
                vtx(lados[o1 + 3], lados[o1 + 4], lados[o1 + 5], 1f, d, r, g, b, alfas[seg + 1]);
                vtx(lados[o + 3], lados[o + 4], lados[o + 5], 1f, d, r, g, b, alfas[seg]);
            }
        }

        /**
         * Scratch arrays reused by the constant-value overload across calls.
         */
        private double[] larguraBuf = new double[64], alfaBuf = new double[64];

        /** largura/alfa constantes em todos os pontos. */
        public void fita(double[] pts, int pn, double largura, double alfa,
                         float r, float g, float b, boolean loop, boolean dura) {
            // Grown to twice pn when short; only the first pn entries are filled and read.
            if (larguraBuf.length < pn) {
                larguraBuf = new double[pn * 2];
                alfaBuf = new double[pn * 2];
            }
            Arrays.fill(larguraBuf, 0, pn, largura);
            Arrays.fill(alfaBuf, 0, pn, alfa);
            fita(pts, pn, larguraBuf, alfaBuf, r, g, b, loop, dura);
        }
    }

    /**
     * Quads e sprites no plano dado por {@code dx}/{@code dy}. Cada vértice tem 9 floats: posição
     * relativa ao olho, cor RGBA e UV.
     */
    public static final class Quads {
        public float[] v = new float[64 * 24 * 9];
        public int n;
        public final float k;
        private double ox, oy, oz;
        /**
         * comecar stores references to the caller's arrays, so later changes to those arrays move
         * the sprites built afterwards.
         */
        private double[] dx = {1, 0, 0}, dy = {0, 1, 0};  // eixos do plano dos sprites

        public Quads(float k) {
            this.k = k;
        }

        public void comecar(double[] olho, double[] dirX, double[] dirY) {
            this.n = 0;
            this.ox = olho[0];
            this.oy = olho[1];
            this.oz = olho[2];
            this.dx = dirX;
            this.dy = dirY;
        }

        private void vtx(double wx, double wy, double wz, float u, float vv, float r, float g, float b, float a) {
            int i = n * 9;
            if (i + 9 > v.length) v = Arrays.copyOf(v, v.length * 2);
            v[i] = (float) (wx - ox); v[i + 1] = (float) (wy - oy); v[i + 2] = (float) (wz - oz);
            v[i + 3] = r; v[i + 4] = g; v[i + 5] = b; v[i + 6] = a;
            v[i + 7] = u; v[i + 8] = vv;
            n++;
        }

        /** dois triângulos na ordem BL, BR, TR, BL, TR, TL. */
        public void quad(double[] bL, double[] bR, double[] tR, double[] tL,
                         float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
            // Bottom corners take v1 and top corners v0, so v0 is the top row of the texture.
            vtx(bL[0], bL[1], bL[2], u0, v1, r, g, b, a);
            vtx(bR[0], bR[1], bR[2], u1, v1, r, g, b, a);
            vtx(tR[0], tR[1], tR[2], u1, v0, r, g, b, a);
            vtx(bL[0], bL[1], bL[2], u0, v1, r, g, b, a);
            vtx(tR[0], tR[1], tR[2], u1, v0, r, g, b, a);
            vtx(tL[0], tL[1], tL[2], u0, v0, r, g, b, a);
        }

        /**
         * Each row holds the corner's x, y in -1..1 and its u, v, in the same triangle order as
         * quad; y=-1 maps to v=1.
         */
        private static final float[][] cantos = {
                {-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0},
                {-1, -1, 0, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0},
        };

        /** um sprite quadrado, sem giro. */
        public void ponto(double cx, double cy, double cz, float r, float g, float b, double alfa, double largura) {
            sprite(cx, cy, cz, largura, largura, 0, r, g, b, alfa);
        }

        /** sprite de largura {@code w}, altura {@code h}, girado por {@code rot}; alfa quase nula não desenha. */
        public void sprite(double cx, double cy, double cz, double w, double h, double rot,
                           float r, float g, float b, double alfa) {
            // Alpha of 0.002 or less is skipped entirely, so only the upper clamp to 1 is needed.
            if (alfa <= 0.002) return;
            double c = Math.cos(rot), s = Math.sin(rot);
            double hw = w / 2, hh = h / 2;
            float a = (float) (alfa > 1 ? 1 : alfa);
            for (int k = 0; k < 6; k++) {
                float[] q = cantos[k];
                double lx = q[0] * hw;
                double ly = q[1] * hh;
                // Rotates the corner by rot radians in the plane; with rot=π/2 the corner (hw, 0)
                // lands on (0, hw).
                double rxp = lx * c - ly * s;
                double ryp = lx * s + ly * c;
                // World position is the centre plus dx and dy scaled by the rotated offsets, so
                // the on-screen size also follows the lengths of dx and dy.
                vtx(cx + dx[0] * rxp + dy[0] * ryp,
                        cy + dx[1] * rxp + dy[1] * ryp,
                        cz + dx[2] * rxp + dy[2] * ryp,
                        q[2], q[3], r, g, b, a);
            }
        }
    }
}
