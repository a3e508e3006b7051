/*
 * Turns simple shapes into quads for a CofreMalha.Lote, each vertex a nine-double array of
 * position, UV, RGB and a final value. The instance methods pass every corner, together with an
 * anchor array, through CofreMat. They light each vertex through v, which asks the shared CofreLuz
 * for light and fog and tints the result by a Tom gradient. They texture from 32-pixel tiles of a
 * 256-pixel atlas via uvTile, and caixa and cristal are built from face and prisma. The static
 * helpers skip lighting and write flat-coloured quads with explicit alpha and the full 0..1 UV
 * square into whichever batch they are given.
 */
package com.dragonminez.champions.natal.cliente.cofre;

final class CofreObra {

    /**
     * Colour that can vary between a low and a high RGB end, plus an emissive term that v adds to
     * the light; both de factories pass one array as both ends, so their colour is constant.
     */
    static final class Tom {
        final double[] baixo;
        final double[] alto;
        double emis;
        Tom(double[] baixo, double[] alto, double emis) { this.baixo = baixo; this.alto = alto; this.emis = emis; }

        static Tom de(double r, double g, double b) { double[] c = {r, g, b}; return new Tom(c, c, 0); }
        static Tom de(double r, double g, double b, double e) { double[] c = {r, g, b}; return new Tom(c, c, e); }
        static Tom grad(double[] baixo, double[] alto, double e) { return new Tom(baixo, alto, e); }

        /**
         * Blends linearly from baixo at 0 to alto at 1 after clamping the argument; e.g. baixo
         * (0.2,0.2,0.2), alto (1,1,1) and a = 0.5 give (0.6,0.6,0.6), while a = 2 gives alto.
         */
        double[] em(double a) {
            double t = CofreMat.clamp(a, 0.0, 1.0);
            return new double[]{
                    baixo[0] + (alto[0] - baixo[0]) * t,
                    baixo[1] + (alto[1] - baixo[1]) * t,
                    baixo[2] + (alto[2] - baixo[2]) * t
            };
        }
    }

    /**
     * The atlas is ATLAS_PX square and cut into TILE-pixel tiles, so COLS is 8 and tile indices
     * run left to right, row by row.
     */
    static final int TILE = 32;
    static final int ATLAS_PX = 256;
    static final int COLS = ATLAS_PX / TILE;

    final CofreLuz luz;
    /**
     * The instance methods write into whatever batch this field holds when they are called.
     */
    CofreMalha.Lote lote;

    CofreObra(CofreLuz luz, CofreMalha.Lote lote) { this.luz = luz; this.lote = lote; }

    /**
     * Returns {u0, v0, u1, v1} for column idx % COLS and row idx / COLS; e.g. idx 9 is column 1,
     * row 1, so u0 = v0 = 32/256 + 0.5/256 ≈ 0.12695, span = 0.125 − 1/256 ≈ 0.12109 and u1 ≈
     * 0.24805.
     */
    static double[] uvTile(int idx) {
        // margem de meio texel em cada lado do tile
        double inset = 0.5 / ATLAS_PX;
        double u0 = (idx % COLS) * TILE / (double) ATLAS_PX + inset;
        double v0 = (idx / COLS) * TILE / (double) ATLAS_PX + inset;
        double span = TILE / (double) ATLAS_PX - 2 * inset;
        return new double[]{u0, v0, u0 + span, v0 + span};
    }

