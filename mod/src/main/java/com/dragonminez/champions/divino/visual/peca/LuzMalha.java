/*
 * Builds triangle geometry into a fixed-capacity buffer. A caller creates a Saida sized in
 * triangles, then calls shape helpers such as lines, ribbons, stars, rings, discs and quads. Every
 * helper ends in tri3 or triVista, which write three packed vertices plus a per-triangle pass tag
 * and bone index. Writers silently drop triangles once tris reaches max. Each triangle records
 * whatever ossoAtual holds when it is written, so set it before emitting a group.
 */
package com.dragonminez.champions.divino.visual.peca;

import com.dragonminez.champions.divino.visual.logica.Cor;

public final class LuzMalha {

    private LuzMalha() {
    }

    /**
     * Values for the per-triangle passe tag. The line, ribbon, star, ring and disc helpers always
     * write LUZ, and the short triVista overload writes VISTA.
     */
    public static final byte MATERIA = 0;

    public static final byte LUZ = 1;

    public static final byte VISTA = 2;

    public static final byte VISTA_EIXO = 3;

    public static final byte SOMA = 4;

    /**
     * Floats per vertex, matching vert: 3 position, 3 colour, 1 alpha and 3 normal, so one
     * triangle takes 30 floats.
     */
    public static final int POR_VERTICE = 10;

    public static final int OSSOS_MAX = 4;

    /**
     * Output buffer for up to max triangles: v holds max * 30 floats, while passe and osso hold
     * one byte per triangle. For example, max 100 gives 3000 floats. Only the first tris entries
     * are filled.
     */
    public static final class Saida {
        public final float[] v;
        public final byte[] passe;
        public final int max;
        public int tris;
        public final byte[] osso;

        /**
         * Stamped onto every triangle written after it is set, so change it between groups to tag
         * them with different bones.
         */
        public byte ossoAtual;

        public Saida(int max) {
            this.max = max;
            this.v = new float[max * 3 * POR_VERTICE];
            this.passe = new byte[max];
            this.osso = new byte[max];
        }
    }

    /**
     * Scales each channel of a packed colour by k and rounds, so k 0.5 turns a channel of 200 into
     * 100.
     */
    public static int mul(int c, float k) {
        return Cor.rgb(Math.round(Cor.r(c) * k), Math.round(Cor.g(c) * k), Math.round(Cor.b(c) * k));
    }

    public static int mix(int a, int b, double t) {
        // Clamps t first, so t = 1.5 is passed on as 1.0 and t = -0.2 as 0.0.
        return Cor.mix(a, b, Math.max(0.0, Math.min(1.0, t)));
    }

    public static void tri3(Saida s, byte passe, float ax, float ay, float az, int ca, float aa,
                            float bx, float by, float bz, int cb, float ba,
                            float cx, float cy, float cz, int cc, float ca2) {
        // A full buffer drops the triangle instead of writing past the arrays.
        if (s.tris >= s.max) {
            return;
        }
        float ux = bx - ax;
        float uy = by - ay;
        float uz = bz - az;
        float vx = cx - ax;
        float vy = cy - ay;
        float vz = cz - az;
        // Face normal is the cross product of edges AB and AC, so the A to B to C winding sets
        // which way it points.
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate triangles, with collinear or repeated points, get the up normal (0,1,0)
        // instead of a division by a near-zero length.
        if (len < 1.0e-12f) {
            nx = 0.0f;
            ny = 1.0f;
            nz = 0.0f;
        } else {
            nx /= len;
            ny /= len;
            nz /= len;
        }

        // Each triangle owns 30 consecutive floats, so triangle 2 starts at index 60.
        int base = s.tris * 3 * POR_VERTICE;
        vert(s.v, base, ax, ay, az, ca, aa, nx, ny, nz);
        vert(s.v, base + POR_VERTICE, bx, by, bz, cb, ba, nx, ny, nz);
        vert(s.v, base + POR_VERTICE * 2, cx, cy, cz, cc, ca2, nx, ny, nz);
        s.passe[s.tris] = passe;
        s.osso[s.tris] = s.ossoAtual;
        s.tris++;
    }

