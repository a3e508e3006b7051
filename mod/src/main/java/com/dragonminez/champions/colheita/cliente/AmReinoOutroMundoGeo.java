/*
 * Builds the Other-world scene's meshes and procedural textures by pushing vertices into an
 * AmPalcoGl.MalhaB builder. Each solid is generated in its own local frame and passed through an
 * Xf affine transform by vt, which moves the position with the 3x4 matrix and the normal with the
 * cofactor-based normal matrix. The palace, lantern, stamp, portal and halo methods combine these
 * solids with fixed placements, calling b.cor before each group of pieces. A centripetal
 * Catmull-Rom pipeline (fino, acumulado, em) turns control points into arc-length samples, which
 * feed the serpent path extrusion. madeira and alma write one RGBA texel into o per call, while
 * placaJava2D paints the sign art with Java2D.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/** Utilitários geométricos do Outro-mundo (transformadas, sólidos, extrusões, texturas). */
final class AmReinoOutroMundoGeo {
    private AmReinoOutroMundoGeo() {}

    /**
     * Packs a point or vector into a new 3-element array; it is used for positions, rotation
     * angles and scales alike.
     */
    static double[] p(double x, double y, double z) { return new double[]{x, y, z}; }

    // ---------- Transformada afim ----------
    /** Transformada afim: matriz 3x4 (row-major) + matriz de normais (inversa-transposta). */
    static final class Xf {
        /**
         * Row-major 3x4 affine matrix: indices 0-2, 4-6 and 8-10 hold the linear part, and indices
         * 3, 7 and 11 hold the translation.
         */
        final double[] m = new double[12];
        /**
         * 3x3 normal matrix kept in step with m; the constructor, de and vezes each call normais()
         * after writing m, so vt reads a matching n.
         */
        final double[] n = new double[9];
        /**
         * Starts as the identity: the diagonal of the linear part is set to 1 and the translation
         * is left at 0.
         */
        Xf() { m[0] = m[5] = m[10] = 1; normais(); }
        static Xf id() { return new Xf(); }
        /** TRS: rotação montada a partir dos ângulos (rx, ry, rz), escala aplicada antes da rotação. */
        static Xf peca(double[] pos, double[] rot, double[] esc) {
            // A null rot, pos or esc stands for zero angles, the origin and unit scale, so
            // peca(null, null, null) is the identity.
            double rx = rot == null ? 0 : rot[0], ry = rot == null ? 0 : rot[1], rz = rot == null ? 0 : rot[2];
            double cx = Math.cos(rx), sx = Math.sin(rx), cy = Math.cos(ry), sy = Math.sin(ry), cz = Math.cos(rz), sz = Math.sin(rz);
            // With all angles zero this reduces to the identity. For rx=-π/2 (as in marca) its
            // third column becomes (0, 1, 0), so a local +Z normal ends up pointing along +Y.
            double[] R = new double[]{
                    cy * cz + sy * sz * sx, sy * cz * sx - cy * sz, cx * sy,
                    cx * sz, cx * cz, -sx,
                    cy * sz * sx - sy * cz, sy * sz + cy * cz * sx, cx * cy};
            return de(R, pos == null ? 0 : pos[0], pos == null ? 0 : pos[1], pos == null ? 0 : pos[2], esc);
        }
        static Xf peca(double[] pos) { return peca(pos, null, null); }
        /**
         * Multiplies column j of R by the j-th scale factor, giving M = R·S, so scaling happens
         * along local axes before rotation; for example, esc (1, 1.35, 1) stretches a sphere along
         * its own Y.
         */
        static Xf de(double[] R, double tx, double ty, double tz, double[] esc) {
            Xf x = new Xf();
            double ex = esc == null ? 1 : esc[0], ey = esc == null ? 1 : esc[1], ez = esc == null ? 1 : esc[2];
            for (int i = 0; i < 3; i++) {
                x.m[i * 4] = R[i * 3] * ex; x.m[i * 4 + 1] = R[i * 3 + 1] * ey; x.m[i * 4 + 2] = R[i * 3 + 2] * ez;
            }
            x.m[3] = tx; x.m[7] = ty; x.m[11] = tz; x.normais(); return x;
        }
        /**
         * Composes this·o, so the result applies o first and then this; the translation column is
         * this's linear part applied to o's translation, plus this's own translation.
         */
        Xf vezes(Xf o) {
            Xf r = new Xf();
            for (int i = 0; i < 3; i++) for (int j = 0; j < 4; j++) {
                double v = m[i * 4] * o.m[j] + m[i * 4 + 1] * o.m[4 + j] + m[i * 4 + 2] * o.m[8 + j];
                r.m[i * 4 + j] = (j == 3 ? v + m[i * 4 + 3] : v);
            }
            r.normais(); return r;
        }
        /**
         * Writes the cofactor matrix of the linear part divided by its determinant, which is the
         * inverse transpose, so normals stay perpendicular under non-uniform scale. A
         * near-singular matrix (|det| < 1e-12) keeps the raw cofactors. For a diagonal scale of
         * (2,1,1), det = 2 and n = diag(0.5, 1, 1).
         */
        void normais() {
            double a = m[0], b = m[1], c = m[2], d = m[4], e = m[5], f = m[6], g = m[8], h = m[9], k = m[10];
            double c00 = e * k - f * h, c01 = -(d * k - f * g), c02 = d * h - e * g;
            double c10 = -(b * k - c * h), c11 = a * k - c * g, c12 = -(a * h - b * g);
            double c20 = b * f - c * e, c21 = -(a * f - c * d), c22 = a * e - b * d;
            double det = a * c00 + b * c01 + c * c02;
            double s = Math.abs(det) < 1e-12 ? 1 : 1 / det;
            n[0] = c00 * s; n[1] = c01 * s; n[2] = c02 * s;
            n[3] = c10 * s; n[4] = c11 * s; n[5] = c12 * s;
            n[6] = c20 * s; n[7] = c21 * s; n[8] = c22 * s;
        }
    }