    /**
     * Builds one lit vertex from the position, the given UV, the colour from luz.luz at that point
     * and normal, and luz.nevoa as the ninth value. luzU picks the point on the Tom gradient, not
     * a brightness. E.g. light 0.8 per channel, emis 0.2 and tone 1 give (0.8+0.2)*1/2 = 0.5, and
     * emis 1.2 reaches 1 and is capped there.
     */
    double[] v(double[] p, double[] n, double u, double v, Tom tom, double luzU) {
        double[] lu = luz.luz(p[0], p[1], p[2], n[0], n[1], n[2]);
        double[] t = tom.em(luzU);
        // (luz + emissivo) * tom, pela metade e limitado a 1
        return new double[]{
                p[0], p[1], p[2], u, v,
                Math.min(1, (lu[0] + tom.emis) * t[0] / 2),
                Math.min(1, (lu[1] + tom.emis) * t[1] / 2),
                Math.min(1, (lu[2] + tom.emis) * t[2] / 2),
                luz.nevoa(p[0], p[1], p[2])
        };
    }

    /**
     * Emits the parallelogram at orig spanned by eu and ev, cut into an nu by nv grid so no cell
     * is longer than mel along either edge. Each cell restarts at the tile origin, so the texture
     * repeats once per mel of length. luzBase and luzTopo are the gradient positions at the ev = 0
     * and ev = 1 edges. The normal is taken as given rather than derived from eu and ev, so the
     * caller decides which way the face points.
     */
    void face(double[] A, double[] orig, double[] eu, double[] ev, double[] normal,
              int tileIdx, Tom tom, double mel, double luzBase, double luzTopo) {
        double la = Math.sqrt(eu[0] * eu[0] + eu[1] * eu[1] + eu[2] * eu[2]);
        double lb = Math.sqrt(ev[0] * ev[0] + ev[1] * ev[1] + ev[2] * ev[2]);
        // A zero-length edge gives no area, so the face is dropped and nothing is emitted.
        if (la < 1e-9 || lb < 1e-9) return;
        // Rounds the cell count up, and the 1e-6 keeps an exact multiple from gaining a sliver
        // cell; e.g. la 3 with mel 1 gives 3 cells, and la 2.5 also gives 3 cells of about 0.833.
        // A mel of zero or less means a single cell.
        int nu = mel <= 0 ? 1 : Math.max(1, (int) Math.ceil(la / mel - 1e-6));
        int nv = mel <= 0 ? 1 : Math.max(1, (int) Math.ceil(lb / mel - 1e-6));
        // The normal is transformed once because every cell of the face shares it.
        double[] q = CofreMat.norm(CofreMat.dir(A, normal[0], normal[1], normal[2]));
        double[] tile = uvTile(tileIdx);
        for (int iu = 0; iu < nu; iu++) {
            for (int iv = 0; iv < nv; iv++) {
                double s0 = (double) iu / nu, s1 = (double) (iu + 1) / nu;
                double t0 = (double) iv / nv, t1 = (double) (iv + 1) / nv;
                // The corner order (s0,t0), (s1,t0), (s1,t1), (s0,t1) matches the rows of uvs,
                // which keeps winding and texture aligned.
                double[][] c = {{s0, t0}, {s1, t0}, {s1, t1}, {s0, t1}};
                // This is the fraction of the tile each cell shows, keeping one tile per mel of
                // length; e.g. la 2.5, nu 3 and mel 1 give ru ≈ 0.833. The cap at 1 stops a cell
                // from reaching past its tile.
                double ru = mel <= 0 ? 1 : Math.min(1, la / nu / mel);
                double rv = mel <= 0 ? 1 : Math.min(1, lb / nv / mel);
                double[][] uvs = {
                        {tile[0], tile[1]},
                        {tile[0] + (tile[2] - tile[0]) * ru, tile[1]},
                        {tile[0] + (tile[2] - tile[0]) * ru, tile[1] + (tile[3] - tile[1]) * rv},
                        {tile[0], tile[1] + (tile[3] - tile[1]) * rv}
                };
                double[][] v = new double[4][];
                for (int k = 0; k < 4; k++) {
                    double s = c[k][0], t = c[k][1];
                    double[] pos = CofreMat.ap(A,
                            orig[0] + eu[0] * s + ev[0] * t,
                            orig[1] + eu[1] * s + ev[1] * t,
                            orig[2] + eu[2] * s + ev[2] * t);
                    // The gradient position follows ev only, so it changes from one row of cells
                    // to the next and stays constant along eu.
                    double lu = luzBase + (luzTopo - luzBase) * t;
                    v[k] = v(pos, q, uvs[k][0], uvs[k][1], tom, lu);
                }
                lote.quad(v[0], v[1], v[2], v[3]);
            }
        }
    }