    public static void triVista(Saida s, float px, float py, float pz,
                                float vz, float vx0, float vy0, int ca, float aa,
                                float vx1, float vy1, int cb, float ba,
                                float vx2, float vy2, int cc, float ca2) {
        // Same as the general form below, with the pass fixed to VISTA.
        triVista(s, VISTA, px, py, pz, vz, vx0, vy0, ca, aa, vx1, vy1, cb, ba, vx2, vy2, cc, ca2);
    }

    // All three vertices share the position; the normal slots carry per-vertex offsets with a shared z.
    public static void triVista(Saida s, byte passe, float px, float py, float pz,
                                float vz, float vx0, float vy0, int ca, float aa,
                                float vx1, float vy1, int cb, float ba,
                                float vx2, float vy2, int cc, float ca2) {
        if (s.tris >= s.max) {
            return;
        }

        int base = s.tris * 3 * POR_VERTICE;
        vert(s.v, base, px, py, pz, ca, aa, vx0, vy0, vz);
        vert(s.v, base + POR_VERTICE, px, py, pz, cb, ba, vx1, vy1, vz);
        vert(s.v, base + POR_VERTICE * 2, px, py, pz, cc, ca2, vx2, vy2, vz);
        s.passe[s.tris] = passe;
        s.osso[s.tris] = s.ossoAtual;
        s.tris++;
    }

    public static void tri(Saida s, byte passe, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz,
                           int cor, float alfaA, float alfaB, float alfaC) {
        // One colour for all three vertices, with alpha still set per vertex.
        tri3(s, passe, ax, ay, az, cor, alfaA, bx, by, bz, cor, alfaB, cx, cy, cz, cor, alfaC);
    }

    /**
     * Splits ABCD into triangles ABC and ACD, so corners must be given in order around the edge.
     * If only one slot remains, only ABC is written.
     */
    public static void quad4(Saida s, byte passe, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                             int ca, int cb, int cc, int cd, float aa, float ba, float ca2, float da) {
        tri3(s, passe, ax, ay, az, ca, aa, bx, by, bz, cb, ba, cx, cy, cz, cc, ca2);
        tri3(s, passe, ax, ay, az, ca, aa, cx, cy, cz, cc, ca2, dx, dy, dz, cd, da);
    }

    public static void quad(Saida s, byte passe, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz,
                            int cor, float alfa) {
        quad4(s, passe, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, cor, cor, cor, cor, alfa, alfa, alfa, alfa);
    }

    /**
     * Draws a segment as two flat strips of half-width raio crossed at right angles, blending
     * colour and alpha from A to B. Each call writes four triangles. Segments shorter than 1e-6
     * write nothing.
     */
    public static void linha(Saida s, float ax, float ay, float az, float bx, float by, float bz, float raio,
                             int ca, int cb, float aa, float ba) {
        double ux = bx - ax;
        double uy = by - ay;
        double uz = bz - az;
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (len < 1.0e-6) {
            return;
        }
        ux /= len;
        uy /= len;
        uz /= len;
        // Helper axis h is (0,1,0) unless the segment is nearly vertical (|uy| >= 0.9), when it
        // becomes (1,0,0). This keeps the cross product p = u x h from collapsing to zero.
        double hx = Math.abs(uy) < 0.9 ? 0.0 : 1.0;
        double hy = Math.abs(uy) < 0.9 ? 1.0 : 0.0;
        double px = uy * 0.0 - uz * hy;
        double py = uz * hx - ux * 0.0;
        double pz = ux * hy - uy * hx;
        double pl = Math.max(1.0e-9, Math.sqrt(px * px + py * py + pz * pz));
        px /= pl;
        py /= pl;
        pz /= pl;

        // q = u x p, the axis perpendicular to both the segment and p.
        double qx = uy * pz - uz * py;
        double qy = uz * px - ux * pz;
        double qz = ux * py - uy * px;
        // Pass 0 offsets the strip along p and pass 1 along q.
        for (int n = 0; n < 2; n++) {
            float ox = (float) (n == 0 ? px * raio : qx * raio);
            float oy = (float) (n == 0 ? py * raio : qy * raio);
            float oz = (float) (n == 0 ? pz * raio : qz * raio);
            quad4(s, LUZ, ax - ox, ay - oy, az - oz, bx - ox, by - oy, bz - oz, bx + ox, by + oy, bz + oz, ax + ox, ay + oy, az + oz,
                    ca, cb, cb, ca, aa, ba, ba, aa);
        }
    }