    /** Emite um vértice transformado (posição por Xf; normal pela matriz de normais). */
    static void vt(AmPalcoGl.MalhaB b, Xf x, double px, double py, double pz, double nx, double ny, double nz, double u, double v) {
        // Arguments reach b.v in the order position, texture u and v, then the transformed normal.
        double[] m = x.m, n = x.n;
        b.v(m[0] * px + m[1] * py + m[2] * pz + m[3], m[4] * px + m[5] * py + m[6] * pz + m[7], m[8] * px + m[9] * py + m[10] * pz + m[11], u, v,
                n[0] * nx + n[1] * ny + n[2] * nz, n[3] * nx + n[4] * ny + n[5] * nz, n[6] * nx + n[7] * ny + n[8] * nz);
    }

    // ---------- Sólidos ----------
    static void caixa(AmPalcoGl.MalhaB b, Xf x, double w, double h, double d) {
        // 6 faces: [u, v, w] (eixo normal com sinal e largura/altura)
        plano(b, x, 2, 1, 0, -1, -1, d, h, w);
        // Each plano call picks two in-plane axes and a normal axis, and the sign of the last size
        // argument chooses the side: the call above puts a d×h face at x=+w/2 facing +X, and this
        // one puts it at x=-w/2 facing -X.
        plano(b, x, 2, 1, 0, 1, -1, d, h, -w);
        plano(b, x, 0, 2, 1, 1, 1, w, d, h);
        plano(b, x, 0, 2, 1, 1, -1, w, d, -h);
        plano(b, x, 0, 1, 2, 1, -1, w, h, d);
        plano(b, x, 0, 1, 2, -1, -1, w, h, -d);
    }
    /**
     * Emits one quad as four corners in the order (0,0), (0,1), (1,1), (1,0). udir and vdir flip
     * the in-plane axes to set the winding, and the corner indices double as texture coordinates,
     * so each face maps the full 0..1 square.
     */
    private static void plano(AmPalcoGl.MalhaB b, Xf x, int u, int v, int w, double udir, double vdir, double larg, double alt, double prof) {
        double[] P = new double[3], N = new double[3];
        N[w] = prof > 0 ? 1 : -1;
        int[][] ordem = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int[] o : ordem) {
            int ix = o[0], iy = o[1];
            P[u] = (ix * larg - larg / 2) * udir;
            P[v] = (iy * alt - alt / 2) * vdir;
            P[w] = prof / 2;
            vt(b, x, P[0], P[1], P[2], N[0], N[1], N[2], ix, iy);
        }
    }

    /**
     * The side is hseg×seg quads, each sent as four vertices, from the top ring (radius rT at
     * +h/2) down to the bottom ring (rB at -h/2). Column seg repeats angle 2π instead of wrapping
     * to column 0, so the texture reaches u=1. With aberto true both caps are skipped, and a cap
     * with a non-positive radius is skipped too, so a cone with rT=0 gets only a base.
     */
    static void cilindro(AmPalcoGl.MalhaB b, Xf x, double rT, double rB, double h, int seg, int hseg, boolean aberto) {
        double meia = h / 2, slope = (rB - rT) / h;
        for (int y = 0; y < hseg; y++) for (int i = 0; i < seg; i++) {
            cilV(b, x, y, i, seg, hseg, rT, rB, h, meia, slope);
            cilV(b, x, y + 1, i, seg, hseg, rT, rB, h, meia, slope);
            cilV(b, x, y + 1, i + 1, seg, hseg, rT, rB, h, meia, slope);
            cilV(b, x, y, i + 1, seg, hseg, rT, rB, h, meia, slope);
        }
        if (aberto) return;
        if (rT > 0) tampa(b, x, true, rT, meia, seg);
        if (rB > 0) tampa(b, x, false, rB, meia, seg);
    }
    private static void cilV(AmPalcoGl.MalhaB b, Xf x, int y, int i, int seg, int hseg, double rT, double rB, double h, double meia, double slope) {
        // Angle 0 points along +Z. The normal (sin, slope, cos) tilts the radial direction by the
        // change in radius per unit height; rT=3.0, rB=3.3 and h=94 give slope ≈ 0.0032, a slight
        // upward tilt on the palace columns.
        double v = (double) y / hseg, r = v * (rB - rT) + rT;
        double u = (double) i / seg, th = u * Math.PI * 2;
        double s = Math.sin(th), c = Math.cos(th);
        vt(b, x, r * s, -v * h + meia, r * c, s, slope, c, u, v);
    }
    private static void tampa(AmPalcoGl.MalhaB b, Xf x, boolean topo, double r, double meia, int seg) {
        // Each fan triangle is sent as four vertices with the centre repeated, to fit the
        // four-vertex groups used by every emitter here. Rim texture coordinates map the circle
        // onto the unit square, mirrored in v for the bottom cap.
        double sinal = topo ? 1 : -1, y = meia * sinal;
        for (int i = 0; i < seg; i++) {
            // topo: i, i+1, centro; base: i+1, i, centro (ordem invertida para a face de baixo)
            int i0 = topo ? i : i + 1, i1 = topo ? i + 1 : i;
            double a0 = (double) i0 / seg * Math.PI * 2, a1 = (double) i1 / seg * Math.PI * 2;
            vt(b, x, r * Math.sin(a0), y, r * Math.cos(a0), 0, sinal, 0, Math.cos(a0) * 0.5 + 0.5, 1 - (Math.sin(a0) * 0.5 * sinal + 0.5));
            vt(b, x, r * Math.sin(a1), y, r * Math.cos(a1), 0, sinal, 0, Math.cos(a1) * 0.5 + 0.5, 1 - (Math.sin(a1) * 0.5 * sinal + 0.5));
            vt(b, x, 0, y, 0, 0, sinal, 0, 0.5, 0.5);
            vt(b, x, 0, y, 0, 0, sinal, 0, 0.5, 0.5);
        }
    }

    static void esfera(AmPalcoGl.MalhaB b, Xf x, double r, int wseg, int hseg) {
        // Emits wseg×hseg quads from the north pole (v=0, y=+r) to the south pole; quads in the
        // first and last rows collapse to triangles because their pole vertices coincide.
        for (int iy = 0; iy < hseg; iy++) for (int ix = 0; ix < wseg; ix++) {
            esfV(b, x, r, ix + 1, iy, wseg, hseg);
            esfV(b, x, r, ix, iy, wseg, hseg);
            esfV(b, x, r, ix, iy + 1, wseg, hseg);
            esfV(b, x, r, ix + 1, iy + 1, wseg, hseg);
        }
    }
    private static void esfV(AmPalcoGl.MalhaB b, Xf x, double r, int ix, int iy, int wseg, int hseg) {
        double v = (double) iy / hseg, u = (double) ix / wseg;
        // At the poles, where a whole row lands on one point, u is nudged by half a segment:
        // +0.5/wseg on the top row and -0.5/wseg on the bottom row, which is 0.03125 for wseg=16.
        double off = iy == 0 ? 0.5 / wseg : (iy == hseg ? -0.5 / wseg : 0);
        double sv = Math.sin(v * Math.PI);
        // The position is a unit vector, so the same values serve as the normal and are multiplied
        // by r only for the position.
        double px = -Math.cos(u * Math.PI * 2) * sv, py = Math.cos(v * Math.PI), pz = Math.sin(u * Math.PI * 2) * sv;
        vt(b, x, px * r, py * r, pz * r, px, py, pz, u + off, v);
    }

    static void toro(AmPalcoGl.MalhaB b, Xf x, double R, double tubo, int rseg, int tseg) {
        // The ring lies in the local XY plane around the Z axis; rseg steps go round the tube
        // cross-section and tseg steps go round the main ring, with each quad sent as four
        // vertices.
        for (int j = 1; j <= rseg; j++) for (int i = 1; i <= tseg; i++) {
            toroV(b, x, R, tubo, j, i - 1, rseg, tseg);
            toroV(b, x, R, tubo, j - 1, i - 1, rseg, tseg);
            toroV(b, x, R, tubo, j - 1, i, rseg, tseg);
            toroV(b, x, R, tubo, j, i, rseg, tseg);
        }
    }
    private static void toroV(AmPalcoGl.MalhaB b, Xf x, double R, double tubo, int j, int i, int rseg, int tseg) {
        double u = (double) i / tseg * Math.PI * 2, v = (double) j / rseg * Math.PI * 2;
        double px = (R + tubo * Math.cos(v)) * Math.cos(u), py = (R + tubo * Math.cos(v)) * Math.sin(u), pz = tubo * Math.sin(v);
        // The normal is the point minus the ring centre (R cos u, R sin u, 0), so its length is
        // tubo rather than 1.
        vt(b, x, px, py, pz, px - R * Math.cos(u), py - R * Math.sin(u), pz, (double) i / tseg, (double) j / rseg);
    }

    static void circulo(AmPalcoGl.MalhaB b, Xf x, double r, int seg) {
        // A disc in the local XY plane facing +Z, built from seg fan triangles, each sent as four
        // vertices with the centre repeated. Texture maps the disc onto the unit square; for
        // example, the rim point at angle 0 gets (1, 0.5).
        for (int s = 0; s < seg; s++) {
            double a0 = (double) s / seg * Math.PI * 2, a1 = (double) (s + 1) / seg * Math.PI * 2;
            double x0 = Math.cos(a0) * r, y0 = Math.sin(a0) * r, x1 = Math.cos(a1) * r, y1 = Math.sin(a1) * r;
            vt(b, x, x0, y0, 0, 0, 0, 1, (x0 / r + 1) / 2, (y0 / r + 1) / 2);
            vt(b, x, x1, y1, 0, 0, 0, 1, (x1 / r + 1) / 2, (y1 / r + 1) / 2);
            vt(b, x, 0, 0, 0, 0, 0, 1, 0.5, 0.5);
            vt(b, x, 0, 0, 0, 0, 0, 1, 0.5, 0.5);
        }
    }

    /** Sólido de revolução do perfil (raio, altura) em torno de Y; normais suavizadas e costura em média. */
    static void torno(AmPalcoGl.MalhaB b, Xf x, double[][] pts, int seg) {
        // The grid has seg+1 columns of np profile points, stored as index i·np+j. Column seg sits
        // at angle 2π and repeats column 0's positions, which gives the texture a u=1 edge. Each
        // (radius, height) point is swept with angle 0 along +Z. The profile needs at least two
        // points because v divides by np-1.
        int np = pts.length, nv = (seg + 1) * np;
        double[][] P = new double[nv][3], N = new double[nv][3];
        for (int i = 0; i <= seg; i++) {
            double phi = (double) i / seg * Math.PI * 2, s = Math.sin(phi), c = Math.cos(phi);
            for (int j = 0; j < np; j++) { double[] q = P[i * np + j]; q[0] = pts[j][0] * s; q[1] = pts[j][1]; q[2] = pts[j][0] * c; }
        }
        // Each quad adds two triangles whose face normals are summed, unnormalised, into their
        // vertices, so larger faces weigh more in the smoothed normal.
        for (int i = 0; i < seg; i++) for (int j = 0; j < np - 1; j++) {
            int a = j + i * np, bb = a + np, c = a + np + 1, d = a + 1;
            somarNormal(P, N, a, bb, d); somarNormal(P, N, bb, c, d);
        }
        for (double[] q : N) { double l = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]); if (l > 1e-12) { q[0] /= l; q[1] /= l; q[2] /= l; } }
        // costura α=0: média das duas colunas
        int base = seg * np;
        // Column 0 only receives faces from the first strip and column seg only from the last, so
        // without this averaging the two would keep different normals at the same positions and
        // show a shading break along the seam.
        for (int j = 0; j < np; j++) {
            double[] n1 = N[j], n2 = N[base + j];
            double sx = n1[0] + n2[0], sy = n1[1] + n2[1], sz = n1[2] + n2[2];
            double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (l > 1e-12) { sx /= l; sy /= l; sz /= l; }
            n1[0] = n2[0] = sx; n1[1] = n2[1] = sy; n1[2] = n2[2] = sz;
        }
        for (int i = 0; i < seg; i++) for (int j = 0; j < np - 1; j++) {
            int a = j + i * np;
            for (int k : new int[]{a, a + np, a + np + 1, a + 1}) {
                double[] q = P[k], nn = N[k];
                // k/np recovers the column and k%np the profile index, so u runs 0..1 around the
                // solid and v goes from 1 at the first profile point to 0 at the last; for CABO
                // (np=8), point j=3 gets v = 1 - 3/7 ≈ 0.571.
                vt(b, x, q[0], q[1], q[2], nn[0], nn[1], nn[2], (double) (k / np) / seg, 1 - (double) (k % np) / (np - 1));
            }
        }
    }
    private static void somarNormal(double[][] P, double[][] N, int ia, int ib, int ic) {
        // Adds the cross product (C−B)×(A−B) to all three vertices without normalising it; its
        // length is twice the triangle's area.
        double[] A = P[ia], B = P[ib], C = P[ic];
        double cbx = C[0] - B[0], cby = C[1] - B[1], cbz = C[2] - B[2];
        double abx = A[0] - B[0], aby = A[1] - B[1], abz = A[2] - B[2];
        double nx = cby * abz - cbz * aby, ny = cbz * abx - cbx * abz, nz = cbx * aby - cby * abx;
        for (int k : new int[]{ia, ib, ic}) { N[k][0] += nx; N[k][1] += ny; N[k][2] += nz; }
    }

    // ---------- Palácio ----------
    static final double[] VERM = {0.42, 0.018, 0.01}, OURO = {0.85, 0.42, 0.05}, PEDRA = {0.50, 0.36, 0.30}, MADEIRA = {0.09, 0.018, 0.010};

    static void palacio(AmPalcoGl.MalhaB b) {
        // Pieces are laid out around the centre line x=0, z=-118, which telhado also hardcodes.
        // b.cor is called before each group of pieces, but the upper roof is emitted with no new
        // b.cor call after the lower one.
        b.cor(PEDRA);
        caixa(b, Xf.peca(p(0, 0, -118)), 136, 2.5, 96); // pódio grande + 4 degraus
        // Each step sits 0.8 lower, 4 further toward -z and 2 narrower than the last: i=0 gives y
        // 0.6, z -66 and width 80; i=3 gives y -1.8, z -78 and width 74.
        for (int i = 0; i < 4; i++) caixa(b, Xf.peca(p(0, -0.6 - i * 0.8 + 1.2, -68 - i * 4 + 2)), 80 - i * 2, 0.8, 4);
        for (double x : new double[]{-52, 52}) for (double z : new double[]{86, 118, 150}) { // 6 colunas
            // The shaft is 94 tall and centred at y 47, so it spans y 0 to 94; the two gold bands
            // at y 4 and 88 sit near its ends.
            b.cor(VERM); cilindro(b, Xf.peca(p(x, 47, -z)), 3.0, 3.3, 94, 20, 1, false);
            b.cor(OURO); for (double y : new double[]{4, 88}) cilindro(b, Xf.peca(p(x, y, -z)), 3.6, 3.6, 2.4, 20, 1, false);
        }
        b.cor(VERM);
        for (double z : new double[]{86, 150}) caixa(b, Xf.peca(p(0, 92, -z)), 112, 4, 4); // vigas
        for (double x : new double[]{-52, 52}) caixa(b, Xf.peca(p(x, 92, -118)), 4, 4, 70); // travessas laterais
        b.cor(MADEIRA); caixa(b, Xf.peca(p(0, 95.5, -118)), 124, 2.5, 82); // forro
        // Lower roof: height 26, centred at y 110 before warping; its base corners reach about x
        // ±76.4 (0.7071·150·0.72).
        b.cor(0.62, 0.30, 0.03, 1.0); telhado(b, 150, 110, 26, 110); // telhado inferior
        telhado(b, 70, 52, 16, 128); // telhado superior
        // The ridge spans y 135.5 to 138.5, straddling the upper roof's apex at 128 + 16/2 = 136.
        b.cor(OURO); caixa(b, Xf.peca(p(0, 137, -118)), 4, 3, 60); // cumeeira
    }

    /** Telhado de quatro águas: tronco de pirâmide com cintura em S e curva de peso nas quinas. */
    static void telhado(AmPalcoGl.MalhaB b, double larg, double prof, double alt, double y0) {
        // Works in a unit-radius frame: a four-sided cone with seg=4 sides and hseg=5 rings, whose
        // radius grows from rT=0.55 at the top (y=+alt/2) to rB=1 at the base. It is kept as an
        // indexed list so vertices can share accumulated normals before emission.
        int seg = 4, hseg = 5;
        double rT = 0.55, rB = 1.0, meia = alt / 2;
        // malha cônica indexada de 4 lados
        List<double[]> P = new ArrayList<>();
        List<int[]> T = new ArrayList<>();
        // Each ring holds seg+1 points, the last repeating angle 2π, so side quads never need to
        // wrap their indices.
        int[][] idx = new int[hseg + 1][seg + 1];
        for (int y = 0; y <= hseg; y++) {
            double v = (double) y / hseg, r = v * (rB - rT) + rT;
            for (int i = 0; i <= seg; i++) {
                double th = (double) i / seg * Math.PI * 2;
                P.add(new double[]{r * Math.sin(th), -v * alt + meia, r * Math.cos(th)});
                idx[y][i] = P.size() - 1;
            }
        }
        for (int i = 0; i < seg; i++) for (int y = 0; y < hseg; y++) {
            int a = idx[y][i], bb = idx[y + 1][i], c = idx[y + 1][i + 1], d = idx[y][i + 1];
            T.add(new int[]{a, bb, d}); T.add(new int[]{bb, c, d});
        }
        // Cap centres are stored once per fan triangle rather than shared; the base fan reverses
        // the rim order to face downward.
        for (int tp = 0; tp < 2; tp++) { // tampas (topo + base)
            boolean topo = tp == 0;
            double r = topo ? rT : rB, yy = topo ? meia : -meia;
            int c0 = P.size();
            for (int i = 0; i < seg; i++) P.add(new double[]{0, yy, 0});
            int a0 = P.size();
            for (int i = 0; i <= seg; i++) {
                double th = (double) i / seg * Math.PI * 2;
                P.add(new double[]{r * Math.sin(th), yy, r * Math.cos(th)});
            }
            for (int i = 0; i < seg; i++)
                T.add(topo ? new int[]{a0 + i, a0 + i + 1, c0 + i} : new int[]{a0 + i + 1, a0 + i, c0 + i});
        }
        // envelopa cada vértice: rotação 45° → cintura (S) + curva de peso nas quinas → escala do tabuleiro + Y base
        double cr = Math.cos(Math.PI / 4), sr = Math.sin(Math.PI / 4);
        // The 45° turn about Y moves the cone's corners, which sit at angles 0, 90°, 180° and
        // 270°, onto the diagonals so the roof edges run parallel to X and Z; a base corner at
        // radius 1 lands on (0.7071, 0.7071).
        for (double[] q : P) {
            double x = q[0] * cr + q[2] * sr, z = -q[0] * sr + q[2] * cr, yIni = q[1];
            double k = (alt / 2 - yIni) / alt; // 0 no topo … 1 na base
            double yy = defTelhado(x, z, yIni, alt);
            // Below the apex, the deformed height is capped just under that of the matching point
            // on the ring 0.20 higher in k, pulled inward by f, with a 0.002·alt gap; this keeps
            // the upward corner curve from lifting a lower ring above one further up. At k=1:
            // k2=0.8 and f = 0.91/1.0 = 0.91.
            if (k > 1e-6) { // abaixo do topo: limita pela superfície de um anel mais acima
                double k2 = Math.max(0.0, k - 0.20), minTs = 0.55 + 0.45 * k2, binTs = 0.55 + 0.45 * k;
                double f = minTs / binTs; // reescala o ponto para o raio do anel de referência
                yy = Math.min(yy, defTelhado(x * f, z * f, alt / 2 - k2 * alt, alt) - 0.002 * alt);
            }
            // Scales the unit frame to the footprint by 0.72·larg and 0.72·prof, lifts it to y0
            // and shifts it to the palace depth z=-118.
            q[0] = (x * larg) * 0.72; q[1] = yy + y0; q[2] = (z * prof) * 0.72 - 118;
        }
        // normais por triângulo, acumuladas por vértice
        double[][] N = new double[P.size()][3];
        // Uses the same unnormalised (C−B)×(A−B) accumulation as somarNormal, so vertices shared
        // between triangles blend their neighbouring faces.
        for (int[] t : T) {
            double[] A = P.get(t[0]), B = P.get(t[1]), C = P.get(t[2]);
            double cbx = C[0] - B[0], cby = C[1] - B[1], cbz = C[2] - B[2];
            double abx = A[0] - B[0], aby = A[1] - B[1], abz = A[2] - B[2];
            double nx = cby * abz - cbz * aby, ny = cbz * abx - cbx * abz, nz = cbx * aby - cby * abx;
            for (int k = 0; k < 3; k++) { N[t[k]][0] += nx; N[t[k]][1] += ny; N[t[k]][2] += nz; }
        }
        // Each triangle is sent as four vertices with the third repeated (index min(2,k)),
        // matching the four-vertex groups of the other emitters; all texture coordinates are 0.
        for (int[] t : T) for (int k = 0; k < 4; k++) {
            int i = t[Math.min(2, k)]; double[] q = P.get(i);
            b.v(q[0], q[1], q[2], 0, 0, N[i][0], N[i][1], N[i][2]);
        }
    }
    /** Cintura senoidal em S + curva de peso (cantos se abaulam pra baixo). k=0 topo/ponta, 1=base. */
    static double defTelhado(double x, double z, double yy, double alt) {
        // k is 0 at the apex and 1 at the base. The sine term sags mid-slope by up to 0.14·alt,
        // while k²·cnt·alt/2 raises points near corners, where cnt = 2|x||z| is 0 at an edge
        // midpoint and 1 at a base corner. For alt=26, an edge midpoint at mid-height sags by
        // 3.64, and a base corner at -13 rises to 0.
        double k = (alt / 2 - yy) / alt;
        double cnt = Math.abs(x) * Math.abs(z) * 2;
        return yy - Math.sin(k * Math.PI) * 0.14 * alt + k * k * cnt * alt * 0.5;
    }

    static void lanternas(AmPalcoGl.MalhaB b) {
        // Four lanterns along z=-86. Each is a sphere of radius 2.4 stretched 1.35 in Y (6.48
        // tall) and centred at y 80, plus a rod 10 long centred at y 86; the rod spans 81 to 91
        // and so runs into the sphere's top at 83.24.
        for (double x : new double[]{-36, -12, 12, 36}) {
            b.cor(1, 1, 1, 1);
            esfera(b, Xf.peca(p(x, 80, -86), null, p(1, 1.35, 1)), 2.4, 16, 12);
            b.cor(0.20, 0.20, 0.20, 1);
            cilindro(b, Xf.peca(p(x, 86, -86)), 0.15, 0.15, 10, 6, 1, false);
        }
    }

    static void placa(AmPalcoGl.MalhaB b) {
        b.cor(1, 1, 1, 1);
        caixa(b, Xf.peca(p(0, 101, -79)), 40, 12.5, 1.2);
    }

    // ---------- Carimbo + marca no solo ----------
    // perfil (raio, altura) do cabo, girado em torno do eixo vertical
    static final double[][] CABO = {{0, 0}, {2.6, 0}, {2.9, 1.2}, {2.2, 3.0}, {2.6, 5.5}, {2.0, 8.0}, {2.4, 10.0}, {0, 10.6}};
    static void carimboCabo(AmPalcoGl.MalhaB b) {
        // The profile starts and ends at radius 0, so the lathe closes the handle at both ends;
        // shifted down by 2, it spans y -2 to 8.6 and meets the top of carimboBase's first disc at
        // -2.
        b.cor(1, 1, 1, 1);
        torno(b, Xf.peca(p(0, -2, 0)), CABO, 24);
    }
    static void carimboBase(AmPalcoGl.MalhaB b) {
        // Three stacked discs: y -3.4 to -2.0; -8.3 to -3.3 (radius 7.0 at the top, 7.3 at the
        // bottom); and -9.4 to -8.2. Neighbouring discs overlap by 0.1.
        b.cor(0.90, 0.48, 0.06, 1.0);
        cilindro(b, Xf.peca(p(0, -2.7, 0)), 7.5, 7.5, 1.4, 32, 1, false);
        b.cor(0.32, 0.10, 0.03, 1.0);
        cilindro(b, Xf.peca(p(0, -5.8, 0)), 7.0, 7.3, 5.0, 32, 1, false);
        b.cor(0.62, 0.02, 0.015, 1.0);
        cilindro(b, Xf.peca(p(0, -8.8, 0)), 6.8, 6.8, 1.2, 32, 1, false);
    }
    static void marca(AmPalcoGl.MalhaB b) { // disco deitado no solo
        b.cor(1, 1, 1, 1);
        // The -π/2 turn about X maps the circle's +Z normal to +Y, so the disc lies flat and faces
        // up.
        circulo(b, Xf.peca(null, p(-Math.PI / 2, 0, 0), null), 2.6, 28);
    }

    // ---------- Caminho da serpente ----------
    /** Fita extrudada ao longo de uma curva sinuosa que parte de pos na direção do yaw. */
    static void caminhoSerpente(AmPalcoGl.MalhaB b, double[] pos, double yawGraus) {
        // The path has 41 points, spaced 9 apart along the heading and starting 8 ahead of pos.
        // (ax, az) is the forward direction and (lx, lz) the sideways one, so yaw 0 heads toward
        // -Z with sideways along +X.
        double y = Math.toRadians(yawGraus);
        double ax = -Math.sin(y), az = -Math.cos(y), lx = Math.cos(y), lz = -Math.sin(y);
        double[][] pts = new double[41][];
        for (int i = 0; i <= 40; i++) {
            // l swings the path ±26 sideways with a period of about 180 (2π/0.035); the height
            // starts 4.5 above pos and adds sobe·4.5 plus a wave of amplitude 3·sobe.
            double s = i * 9, k = 8 + s, l = Math.sin(s * 0.035) * 26;
            double sobe = AmPalcoRuido.ss(s / 36.0);
            pts[i] = p(pos[0] + ax * k + lx * l, pos[1] + 4.5 + sobe * 4.5 + Math.sin(s * 0.02) * 3 * sobe, pos[2] + az * k + lz * l);
        }
        // perfil da seção transversal (fechado)
        double[][] perfil = {{-4.4, 0.0}, {0.0, 0.7}, {4.4, 0.0}, {4.6, -2.4}, {0.0, -4.4}, {-4.6, -2.4}, {-4.4, 0.0}};
        b.cor(1, 1, 1, 1);
        // The cross-section repeats its first point at the end to close the loop; the centre line
        // is resampled every 3 units before extrusion and capping.
        List<double[]> am = amostrar(pts, 3.0);
        b.extrudar(am, perfil, 6.0, null, null, false);
        AmReinoSerpenteGeo.tampasMalha(b, am, perfil, 6.0, null);
    }

    // ---------- Portais e auréolas ----------
    /** Anel do portal: toro no plano XY centrado em c. */
    static void portalAnel(AmPalcoGl.MalhaB b, double[] c, double r) {
        b.cor(1, 1, 1, 1);
        // The ring of radius r and tube 1.15 lies in the XY plane facing Z, with 96 steps round
        // the ring and 16 round the tube.
        toro(b, Xf.peca(c), r, 1.15, 16, 96);
    }
    /** Disco do portal, um pouco menor que o anel. */
    static void portalDisco(AmPalcoGl.MalhaB b, double[] c, double r) {
        b.cor(1, 1, 1, 1);
        // The disc edge at r-0.6 falls inside the ring's tube, which spans r-1.15 to r+1.15, so no
        // gap shows between disc and ring.
        circulo(b, Xf.peca(c), r - 0.6, 96);
    }
    /** Auréolas: k instâncias do mesmo toro deitado. */
    static void aureolas(AmPalcoGl.MalhaB b, int k) {
        b.cor(1, 1, 1, 1);
        // π/2 about X turns the torus axis from Z to -Y so the halo lies horizontal; one transform
        // is reused for all k copies.
        Xf x = Xf.peca(null, p(Math.PI / 2, 0, 0), null);
        // b.inst carries the copy index while each torus is emitted and is set back to 0 after the
        // loop, so later calls on the same builder start from 0.
        for (int i = 0; i < k; i++) { b.inst = i; toro(b, x, 0.62, 0.085, 8, 28); }
        b.inst = 0;
    }

    // ---------- Splines ----------
    private static double dist(double[] a, double[] b) { double x = b[0] - a[0], y = b[1] - a[1], z = b[2] - a[2]; return Math.sqrt(x * x + y * y + z * z); }
    private static double[] mixV(double[] a, double[] b, double k) { return p(a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k); }
    /**
     * Linear blend by parameter t between knots ta and tb; a t outside [ta, tb] extrapolates.
     */
    private static double[] Lp(double[] a, double[] b, double ta, double tb, double t) { return mixV(a, b, (t - ta) / (tb - ta)); }
    /**
     * Rounds to 3 decimals, e.g. 1.23456 becomes 1.235.
     */
    private static double r3(double v) { return Math.round(v * 1000.0) / 1000.0; }

    private static List<double[]> fino(double[][] ctrl, double passo, int minimo, boolean porComprimento) {
        // Needs at least two control points. Phantom end points mirror the second and
        // second-to-last points through the ends; for ctrl (0,0,0),(1,0,0), the leading phantom is
        // (-1,0,0).
        int nc = ctrl.length;
        double[][] P = new double[nc + 2][];
        P[0] = p(2 * ctrl[0][0] - ctrl[1][0], 2 * ctrl[0][1] - ctrl[1][1], 2 * ctrl[0][2] - ctrl[1][2]);
        for (int i = 0; i < nc; i++) P[i + 1] = ctrl[i];
        P[nc + 1] = p(2 * ctrl[nc - 1][0] - ctrl[nc - 2][0], 2 * ctrl[nc - 1][1] - ctrl[nc - 2][1], 2 * ctrl[nc - 1][2] - ctrl[nc - 2][2]);
        List<double[]> f = new ArrayList<>();
        for (int i = 0; i + 3 < P.length; i++) {
            double[] p0 = P[i], p1 = P[i + 1], p2 = P[i + 2], p3 = P[i + 3];
            // Knot spacing is the square root of chord length (centripetal); the added 1e-6 keeps
            // repeated points from giving a zero interval, which would divide by zero in Lp.
            double t0 = 0, t1 = t0 + Math.sqrt(dist(p0, p1)) + 1e-6, t2 = t1 + Math.sqrt(dist(p1, p2)) + 1e-6, t3 = t2 + Math.sqrt(dist(p2, p3)) + 1e-6;
            // With porComprimento, a segment gets ceil(4·length/passo) samples but at least
            // minimo, so length 10 with passo 3 gives 14; otherwise every segment gets exactly
            // minimo.
            int n = porComprimento ? Math.max(minimo, (int) Math.ceil(dist(p1, p2) / passo * 4)) : minimo;
            for (int j = 0; j < n; j++) {
                // Samples run from t1 up to but not including t2, so adjacent segments do not
                // duplicate their shared point; the last control point is appended once after the
                // loop.
                double t = t1 + (t2 - t1) * j / n;
                // Barry–Goldman pyramid: three linear blends, then two, then one, all evaluated at
                // the same t.
                double[] A1 = Lp(p0, p1, t0, t1, t), A2 = Lp(p1, p2, t1, t2, t), A3 = Lp(p2, p3, t2, t3, t);
                double[] B1 = Lp(A1, A2, t0, t2, t), B2 = Lp(A2, A3, t1, t3, t);
                f.add(Lp(B1, B2, t1, t2, t));
            }
        }
        f.add(ctrl[nc - 1].clone());
        return f;
    }
    /**
     * Cumulative chord length, starting at 0 for the first point; the last entry is the total
     * length.
     */
    private static double[] acumulado(List<double[]> f) { double[] a = new double[f.size()]; for (int i = 1; i < a.length; i++) a[i] = a[i - 1] + dist(f.get(i - 1), f.get(i)); return a; }
    private static double[] em(List<double[]> f, double[] acum, double s) {
        // Clamps s to [0, total], binary-searches the last index whose cumulative length is ≤ s,
        // and interpolates toward the next one; the 1e-9 floor covers zero-length steps between
        // equal points.
        double comp = acum[acum.length - 1];
        s = Math.max(0, Math.min(comp, s));
        int a = 0, b = acum.length - 1;
        while (b - a > 1) { int m = (a + b) >> 1; if (acum[m] <= s) a = m; else b = m; }
        double k = (s - acum[a]) / Math.max(1e-9, acum[b] - acum[a]);
        return mixV(f.get(a), f.get(b), k);
    }

    /** Catmull-Rom centrípeta pelos pontos (pontas extrapoladas), reamostrada em passo fixo e arredondada a 3 casas. */
    static double[][] caminho(double[][] ctrl, double passo) {
        // Samples every passo from 0 while s ≤ total + 1e-6, so the end point is included only
        // when the length is close to a multiple of passo; total 10 with passo 3 yields s = 0, 3,
        // 6, 9.
        List<double[]> f = fino(ctrl, passo, 4, true);
        double[] acum = acumulado(f);
        double comp = acum[acum.length - 1];
        List<double[]> pts = new ArrayList<>();
        for (double s = 0; s <= comp + 1e-6; s += passo) { double[] q = em(f, acum, s); pts.add(p(r3(q[0]), r3(q[1]), r3(q[2]))); }
        return pts.toArray(new double[0][]);
    }
    /** Amostra a spline em passo uniforme no comprimento de arco, com tangente - {x,y,z, tx,ty,tz, s}. */
    static List<double[]> amostrar(double[][] pts, double ds) {
        // Uses 24 spline samples per segment, then n = max(2, ceil(total/ds)) equal steps with
        // both ends included; total 100 with ds 3 gives n = 34, so 35 samples about 2.94 apart.
        List<double[]> f = fino(pts, 1, 24, false);
        double[] acum = acumulado(f);
        double comp = acum[acum.length - 1];
        int n = Math.max(2, (int) Math.ceil(comp / ds));
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double s = comp * i / n;
            // The tangent is a central difference over ±h, where h = min(0.5, 0.05 + total/1000),
            // e.g. 0.15 for total 100; near the ends em clamps s, so the difference becomes
            // one-sided.
            double h = Math.min(0.5, comp * 0.001 + 0.05);
            double[] q = em(f, acum, s), a = em(f, acum, s - h), c = em(f, acum, s + h);
            double tx = c[0] - a[0], ty = c[1] - a[1], tz = c[2] - a[2];
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // A degenerate tangent, as on a path of coincident points, falls back to +Z.
            if (tl < 1e-9) { tx = 0; ty = 0; tz = 1; tl = 1; }
            out.add(new double[]{q[0], q[1], q[2], tx / tl, ty / tl, tz / tl, s});
        }
        return out;
    }

    // ---------- Texturas/atlas ----------
    static void madeira(int px, int py, double u, double v, double[] o) {
        // px and py are not used. Grain bands follow v·7 offset by noise, giving a brightness k
        // from 0.5 to 0.8 on a brown tint; k=0.8 gives (0.64, 0.36, 0.176). Alpha is always 1.
        double veio = 0.5 + 0.5 * Math.sin((v * 7.0 + AmPalcoRuido.fbm2(u * 3.0, v * 6.0, 3, 3, 3) * 2.5) * Math.PI);
        double k = 0.5 + 0.3 * veio; o[0] = k * 0.80; o[1] = k * 0.45; o[2] = k * 0.22; o[3] = 1;
    }

    /** Sprite de alma: cabeça redonda e cauda ondulada; branco com alfa no canal 3. */
    static void alma(int px, int py, double u0, double v, double[] o) {
        // u is recentred to -1..1; the head is a circle around v=0.22 squashed vertically by 2.2.
        double u = u0 * 2 - 1;
        double cab = Math.hypot(u, (v - 0.22) * 2.2);
        // For v > 0.22, the tail is the distance from a wavy centre line u = 0.25·sin(10v),
        // divided by a width that narrows as 0.6(1−v) with a floor of 0.05; for v ≤ 0.22 the value
        // 9 makes the tail contribute nothing.
        double cauda = v > 0.22 ? Math.abs(u - 0.25 * Math.sin(v * 10)) / Math.max(0.05, 0.6 * (1 - v)) : 9;
        // Opacity is the larger of head and tail, with the tail fading by (1−v); u0=0.5, v=0.22
        // sits at the head centre and gets a=1.
        double a = Math.max(AmPalcoRuido.clamp(1 - cab, 0, 1), AmPalcoRuido.clamp(1 - cauda, 0, 1) * (1 - v));
        o[0] = o[1] = o[2] = 1; o[3] = AmPalcoLote.sr(Math.pow(a, 1.2));
    }

    /** Arte da placa: fundo vermelho escuro, moldura dourada e três grupos de traços curvos. */
    static void placaJava2D(Graphics2D g) {
        // Draws onto a 512×160 area; the 10-wide border is stroked on a rectangle inset by 10, so
        // it covers 5 to 15 from each edge.
        g.setColor(new Color(58, 6, 8)); g.fillRect(0, 0, 512, 160);
        g.setColor(new Color(217, 160, 48)); g.setStroke(new BasicStroke(10, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.drawRect(10, 10, 492, 140);
        AmMotor.Mulberry R = AmPalcoRuido.semente(39450L); // semente fixa: traços sempre iguais
        // Stroke groups are centred at x0 = 90, 255 and 420. Each stroke takes seven values from R
        // in a fixed order (width, start x and y, control x and y, end x and y), so adding or
        // reordering a call changes every later stroke.
        for (int k = 0; k < 3; k++) {
            double x0 = 90 + (double) k * 165;
            for (int i = 0; i < 5; i++) {
                // The line width is 9 plus 7 times the drawn value.
                float lw = (float) (9 + R.proximo() * 7);
                g.setStroke(new BasicStroke(lw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
                double x = x0 + (R.proximo() - 0.5) * 70, y = 40 + R.proximo() * 80;
                double cx = x + (R.proximo() - 0.5) * 60, cy = y + (R.proximo() - 0.5) * 40;
                double ex = x + (R.proximo() - 0.5) * 80, ey = y + (R.proximo() - 0.5) * 50;
                Path2D.Double c = new Path2D.Double();
                c.moveTo(x, y); c.quadTo(cx, cy, ex, ey); g.draw(c);
            }
        }
    }

}