    /**
     * Emits the six faces of the box from (x0,y0,z0) to (x1,y1,z1) with normals −z, +z, −x, +x, +y
     * and −y, in call order. The four sides start at y1 with ev pointing down and pass 1, 0, so
     * Tom.alto sits on the top edge and Tom.baixo on the bottom edge. The top face is all alto and
     * uses tTopo, while the bottom face is all baixo.
     */
    void caixa(double[] anc, double x0, double y0, double z0, double x1, double y1, double z1,
               int tIdx, int tTopo, Tom tom, double mel) {
        double sx = x1 - x0, sy = y1 - y0, sz = z1 - z0;
        face(anc, new double[]{x0, y1, z0}, new double[]{sx, 0, 0}, new double[]{0, -sy, 0}, new double[]{0, 0, -1}, tIdx, tom, mel, 1, 0);
        face(anc, new double[]{x1, y1, z1}, new double[]{-sx, 0, 0}, new double[]{0, -sy, 0}, new double[]{0, 0, 1}, tIdx, tom, mel, 1, 0);
        face(anc, new double[]{x0, y1, z1}, new double[]{0, 0, -sz}, new double[]{0, -sy, 0}, new double[]{-1, 0, 0}, tIdx, tom, mel, 1, 0);
        face(anc, new double[]{x1, y1, z0}, new double[]{0, 0, sz}, new double[]{0, -sy, 0}, new double[]{1, 0, 0}, tIdx, tom, mel, 1, 0);
        face(anc, new double[]{x0, y1, z1}, new double[]{sx, 0, 0}, new double[]{0, 0, -sz}, new double[]{0, 1, 0}, tTopo, tom, mel, 1, 1);
        face(anc, new double[]{x0, y0, z0}, new double[]{sx, 0, 0}, new double[]{0, 0, sz}, new double[]{0, -1, 0}, tIdx, tom, mel, 0, 0);
    }

    /**
     * Shorthand that puts the same tile on every face and passes mel 0, so each face is a single
     * quad.
     */
    void caixa(double[] anc, double x0, double y0, double z0, double x1, double y1, double z1, int tIdx, Tom tom) {
        caixa(anc, x0, y0, z0, x1, y1, z1, tIdx, tIdx, tom, 0);
    }