    public static void linha(Saida s, float ax, float ay, float az, float bx, float by, float bz,
                             float raio, int cor, float alfa) {
        linha(s, ax, ay, az, bx, by, bz, raio, cor, cor, alfa, alfa);
    }

    /**
     * Writes one quad on each side of edge AB, extending along +s and -s. The inner edge has
     * colour cor0 with alpha a0 at A and a1 at B. The outer edge has colour cor1 and alpha 0, so
     * the ribbon fades out on both sides.
     */
    public static void fita(Saida s, float ax, float ay, float az, float bx, float by, float bz,
                            float sx, float sy, float sz, int cor0, int cor1, float a0, float a1) {
        for (int side = -1; side <= 1; side += 2) {
            quad4(s, LUZ, ax, ay, az, bx, by, bz, bx + sx * side, by + sy * side, bz + sz * side,
                    ax + sx * side, ay + sy * side, az + sz * side, cor0, cor0, cor1, cor1, a0, a1, 0.0f, 0.0f);
        }
    }

    /**
     * Six diamonds, two per axis. The x and z spikes reach r and the y spike reaches 1.4r, each
     * 0.16r wide. For example, r = 1 gives a y spike spanning ±1.4 with half-width 0.16. Alpha is
     * capped at 1, and a tiny radius or near-zero alpha draws nothing.
     */
    public static void estrela(Saida s, float cx, float cy, float cz, float r, int cor, float alfa) {
        if (r <= 0.0001f || alfa <= 0.01f) {
            return;
        }
        float a = Math.min(1.0f, alfa);
        float t = r * 0.16f;
        float long_ = r * 1.4f;
        losango(s, cx, cy, cz, r, 0, 0, 0, t, 0, cor, a);
        losango(s, cx, cy, cz, r, 0, 0, 0, 0, t, cor, a);
        losango(s, cx, cy, cz, 0, long_, 0, t, 0, 0, cor, a);
        losango(s, cx, cy, cz, 0, long_, 0, 0, 0, t, cor, a);
        losango(s, cx, cy, cz, 0, 0, r, t, 0, 0, cor, a);
        losango(s, cx, cy, cz, 0, 0, r, 0, t, 0, cor, a);
    }

    /**
     * Tips at c±d1 get alpha 0 and side corners at c±d2 get alpha a, so the diamond fades toward
     * its tips.
     */
    private static void losango(Saida s, float cx, float cy, float cz,
                                float d1x, float d1y, float d1z, float d2x, float d2y, float d2z,
                                int cor, float a) {
        quad4(s, LUZ, cx - d1x, cy - d1y, cz - d1z, cx + d2x, cy + d2y, cz + d2z,
                cx + d1x, cy + d1y, cz + d1z, cx - d2x, cy - d2y, cz - d2z,
                cor, cor, cor, cor, 0f, a, 0f, a);
    }