    /**
     * Builds a tapered tube around the anchor's y axis with segs flat sides, from radius rBase at
     * yBase to rTopo at yTopo, rotated by fase radians. Angles here start on +x, unlike pa. Each
     * side is one quad showing the whole tile, at gradient position 1 on top and 0 at the base.
     */
    void prisma(double[] anc, int segs, double rBase, double rTopo, double yBase, double yTopo,
                int tTile, Tom tom, double fase, boolean tampa) {
        double[] tile = uvTile(tTile);
        double dy = yTopo - yBase;
        for (int k = 0; k < segs; k++) {
            double a0 = fase + 2 * Math.PI * k / segs;
            double a1 = fase + 2 * Math.PI * (k + 1) / segs;
            double am = (a0 + a1) / 2;
            double nx = Math.cos(am);
            double nz = Math.sin(am);
            // This is the side's tilt from vertical caused by the taper; e.g. rBase 1, rTopo 0 and
            // height 1 give 45°, so the normal's y part is about 0.707, while equal radii give 0
            // and a horizontal normal.
            double tnaFrente = Math.atan2(rBase - rTopo, dy);
            double[] normal = {nx * Math.cos(tnaFrente), Math.sin(tnaFrente), nz * Math.cos(tnaFrente)};
            double[] q = CofreMat.norm(CofreMat.dir(anc, normal[0], normal[1], normal[2]));
            double[] bA = CofreMat.ap(anc, rBase * Math.cos(a0), yBase, rBase * Math.sin(a0));
            double[] bB = CofreMat.ap(anc, rBase * Math.cos(a1), yBase, rBase * Math.sin(a1));
            double[] tB = CofreMat.ap(anc, rTopo * Math.cos(a0), yTopo, rTopo * Math.sin(a0));
            double[] tA = CofreMat.ap(anc, rTopo * Math.cos(a1), yTopo, rTopo * Math.sin(a1));
            lote.quad(v(tB, q, tile[0], tile[1], tom, 1), v(tA, q, tile[2], tile[1], tom, 1),
                    v(bB, q, tile[2], tile[3], tom, 0), v(bA, q, tile[0], tile[3], tom, 0));
            // The optional cap is skipped when the top has shrunk to a point. Each side adds a
            // triangle, written as a quad with the centre vertex repeated and textured from the
            // centre of the tile.
            if (tampa && rTopo > 0.001) {
                double[] cima = CofreMat.norm(CofreMat.dir(anc, 0, 1, 0));
                double[] topo = CofreMat.ap(anc, 0, yTopo, 0);
                double cu = (tile[0] + tile[2]) / 2, cv = (tile[1] + tile[3]) / 2;
                lote.quad(v(topo, cima, cu, cv, tom, 1), v(tB, cima, tile[0], tile[1], tom, 1),
                        v(tA, cima, tile[2], tile[1], tom, 1), v(topo, cima, cu, cv, tom, 1));
            }
        }
    }

    /**
     * Stacks two prisms with the same fase so their edges meet. The body widens from 0.82 raioBase
     * at y 0 to raioBase at 0.68 altura in tomB, and the point then closes to radius 0 at altura
     * in tomT. E.g. altura 2 puts the shoulder at 1.36.
     */
    void cristal(double[] anc, int lados, double raioBase, double altura, int tIdx, Tom tomB, Tom tomT, double fase) {
        prisma(anc, lados, raioBase * 0.82, raioBase, 0, altura * 0.68, tIdx, tomB, fase, false);
        prisma(anc, lados, raioBase, 0, altura * 0.68, altura, tIdx, tomT, fase, false);
    }

    /**
     * Gives the point on a circle of radius raio at height y, with angle 0 on +z turning toward
     * +x; arco and anel use this convention.
     */
    static double[] pa(double raio, double a, double y) {
        return new double[]{raio * Math.sin(a), y, raio * Math.cos(a)};
    }

    /**
     * Builds a thick ring sector from rIn to rOut and from ang0 to ang1, between yBase and yTopo.
     * The top uses tDentro and tomDentro, while the inner wall, outer wall and both ends use tFora
     * and tomFora. Walls and ends run from gradient 0 at yBase to 1 at yTopo, and the top is all
     * 1. No bottom face is emitted.
     */
    void arco(double[] anc, double rIn, double rOut, double yBase, double yTopo,
              double ang0, double ang1, int segs, int tDentro, Tom tomDentro, int tFora, Tom tomFora) {
        double[] tIn = uvTile(tDentro);
        double[] tOut = uvTile(tFora);
        // Splits the top into radial bands about 0.8 wide so one tile is not stretched across a
        // wide ring; e.g. width 2 gives ceil(2.5) = 3 bands, and a width of 0 or less still gives
        // 1.
        int faixas = Math.max(1, (int) Math.ceil((rOut - rIn) / 0.8));
        for (int k = 0; k < segs; k++) {
            double av = ang0 + (ang1 - ang0) * k / segs;
            double aw = ang0 + (ang1 - ang0) * (k + 1) / segs;
            double am = (av + aw) / 2;
            double[] qT = CofreMat.norm(CofreMat.dir(anc, 0, 1, 0));
            for (int f = 0; f < faixas; f++) {
                double rA = rIn + (rOut - rIn) * f / faixas;
                double rB = rIn + (rOut - rIn) * (f + 1) / faixas;
                double[] p1 = CofreMat.ap(anc, pa(rA, av, yTopo)[0], yTopo, pa(rA, av, yTopo)[2]);
                double[] p2 = CofreMat.ap(anc, pa(rA, aw, yTopo)[0], yTopo, pa(rA, aw, yTopo)[2]);
                double[] p3 = CofreMat.ap(anc, pa(rB, aw, yTopo)[0], yTopo, pa(rB, aw, yTopo)[2]);
                double[] p4 = CofreMat.ap(anc, pa(rB, av, yTopo)[0], yTopo, pa(rB, av, yTopo)[2]);
                // Each top cell shows the whole tDentro tile, with v1 on the inner edge and v0 on
                // the outer edge.
                lote.quad(v(p1, qT, tIn[0], tIn[3], tomDentro, 1), v(p2, qT, tIn[2], tIn[3], tomDentro, 1),
                        v(p3, qT, tIn[2], tIn[1], tomDentro, 1), v(p4, qT, tIn[0], tIn[1], tomDentro, 1));
            }
            // The inner wall's normal points toward the axis, the opposite of qOut.
            double[] qIn = CofreMat.norm(CofreMat.dir(anc, -Math.sin(am), 0, -Math.cos(am)));
            double[] ita = pa(rIn, av, yTopo);
            double[] itb = pa(rIn, aw, yTopo);
            double[] iba = pa(rIn, aw, yBase);
            double[] bia = pa(rIn, av, yBase);
            lote.quad(v(CofreMat.ap(anc, ita[0], ita[1], ita[2]), qIn, tOut[0], tOut[1], tomFora, 1),
                    v(CofreMat.ap(anc, itb[0], itb[1], itb[2]), qIn, tOut[2], tOut[1], tomFora, 1),
                    v(CofreMat.ap(anc, iba[0], iba[1], iba[2]), qIn, tOut[2], tOut[3], tomFora, 0),
                    v(CofreMat.ap(anc, bia[0], bia[1], bia[2]), qIn, tOut[0], tOut[3], tomFora, 0));
            // This normal points away from the arc's axis.
            double[] qOut = CofreMat.norm(CofreMat.dir(anc, Math.sin(am), 0, Math.cos(am)));
            double[] ota = pa(rOut, aw, yTopo);
            double[] otb = pa(rOut, av, yTopo);
            double[] oba = pa(rOut, av, yBase);
            double[] boa = pa(rOut, aw, yBase);
            lote.quad(v(CofreMat.ap(anc, ota[0], ota[1], ota[2]), qOut, tOut[0], tOut[1], tomFora, 1),
                    v(CofreMat.ap(anc, otb[0], otb[1], otb[2]), qOut, tOut[2], tOut[1], tomFora, 1),
                    v(CofreMat.ap(anc, oba[0], oba[1], oba[2]), qOut, tOut[2], tOut[3], tomFora, 0),
                    v(CofreMat.ap(anc, boa[0], boa[1], boa[2]), qOut, tOut[0], tOut[3], tomFora, 0));
        }
        // The end faces close the sector at ang0 and ang1. As the angle grows, pa moves along (cos
        // a, 0, −sin a), so sinal −1 turns the ang0 normal back against that motion and +1 sends
        // the ang1 normal forward, both pointing out of the solid.
        for (int j = 0; j < 2; j++) {
            double ang = (j == 0) ? ang0 : ang1;
            double sinal = (j == 0) ? -1 : 1;
            double[] qLat = CofreMat.norm(CofreMat.dir(anc, sinal * Math.cos(ang), 0, -sinal * Math.sin(ang)));
            double[] toA = pa(rIn, ang, yTopo);
            double[] toB = pa(rOut, ang, yTopo);
            double[] baB = pa(rOut, ang, yBase);
            double[] baA = pa(rIn, ang, yBase);
            lote.quad(v(CofreMat.ap(anc, toA[0], toA[1], toA[2]), qLat, tOut[0], tOut[1], tomFora, 1),
                    v(CofreMat.ap(anc, toB[0], toB[1], toB[2]), qLat, tOut[2], tOut[1], tomFora, 1),
                    v(CofreMat.ap(anc, baB[0], baB[1], baB[2]), qLat, tOut[2], tOut[3], tomFora, 0),
                    v(CofreMat.ap(anc, baA[0], baA[1], baA[2]), qLat, tOut[0], tOut[3], tomFora, 0));
        }
    }