    /**
     * Arc from angle a0 to a1 in the plane of u and v, which is circular only when u and v are
     * perpendicular unit vectors. Each of the passos steps writes two quads. One runs from radius
     * raio out to raio+meia and the other in to raio-meia. Both are coloured ca with full alpha at
     * raio, fading to cb with alpha 0 at the edges. A passos of zero or less draws nothing.
     */
    public static void anel(Saida s, float cx, float cy, float cz,
                            double[] u, double[] v, float raio, float meia,
                            double a0, double a1, int passos, int ca, int cb, float alfa) {
        for (int i = 0; i < passos; i++) {
            // Step angles are spaced evenly: a0 = 0, a1 = π and passos = 4 give steps of π/4.
            double ta0 = a0 + (a1 - a0) * i / passos;
            double ta1 = a0 + (a1 - a0) * (i + 1) / passos;
            double cs0 = Math.cos(ta0), sn0 = Math.sin(ta0);
            double cs1 = Math.cos(ta1), sn1 = Math.sin(ta1);

            float ax = (float) (u[0] * cs0 + v[0] * sn0), ay = (float) (u[1] * cs0 + v[1] * sn0), az = (float) (u[2] * cs0 + v[2] * sn0);
            float bx = (float) (u[0] * cs1 + v[0] * sn1), by = (float) (u[1] * cs1 + v[1] * sn1), bz = (float) (u[2] * cs1 + v[2] * sn1);
            for (int side = -1; side <= 1; side += 2) {
                float i0 = raio, o0 = raio + meia * side;
                quad4(s, LUZ, cx + ax * i0, cy + ay * i0, cz + az * i0, cx + bx * i0, cy + by * i0, cz + bz * i0,
                        cx + bx * o0, cy + by * o0, cz + bz * o0, cx + ax * o0, cy + ay * o0, cz + az * o0,
                        ca, ca, cb, cb, alfa, alfa, 0f, 0f);
            }
        }
    }

    /**
     * Fan of passos triangles around the full circle. The centre has colour cor at alpha, and the
     * rim has colour bordo at alpha 0, so the disc fades outward.
     */
    public static void disco(Saida s, float cx, float cy, float cz,
                             double[] u, double[] v, float raio, int passos, int cor, int bordo, float alfa) {
        if (raio <= 1.0e-5f || alfa <= 0.005f) {
            return;
        }
        for (int i = 0; i < passos; i++) {
            double a0 = 2 * Math.PI * i / passos, a1 = 2 * Math.PI * (i + 1) / passos;
            double cs0 = Math.cos(a0) * raio, sn0 = Math.sin(a0) * raio;
            double cs1 = Math.cos(a1) * raio, sn1 = Math.sin(a1) * raio;
            tri3(s, LUZ, cx, cy, cz, cor, alfa,
                    (float) (cx + u[0] * cs0 + v[0] * sn0), (float) (cy + u[1] * cs0 + v[1] * sn0), (float) (cz + u[2] * cs0 + v[2] * sn0), bordo, 0f,
                    (float) (cx + u[0] * cs1 + v[0] * sn1), (float) (cy + u[1] * cs1 + v[1] * sn1), (float) (cz + u[2] * cs1 + v[2] * sn1), bordo, 0f);
        }
    }

    // Vertex layout: position, rgb, alpha, normal.
    private static void vert(float[] v, int o, float x, float y, float z, int cor, float a, float nx, float ny, float nz) {
        v[o] = x;
        v[o + 1] = y;
        v[o + 2] = z;
        // Only the low 24 bits of cor are read, so any alpha byte in the packed colour is ignored
        // and the a argument supplies alpha.
        v[o + 3] = ((cor >> 16) & 0xFF) / 255f;
        v[o + 4] = ((cor >> 8) & 0xFF) / 255f;
        v[o + 5] = (cor & 0xFF) / 255f;
        v[o + 6] = Math.max(0.0f, Math.min(1.0f, a));
        v[o + 7] = nx;
        v[o + 8] = ny;
        v[o + 9] = nz;
    }

    /**
     * Returns the fractional part of a weighted sum, a value in [0,1) that changes irregularly
     * with a and b. The same inputs always give the same result.
     */
    public static double acaso(double a, double b) {
        double f = a * 0.7548776662 + b * 0.5698402910;
        return f - Math.floor(f);
    }
}