    /**
     * Builds a flat ring sector at height y with no thickness, facing up, as one quad per segment
     * that shows the whole tile. Every vertex is at gradient position 1, so only Tom.alto appears.
     */
    void anel(double[] anc, double r0, double r1, double y, double ang0, double ang1, int segs, int tTile, Tom tom) {
        double[] tile = uvTile(tTile);
        double[] q = CofreMat.norm(CofreMat.dir(anc, 0, 1, 0));
        for (int k = 0; k < segs; k++) {
            double a0 = ang0 + (ang1 - ang0) * k / segs;
            double a1 = ang0 + (ang1 - ang0) * (k + 1) / segs;
            double[] pi0 = pa(r0, a0, y);
            double[] pi1 = pa(r0, a1, y);
            double[] po1 = pa(r1, a1, y);
            double[] po0 = pa(r1, a0, y);
            lote.quad(v(CofreMat.ap(anc, pi0[0], y, pi0[2]), q, tile[0], tile[3], tom, 1),
                    v(CofreMat.ap(anc, pi1[0], y, pi1[2]), q, tile[2], tile[3], tom, 1),
                    v(CofreMat.ap(anc, po1[0], y, po1[2]), q, tile[2], tile[1], tom, 1),
                    v(CofreMat.ap(anc, po0[0], y, po0[2]), q, tile[0], tile[1], tom, 1));
        }
    }

    /**
     * Builds a square of half-size raio centred on (cx,cy,cz) and spanned by base[0] and base[1].
     * The colour is used as given and alpha fills the ninth slot. Alpha of 0.003 or less, or a
     * radius of zero or less, emits nothing.
     */
    static void halo(CofreMalha.Lote lote, double[][] base, double cx, double cy, double cz,
                     double raio, double hR, double hG, double hB, double alpha) {
        if (alpha <= 0.003 || raio <= 0) return;
        double[] cr = base[0], cu = base[1];
        // The corner signs go top-left, top-right, bottom-right, bottom-left, and the UV maps them
        // to (0,0), (1,0), (1,1), (0,1), so v grows downward.
        double[][] sx = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        double[][] v = new double[4][];
        for (int i = 0; i < 4; i++) {
            v[i] = new double[]{
                    cx + (cr[0] * sx[i][0] + cu[0] * sx[i][1]) * raio,
                    cy + (cr[1] * sx[i][0] + cu[1] * sx[i][1]) * raio,
                    cz + (cr[2] * sx[i][0] + cu[2] * sx[i][1]) * raio,
                    sx[i][0] * 0.5 + 0.5, 0.5 - sx[i][1] * 0.5, hR, hG, hB, alpha
            };
        }
        lote.quad(v[0], v[1], v[2], v[3]);
    }

    /**
     * Works like halo but keeps only the x and z parts of base[0] and uses the fixed vertical
     * half-height yEsc, so the quad stays upright while turning about y. Only alpha is checked,
     * not raio.
     */
    static void halo2(CofreMalha.Lote lote, double[][] base, double cx, double cy, double cz,
                      double raio, double yEsc, double hR, double hG, double hB, double alpha) {
        if (alpha <= 0.003) return;
        double[] cr = base[0];
        double[][] sx = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        double[][] v = new double[4][];
        for (int i = 0; i < 4; i++) {
            double x = cx + cr[0] * sx[i][0] * raio;
            double y = cy + sx[i][1] * yEsc;
            double z = cz + cr[2] * sx[i][0] * raio;
            v[i] = new double[]{x, y, z, sx[i][0] * 0.5 + 0.5, 0.5 - sx[i][1] * 0.5, hR, hG, hB, alpha};
        }
        lote.quad(v[0], v[1], v[2], v[3]);
    }

    /**
     * Builds a flat square on the plane y = cy with side 2 raio and the full UV square, using the
     * same alpha cut-off as the other halos.
     */
    static void haloChao(CofreMalha.Lote lote, double cx, double cy, double cz,
                         double raio, double hR, double hG, double hB, double alpha) {
        if (alpha <= 0.003) return;
        lote.quad(new double[]{cx - raio, cy, cz + raio, 0, 0, hR, hG, hB, alpha},
                new double[]{cx + raio, cy, cz + raio, 1, 0, hR, hG, hB, alpha},
                new double[]{cx + raio, cy, cz - raio, 1, 1, hR, hG, hB, alpha},
                new double[]{cx - raio, cy, cz - raio, 0, 1, hR, hG, hB, alpha});
    }

    /**
     * Writes one flat-coloured quad with a separate alpha per corner and UV (0,0), (1,0), (1,1),
     * (0,1) in argument order.
     */
    static void quadCor(CofreMalha.Lote lote, double[] a, double[] b, double[] c, double[] d,
                        double sr, double sg, double sb, double aa, double ab, double ac, double ad) {
        lote.quad(new double[]{a[0], a[1], a[2], 0, 0, sr, sg, sb, aa},
                new double[]{b[0], b[1], b[2], 1, 0, sr, sg, sb, ab},
                new double[]{c[0], c[1], c[2], 1, 1, sr, sg, sb, ac},
                new double[]{d[0], d[1], d[2], 0, 1, sr, sg, sb, ad});
    }

    /**
     * Builds a translucent untextured prism in which each side is tinted by a brightness derived
     * from CofreMat.hash of its index. Side alpha is 0.8 alfa at the raioPonta end and 1.1 alfa at
     * the base. A tip cap and, when halo is not null, a thin edge strip in that second batch are
     * added per side.
     */
    static void prismaCor(CofreMalha.Lote lote, CofreMalha.Lote halo, double[] base,
                          int lados, double raioBase, double raioPonta, double yBase, double yPonta,
                          double cr, double cg, double cb, double alfa,
                          double fase) {
        for (int k = 0; k < lados; k++) {
            // The −π/2 − π/lados offset centres side 0 on angle −π/2 when fase is 0, which is −z;
            // e.g. with lados 4 it spans −135° to −45°.
            double a0 = fase + 2 * Math.PI * k / lados - Math.PI / 2 - Math.PI / lados;
            double a1 = a0 + 2 * Math.PI / lados;
            double brilho = 0.72 + 0.5 * CofreMat.hash(k, lados, 17);
            double[] bA = CofreMat.ap(base, raioBase * Math.cos(a0), yBase, raioBase * Math.sin(a0));
            double[] bB = CofreMat.ap(base, raioBase * Math.cos(a1), yBase, raioBase * Math.sin(a1));
            double[] tA = CofreMat.ap(base, raioPonta * Math.cos(a0), yPonta, raioPonta * Math.sin(a0));
            double[] tB = CofreMat.ap(base, raioPonta * Math.cos(a1), yPonta, raioPonta * Math.sin(a1));
            quadCor(lote, tA, tB, bB, bA,
                    Math.min(1, cr * brilho), Math.min(1, cg * brilho), Math.min(1, cb * brilho),
                    alfa * 0.8, alfa * 0.8, alfa * 1.1, alfa * 1.1);
            // The cap is a triangle with the centre repeated, brighter than the sides, with blue
            // set to 1 and alpha 1.3 alfa; it is skipped when the tip is a point.
            if (raioPonta > 0.001) {
                double[] c = CofreMat.ap(base, 0, yPonta, 0);
                quadCor(lote, c, tA, tB, c, Math.min(1, cr * 1.3), Math.min(1, cg * 1.2), 1,
                        alfa * 1.3, alfa * 1.3, alfa * 1.3, alfa * 1.3);
            }
            // The edge strip sits 0.02 outside the radius around angle a0 and is 0.08 rad wide.
            // Its colour is fixed and pale, and its alpha is absolute rather than scaled by alfa:
            // 0.5 at the raioPonta end and 0.18 at the base.
            if (halo != null) {
                double off = 0.02;
                double[] hA = CofreMat.ap(base, (raioBase + off) * Math.cos(a0 + 0.04), yBase, (raioBase + off) * Math.sin(a0 + 0.04));
                double[] hB = CofreMat.ap(base, (raioBase + off) * Math.cos(a0 - 0.04), yBase, (raioBase + off) * Math.sin(a0 - 0.04));
                double[] uT = CofreMat.ap(base, (raioPonta + off) * Math.cos(a0 + 0.04), yPonta, (raioPonta + off) * Math.sin(a0 + 0.04));
                double[] uB = CofreMat.ap(base, (raioPonta + off) * Math.cos(a0 - 0.04), yPonta, (raioPonta + off) * Math.sin(a0 - 0.04));
                quadCor(halo, uB, uT, hA, hB, 0.75, 0.95, 1.0, 0.5, 0.5, 0.18, 0.18);
            }
        }
    }

    /**
     * Builds a translucent box shaded by a fixed factor per face instead of by lighting.
     */
    static void caixaCor(CofreMalha.Lote lote, double[] base,
                         double minX, double yLo, double minZ, double maxX, double yHi, double maxZ,
                         double cr, double cg, double cb, double alfa) {
        double[][] c = new double[8][];
        for (int i = 0; i < 8; i++) {
            // The corner index bits choose the ends, with bit 0 for x, bit 1 for y and bit 2 for
            // z; e.g. index 6 is (minX, yHi, maxZ).
            double x = (i & 1) == 0 ? minX : maxX;
            double y = (i & 2) == 0 ? yLo : yHi;
            double z = (i & 4) == 0 ? minZ : maxZ;
            c[i] = CofreMat.ap(base, x, y, z);
        }
        // Faces are listed as minZ, maxZ, minX, maxX, top, bottom. Each side face lists its two
        // yHi corners first, so the 0.8 alfa given to the last two corners makes the sides fade
        // toward the bottom.
        int[][] masc = {{2, 3, 1, 0}, {7, 6, 4, 5}, {6, 2, 0, 4}, {3, 7, 5, 1}, {6, 7, 3, 2}, {0, 1, 5, 4}};
        for (int f = 0; f < 6; f++) {
            // The shade factor is 1.25 for the top, 0.6 for the bottom, 0.85 for the x faces and 1
            // for the z faces, and each channel is then capped at 1; e.g. cr 0.9 on the top gives
            // min(1, 1.125) = 1.
            double ts = f == 4 ? 1.25 : (f == 5 ? 0.6 : (f >= 2 ? 0.85 : 1.0));
            double r = Math.min(1, cr * ts), g = Math.min(1, cg * ts), b = Math.min(1, cb * ts);
            quadCor(lote, c[masc[f][0]], c[masc[f][1]], c[masc[f][2]], c[masc[f][3]],
                    r, g, b, alfa, alfa, alfa * 0.8, alfa * 0.8);
        }
    }
}
