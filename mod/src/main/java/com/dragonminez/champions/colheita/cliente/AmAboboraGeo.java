/*
 * Builds every static mesh of the scene from shapes computed in AmAboboraCalc: a shell, a ground
 * disc, ribbed arches, fibre and vine tubes, opening rims, boxy seeds, a cage with spikes and
 * leaves, a flat quad, a sky sphere and tapered beams. Colours come mostly from the RAMPA table
 * through corRampa or from cor, which both scale the row by 1/1.4. Each MalhaB carries a current
 * colour and two integer fields, modo and inst, that are set before vertex calls and reset to 0
 * afterwards so later vertices start clean. construir fixes the call order and the random seeds,
 * and the fibre list it computes is reused as input for the seeds.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmAboboraCalc;

import java.util.List;

/**
 * Holder of static builders only; the private constructor blocks instantiation.
 */
final class AmAboboraGeo {

    private AmAboboraGeo() {}

    /**
     * Fourteen RGB rows, picked by corRampa from a luminosity in [0, 1); several components exceed
     * 1 before the 1/1.4 scaling.
     */
    static final double[][] RAMPA = {
        {0.00353, 0.000613, 0.002411}, {0.011801, 0.001083, 0.003319}, {0.03592, 0.002111, 0.002718},
        {0.088539, 0.002661, 0.001352}, {0.160092, 0.004205, 0.00073}, {0.2876, 0.00931, 0.000412},
        {0.474276, 0.028273, 0.000723}, {0.597132, 0.061184, 0.000264}, {0.745079, 0.119828, 0.003531},
        {0.923335, 0.208186, 0.013143}, {1.090046, 0.331837, 0.043233}, {1.301748, 0.509729, 0.099174},
        {1.113723, 0.618146, 0.115784}, {1.301748, 0.970328, 0.341384}
    };

    /**
     * Seed colours; face only reads rows 2 and 3.
     */
    static final double[][] SEMENTE = {
        {0.075041, 0.023817, 0.004373}, {0.224173, 0.094707, 0.015006}, {0.493673, 0.282135, 0.064861},
        {0.7964, 0.607455, 0.245755}, {1.090377, 0.95912, 0.588236}
    };

    static final double[][] VINHA = {
        {0.002837, 0.001281, 0.000996}, {0.00916, 0.003306, 0.001582}, {0.026283, 0.008511, 0.002704},
        {0.075041, 0.02537, 0.005927}, {0.166694, 0.065842, 0.015379}
    };

    /**
     * Leaf colours; gaiola picks one of the three rows at random per leaf.
     */
    static final double[][] FOLHA = {{0.31, 0.56, 0.18}, {0.2, 0.42, 0.13}, {0.46, 0.68, 0.24}};

    /**
     * Seeds with index below this go into the sem mesh, the rest into semExtra.
     */
    static final int SEMENTES_REDUZIDO = 46;

    /**
     * Result bag filled field by field by construir.
     */
    static final class Construcao {
        AmPalcoGl.MalhaB casca, chao, arcos, fibras, rim, sem, semExtra, gaiola, chama, ceu, fachos;
    }

    static Construcao construir() {
        Construcao c = new Construcao();
        c.casca = casca();
        c.chao = chao();
        c.arcos = arcos();
        c.fibras = new AmPalcoGl.MalhaB();
        // The fibre list is kept in a local because sementes is built from it afterwards, so
        // fibres must be computed first.
        List<AmAboboraCalc.Fibra> fibrasL = AmAboboraCalc.fibras(990026L);
        fibras(c.fibras, fibrasL);
        c.rim = rim();
        List<AmAboboraCalc.Semente> sementesL = AmAboboraCalc.sementes(0x5EED5L, fibrasL);
        c.sem = new AmPalcoGl.MalhaB();
        c.semExtra = new AmPalcoGl.MalhaB();
        for (int i = 0; i < sementesL.size(); i++) {
            // (i * 0.618) % 1.0 spreads consecutive indices over [0, 1): i = 2 gives 0.236, i = 3
            // gives 0.854.
            semente(i < SEMENTES_REDUZIDO ? c.sem : c.semExtra, sementesL.get(i), (i * 0.618) % 1.0);
        }
        c.gaiola = gaiola();
        c.chama = new AmPalcoGl.MalhaB();
        // Flat rectangle in the z = 0 plane, x from -1.7 to 1.7 and y from -1.75 to 2.45, with
        // direction (0, 0, 1).
        c.chama.quad(new double[]{-1.7, -1.75, 0}, new double[]{1.7, -1.75, 0}, new double[]{1.7, 2.45, 0}, new double[]{-1.7, 2.45, 0}, null, new double[]{0, 0, 1});
        // Sphere centred on the origin with radius 1500.
        c.ceu = new AmPalcoGl.MalhaB().esfera(0, 0, 0, 1500, 32, 20);
        c.fachos = fachos();
        return c;
    }

    static double clamp(double v, double min, double max) {
        // A NaN input fails both comparisons and is returned unchanged.
        return v < min ? min : (v > max ? max : v);
    }

    /** (X, Altura, Prof) do barro -> mundo OpenGL (Z invertido). */
    static double[] toWorld(double[] p) {
        // Returns a new three-element array; only the first three components of p are read.
        return new double[]{p[0], p[1], -p[2]};
    }

    /** Cor da fatia da rampa para a luminosidade dada. */
    static void corRampa(AmPalcoGl.MalhaB mesh, double lum) {
        // Capping at 0.999 keeps the index at most 13 (0.999 * 14 = 13.986); lum 0.5 gives row 7,
        // negative lum gives row 0.
        double[] c = RAMPA[(int) (clamp(lum, 0, 0.999) * 14)];
        // Unlike cor there is no cap at 1, but the largest red value 1.301748 / 1.4 is only about
        // 0.93.
        mesh.cor(c[0] / 1.4, c[1] / 1.4, c[2] / 1.4, 1);
    }

    static void cor(AmPalcoGl.MalhaB mesh, double[] c, double a) {
        mesh.cor(Math.min(1, c[0] / 1.4), Math.min(1, c[1] / 1.4), Math.min(1, c[2] / 1.4), a);
    }

    /** Codifica um sinal [-1, 1] como inteiro. */
    static int enc(double x) {
        // Maps -1 to 0, 0 to 16000 and 1 to 32000; the result is always a multiple of 4, and 0.5
        // gives 24000.
        return 4 * (int) Math.round((clamp(x, -1, 1) + 1) * 4000.0);
    }

    /**
     * Samples a 241 x 73 grid; the seam column is duplicated (i = 0 and i = nT) so the quad loop
     * needs no wraparound.
     */
    static AmPalcoGl.MalhaB casca() {
        AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
        int nT = 240, nP = 72;
        double[][] pts = new double[(nT + 1) * (nP + 1)][];
        double[] lum = new double[pts.length];
        for (int j = 0; j <= nP; j++) {
            for (int i = 0; i <= nT; i++) {
                double th = -Math.PI + i / (double) nT * (Math.PI * 2);
                // Latitude runs from -32 to 88 degrees, converted to radians.
                double ph = (-32 + j / (double) nP * 120) * (Math.PI / 180);
                double[] s = AmAboboraCalc.casca(th, ph, 0);
                int idx = j * (nT + 1) + i;
                pts[idx] = toWorld(s);
                double lb = AmAboboraCalc.loboW(th), fk = AmAboboraCalc.fachadaK(th);
                // Height normalised by 114 and clamped, so points below zero count as 0.
                double vy = clamp(s[1] / 114.0, 0, 1);
                // With lb = 0 and vy = 0.5, bulk = 0.875^0.75 ≈ 0.905 and lg ≈ 0.686.
                double bulk = (1 - lb) * Math.pow(Math.max(0, 1 - vy * vy * vy), 0.75);
                double lg = 0.27 + 0.46 * bulk;
                double ay = Math.max(s[1], 0) / 31.0;
                double aw = 0.68 * Math.pow(Math.max(0, 1 - Math.pow(ay, 2.6)), 0.62);
                // Below height 31 a band where loboW stays under the aw profile is forced dark at
                // 0.15.
                if (ay <= 1 && lb <= aw) lg = 0.15;
                // fk blends between the computed shade and a flat 0.42.
                lum[idx] = fk * lg + (1 - fk) * 0.42;
            }
        }
        // Converted once; each vertex passes the unnormalised vector from itself to this centre as
        // its direction.
        double[] centro = toWorld(AmAboboraCalc.CENTRO);
        for (int j = 0; j < nP; j++)
            for (int i = 0; i < nT; i++) {
                // qa and qb are neighbours on row j, qc and qd the same columns on row j + 1;
                // emitting qa, qb, qd, qc walks the cell perimeter instead of zigzagging.
                int qa = j * (nT + 1) + i, qb = qa + 1, qc = qa + nT + 1, qd = qc + 1;
                for (int q : new int[]{qa, qb, qd, qc}) {
                    double[] p = pts[q];
                    corRampa(m, lum[q]);
                    m.v(p[0], p[1], p[2], 0, 0, centro[0] - p[0], centro[1] - p[1], centro[2] - p[2]);
                }
            }
        return m;
    }

    static AmPalcoGl.MalhaB chao() {
        AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
        // Polar grid of 121 angles by 49 rings; rn reaches 1.16, past the nominal edge.
        int nA = 120, nR = 48;
        double[][] pts = new double[(nA + 1) * (nR + 1)][];
        double[] lum = new double[pts.length];
        for (int j = 0; j <= nR; j++)
            for (int i = 0; i <= nA; i++) {
                double ang = i / (double) nA * Math.PI * 2, rn = 1.16 * j / nR;
                // Ellipse of radii 76 by 70 centred at z = 42 before the z flip.
                double x = Math.cos(ang) * rn * 76, z = 42 + Math.sin(ang) * rn * 70;
                double rad = Math.hypot(x, z - 32);
                // The outer lift starts at rn = 0.76 and reaches 8.5 at rn = 1.16; the second term
                // adds six ripples around the point (0, 32) that fade in with distance.
                double y = 8.5 * Math.pow(clamp((rn - 0.76) / 0.4, 0, 1), 2) + 1.1 * AmAboboraCalc.ss((rad - 28) / 26) * (0.5 + 0.5 * Math.sin(Math.atan2(x, z - 32) * 6));
                int idx = j * (nA + 1) + i;
                pts[idx] = new double[]{x, y, -z};
                // oc counts 30-degree sectors; md is 0 on a sector centre line and 1 halfway
                // between, giving twelve light wedges.
                double ow = Math.atan2(x, z - 32), oc = ow / (Math.PI / 6), md = Math.abs((oc - Math.floor(oc + 0.5)) * 2);
                double rs = AmAboboraCalc.ss((rad - 24) / 80);
                // Inside radius 24 the shade is a flat 0.35; outside it peaks at 0.5 when md = 0
                // and rs = 0.
                lum[idx] = rad < 24 ? 0.35 : 0.16 + 0.34 * (1 - md) * (1 - 0.45 * rs);
            }
        for (int j = 0; j < nR; j++)
            for (int i = 0; i < nA; i++) {
                int qa = j * (nA + 1) + i, qb = qa + 1, qc = qa + nA + 1, qd = qc + 1;
                for (int q : new int[]{qa, qb, qd, qc}) {
                    double[] p = pts[q];
                    corRampa(m, lum[q]);
                    // Direction is straight up even on the raised rim.
                    m.v(p[0], p[1], p[2], 0, 0, 0, 1, 0);
                }
            }
        return m;
    }

    static AmPalcoGl.MalhaB arcos() {
        AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
        // Cross-section: lateral factor and height factor, forming a trapezoid from base to top
        // and back.
        double[][] perfil = {{-1, 0}, {-0.8, 1}, {0.8, 1}, {1, 0}};
        double[] sides = {-1, -0.75, 0.75, 1};
        // Strips run from -24 to 82 degrees of latitude.
        double L0 = -24, L1 = 82, baseD = 5.2;
        int nE = 44;
        double[] centro = AmAboboraCalc.CENTRO;
        for (double th : AmAboboraCalc.arcos()) {
            double[][][] rows = new double[nE + 1][4][];
            for (int j = 0; j <= nE; j++) {
                double along = L0 + (L1 - L0) * j / nE, u = j / (double) nE;
                double ph = along * (Math.PI / 180);
                double[] c0 = AmAboboraCalc.casca(th, ph, 0.20);
                // Horizontal direction from the centre to the strip's base point, normalised, then
                // turned 90 degrees to get the lateral axis.
                double rx = c0[0] - centro[0], rz = c0[2] - centro[2], rl = Math.hypot(rx, rz);
                rx /= rl;
                rz /= rl;
                double lx = rz, lz = -rx, ll = Math.hypot(lx, lz);
                lx /= ll;
                lz /= ll;
                // Width shrinks from 7.4 at u = 0 to 3.5 at u = 1.
                double wb = 7.4 - 3.9 * u;
                // Base depth 5.2 tapers by 42 percent, plus a bump of up to 2.4 centred at
                // latitude -6; at u = 0 and along = -24 it is about 5.24.
                double depth = baseD * (1 - 0.42 * u) + 2.4 * Math.exp(-Math.pow((along + 6) / 9, 2));
                for (int k = 0; k < 4; k++) {
                    double[] pp = AmAboboraCalc.casca(th, ph, 0.20 + perfil[k][1] * depth);
                    // Stores world position with z negated, profile side, u, and the horizontal
                    // radial with its x sign flipped, passed as the direction.
                    rows[j][k] = new double[]{pp[0] + lx * perfil[k][0] * wb, pp[1], -(pp[2] + lz * perfil[k][0] * wb), sides[k], u, -rx, 0, rz};
                }
            }
            for (int j = 0; j < nE; j++)
                for (int k = 0; k < 3; k++) {
                    double[][] quad = {rows[j][k], rows[j][k + 1], rows[j + 1][k + 1], rows[j + 1][k]};
                    for (double[] v : quad) {
                        corRampa(m, Math.abs(v[3]) > 0.72 ? 0.20 : 0.14);
                        m.v(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
                    }
                }
        }
        return m;
    }

    /**
     * Sweeps a ring of lados points along the polyline; radius goes linearly from r0 to r1 with a
     * sine wobble whose phase depends on k.
     */
    static void tubo(AmPalcoGl.MalhaB m, double[][] pts, double r0, double r1, int lados, double k, double[] corRes) {
        int cnt = pts.length;
        double[][][] ring = new double[cnt][lados][];
        for (int i = 0; i < cnt; i++) {
            // Central difference for the tangent, one-sided at the first and last points.
            double[] a = toWorld(pts[Math.max(0, i - 1)]);
            double[] b = toWorld(pts[Math.min(cnt - 1, i + 1)]);
            double[] pm = toWorld(pts[i]);
            double tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2];
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Coincident neighbours give a zero tangent, so straight up is used instead.
            if (tl < 1e-9) {
                tx = 0;
                ty = 1;
                tz = 0;
                tl = 1;
            }
            tx /= tl;
            ty /= tl;
            tz /= tl;
            // The reference axis switches to x when the tangent is near vertical so the cross
            // product does not collapse.
            double[] ref = Math.abs(ty) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
            double n1x = ty * ref[2] - tz * ref[1], n1y = tz * ref[0] - tx * ref[2], n1z = tx * ref[1] - ty * ref[0];
            double n1l = Math.sqrt(n1x * n1x + n1y * n1y + n1z * n1z);
            n1x /= n1l;
            n1y /= n1l;
            n1z /= n1l;
            double n2x = ty * n1z - tz * n1y, n2y = tz * n1x - tx * n1z, n2z = tx * n1y - ty * n1x;
            double n2l = Math.sqrt(n2x * n2x + n2y * n2y + n2z * n2z);
            n2x /= n2l;
            n2y /= n2l;
            n2z /= n2l;
            // A single-point polyline gets u = 0 rather than dividing by zero.
            double u = cnt > 1 ? i / (double) (cnt - 1) : 0;
            double r = r0 + (r1 - r0) * u;
            // Wobble is within plus or minus 14 percent; at u = 0 and k = 0 the factor is exactly
            // 1.
            r *= 1 + 0.14 * Math.sin(u * 23 + k * 11);
            for (int j = 0; j < lados; j++) {
                double ang = j / (double) lados * Math.PI * 2, cx = Math.cos(ang), cy = Math.sin(ang);
                double nx = n1x * cx + n2x * cy, ny = n1y * cx + n2y * cy, nz = n1z * cx + n2z * cy;
                ring[i][j] = new double[]{pm[0] + nx * r, pm[1] + ny * r, pm[2] + nz * r, nx, ny, nz, u, cx, cy};
            }
        }
        for (int i = 0; i < cnt - 1; i++)
            for (int j = 0; j < lados; j++) {
                // The modulo closes each ring; the tube has no end caps.
                double[][] quad = {ring[i][j], ring[i][(j + 1) % lados], ring[i + 1][(j + 1) % lados], ring[i + 1][j]};
                for (double[] v : quad) {
                    cor(m, corRes, 0.5);
                    // The ring cosine and sine are encoded into modo and inst per vertex, in the
                    // same range as enc.
                    m.modo = enc(v[7]);
                    m.inst = enc(v[8]);
                    m.v(v[0], v[1], v[2], v[6], k, v[3], v[4], v[5]);
                }
            }
        // Reset so vertices added later to the same mesh do not inherit the last ring's codes.
        m.modo = 0;
        m.inst = 0;
    }

    static void fibras(AmPalcoGl.MalhaB m, List<AmAboboraCalc.Fibra> fibrasL) {
        for (int i = 0; i < fibrasL.size(); i++) {
            AmAboboraCalc.Fibra f = fibrasL.get(i);
            // Fibres with arco() == 1 get 22 segments and 7 sides, others 14 and 5.
            int n = f.arco() == 1 ? 22 : 14;
            double[][] pts = new double[n + 1][];
            for (int j = 0; j <= n; j++) pts[j] = AmAboboraCalc.fibraEm(f, j / (double) n);
            tubo(m, pts, f.r() * 1.5, f.r() * 1.5, f.arco() == 1 ? 7 : 5, (i * 0.618) % 1.0, RAMPA[4]);
        }
    }

    static AmPalcoGl.MalhaB rim() {
        AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
        double[][][] furos = AmAboboraCalc.furos();
        // Starting offsets for the running edge length stored per vertex, one per opening.
        double[] starts = {0, 317, 611};
        for (int p = 0; p < 3; p++) {
            double[][] pol = furos[p];
            double off = starts[p];
            int n = pol.length;
            for (int i = 0; i < n; i++) {
                double[] p0 = pol[i], p1 = pol[(i + 1) % n];
                double len = Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
                // Edges are cut into pieces of about 5 units, at least one: a 12-unit edge gives
                // 3.
                int nS = Math.max(1, (int) Math.ceil(len / 5));
                for (int s = 0; s < nS; s++) {
                    double u0 = s / (double) nS, u1 = (s + 1) / (double) nS;
                    double x0 = p0[0] + (p1[0] - p0[0]) * u0, y0 = p0[1] + (p1[1] - p0[1]) * u0;
                    double x1 = p0[0] + (p1[0] - p0[0]) * u1, y1 = p0[1] + (p1[1] - p0[1]) * u1;
                    double z0 = AmAboboraCalc.zFachada(x0, y0), z1 = AmAboboraCalc.zFachada(x1, y1);
                    double h = 9;
                    double l0 = off + len * u0, l1 = off + len * u1;
                    // Parede da borda: de z-0.6 ate z+h, normal perpendicular ao segmento.
                    double nx = -(y1 - y0), ny = (x1 - x0);
                    double[][] quad = {
                        {x0, y0, z0 - 0.6, 0, l0}, {x1, y1, z1 - 0.6, 0, l1},
                        {x1, y1, z1 + h, 1, l1}, {x0, y0, z0 + h, 1, l0}
                    };
                    for (double[] v : quad) {
                        // Lower edge drawn at 0.70, top edge at 0.15.
                        corRampa(m, v[3] < 0.5 ? 0.70 : 0.15);
                        m.v(v[0], v[1], -v[2], v[3], v[4], nx, ny, 0);
                    }
                }
                // The offset accumulates so the length parameter runs continuously around the
                // outline.
                off += len;
            }
        }
        return m;
    }

    /**
     * Seven slabs of x length, width and height; the lengths sum to 1.0, so the seed spans x from
     * -0.5 to 0.5 before scaling.
     */
    static final double[][] FAT = {
        {0.16, 0.32, 0.10}, {0.16, 0.56, 0.17}, {0.16, 0.74, 0.22}, {0.16, 0.82, 0.25},
        {0.14, 0.70, 0.22}, {0.12, 0.46, 0.15}, {0.10, 0.22, 0.08}
    };

    static void semente(AmPalcoGl.MalhaB m, AmAboboraCalc.Semente s, double instK) {
        // Rotation matrix from the three angles, stored row-major and applied by face as row dot
        // vector.
        double cX = Math.cos(s.rx()), sX = Math.sin(s.rx()), cY = Math.cos(s.ry()), sY = Math.sin(s.ry());
        double cZ = Math.cos(s.rz()), sZ = Math.sin(s.rz());
        double cXcZ = cX * cZ, cXsZ = cX * sZ, sXcZ = sX * cZ, sXsZ = sX * sZ;
        double[] rot = {
            cY * cZ, -cY * sZ, sY,
            cXsZ + sXcZ * sY, cXcZ - sXsZ * sY, -sX * cY,
            sXsZ - cXcZ * sY, sXcZ + cXsZ * sY, cX * cY
        };
        double[] o = toWorld(s.p());
        double scl = s.k();
        double x0 = -0.5;
        for (int i = 0; i < FAT.length; i++) {
            double dx = FAT[i][0], wd = FAT[i][1], ht = FAT[i][2];
            double x1 = x0 + dx, hz = wd / 2, hy = ht / 2;
            // Slab 3 is brightest, slabs 2 and 4 get 0.6 and the rest 0; side faces use half.
            double bright = (i == 3) ? 1 : (i == 2 || i == 4) ? 0.6 : 0;
            face(m, rot, o, scl, instK, new double[][]{{x0, hy, -hz}, {x0, hy, hz}, {x1, hy, hz}, {x1, hy, -hz}}, new double[]{0, 1, 0}, bright);
            face(m, rot, o, scl, instK, new double[][]{{x0, -hy, hz}, {x0, -hy, -hz}, {x1, -hy, -hz}, {x1, -hy, hz}}, new double[]{0, -1, 0}, 0);
            face(m, rot, o, scl, instK, new double[][]{{x0, -hy, hz}, {x1, -hy, hz}, {x1, hy, hz}, {x0, hy, hz}}, new double[]{0, 0, 1}, bright * 0.5);
            face(m, rot, o, scl, instK, new double[][]{{x1, -hy, -hz}, {x0, -hy, -hz}, {x0, hy, -hz}, {x1, hy, -hz}}, new double[]{0, 0, -1}, bright * 0.5);
            face(m, rot, o, scl, instK, new double[][]{{x0, -hy, -hz}, {x0, -hy, hz}, {x0, hy, hz}, {x0, hy, -hz}}, new double[]{-1, 0, 0}, 0);
            face(m, rot, o, scl, instK, new double[][]{{x1, -hy, hz}, {x1, -hy, -hz}, {x1, hy, -hz}, {x1, hy, hz}}, new double[]{1, 0, 0}, 0);
            x0 = x1;
        }
    }

    /** Rotaciona a definicao local para o mundo, junto com a normal flat. */
    static void face(AmPalcoGl.MalhaB m, double[] rot, double[] o, double scl, double instK, double[][] verts, double[] normal, double bright) {
        // The same matrix rotates the normal; no scaling is applied to it.
        double nx = rot[0] * normal[0] + rot[1] * normal[1] + rot[2] * normal[2];
        double ny = rot[3] * normal[0] + rot[4] * normal[1] + rot[5] * normal[2];
        double nz = rot[6] * normal[0] + rot[7] * normal[1] + rot[8] * normal[2];
        // The colour is chosen from the local normal, so top faces get row 3 whatever the
        // rotation.
        cor(m, SEMENTE[normal[1] > 0.5 ? 3 : 2], 1);
        // Brightness 1 encodes as 1000, 0.6 as 600 and 0.3 as 300.
        m.modo = 4 * (int) Math.round(bright * 250);
        // instK in [0, 1) encodes into 0 to just under 16000, a multiple of 4.
        m.inst = 4 * (int) Math.round(instK * 4000.0);
        for (double[] v : verts) {
            double lx = v[0] * scl, ly = v[1] * scl, lz = v[2] * scl;
            m.v(o[0] + rot[0] * lx + rot[1] * ly + rot[2] * lz,
                o[1] + rot[3] * lx + rot[4] * ly + rot[5] * lz,
                o[2] + rot[6] * lx + rot[7] * ly + rot[8] * lz,
                v[2] + v[1], v[0], nx, ny, nz);
        }
        m.modo = 0;
        m.inst = 0;
    }

    static AmPalcoGl.MalhaB gaiola() {
        AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
        List<AmAboboraCalc.Vinha> vinhas = AmAboboraCalc.gaiola();
        double[] coracao = AmAboboraCalc.CORACAO;
        // Fixed seed; every rnd.next() call below is consumed in order, so adding or reordering
        // calls changes all later spikes and leaves.
        AmAboboraCalc.Sorte rnd = new AmAboboraCalc.Sorte(61466L);
        for (AmAboboraCalc.Vinha v : vinhas) {
            // Root vines get phase 0.25 to 0.45, others 0.6 to 0.95.
            double phase = v.raiz() ? 0.25 + 0.2 * rnd.next() : 0.6 + 0.35 * rnd.next();
            tubo(m, v.pts(), v.r0(), v.r1(), v.raiz() ? 7 : 6, phase, VINHA[3]);
            // Endpoints are skipped, so spikes and leaves only grow from interior points.
            for (int j = 1; j < v.pts().length - 1; j++) {
                double[] p = v.pts()[j];
                double fx = p[0] - coracao[0], fy = p[1] - coracao[1], fz = p[2] - coracao[2];
                double dl = Math.sqrt(fx * fx + fy * fy + fz * fz);
                // Avoids dividing by zero when a point sits exactly on coracao.
                if (dl == 0) dl = 1;
                // Roots spike with chance 0.22, others 0.55; a spike points roughly away from
                // coracao with jitter, is 1.3 to 2.9 long and tapers to 0.02.
                if (rnd.next() < (v.raiz() ? 0.22 : 0.55)) {
                    double dirx = fx / dl + (rnd.next() - 0.5) * 0.7, diry = fy / dl + (rnd.next() - 0.5) * 0.7, dirz = fz / dl + (rnd.next() - 0.5) * 0.7;
                    double dl2 = Math.sqrt(dirx * dirx + diry * diry + dirz * dirz);
                    double tam = 1.3 + rnd.next() * 1.6, r = v.raiz() ? 0.55 : 0.35;
                    double[] ponta = {p[0] + dirx / dl2 * tam, p[1] + diry / dl2 * tam, p[2] + dirz / dl2 * tam};
                    tubo(m, new double[][]{p, ponta}, r, 0.02, 4, phase, VINHA[3]);
                }
                // About 7 percent of interior points also get a leaf.
                if (rnd.next() < 0.07) {
                    double ang = rnd.next() * 6.283;
                    double[] e1 = {Math.cos(ang), 0.25 + rnd.next() * 0.5, Math.sin(ang)};
                    double[] e2 = {-Math.sin(ang), 0.1, Math.cos(ang)};
                    double[] cor = FOLHA[(int) Math.floor(rnd.next() * 3)];
                    double tam = 1.5 + rnd.next() * 1.1, dobra = 0.12;
                    // Two halves: the first at full colour, the mirrored one darkened to 0.58.
                    for (double[] lk : new double[][]{{1, 1}, {-1, 0.58}}) {
                        double lado = lk[0], kc = lk[1];
                        double[][] pp = {{0, 0, 0}, {0.34, 0.30 * lado, dobra}, {0.72, 0.20 * lado, dobra * 0.8}, {1.08, 0, -0.05}};
                        m.cor(cor[0] * kc, cor[1] * kc, cor[2] * kc, 1);
                        // enc(1.0) is 32000 and enc(0) is 16000, fixed for every leaf vertex.
                        m.modo = enc(1.0);
                        m.inst = enc(0);
                        for (double[] q : pp) {
                            double aa = q[0], bq = q[1], c0 = q[2];
                            double[] wp = toWorld(new double[]{
                                p[0] + e1[0] * aa * tam + e2[0] * bq * tam,
                                p[1] + e1[1] * aa * tam + e2[1] * bq * tam + c0 * tam,
                                p[2] + e1[2] * aa * tam + e2[2] * bq * tam
                            });
                            m.v(wp[0], wp[1], wp[2], 0.5, phase, 0, 1, 0);
                        }
                        m.modo = 0;
                        m.inst = 0;
                    }
                }
            }
        }
        return m;
    }

    /**
     * For each of the three openings, builds two shells, full size and shrunk to 0.62 about the
     * vertex centroid, that extend toward a point in conv.
     */
    static AmPalcoGl.MalhaB fachos() {
        AmPalcoGl.MalhaB m = new AmPalcoGl.MalhaB();
        double[][][] furos = AmAboboraCalc.furos();
        double[][] conv = {{9, -14, 8}, {-9, -14, 8}, {0, -30, -2}};
        for (int j = 0; j < 3; j++) {
            // The third opening gets phase 0.375 instead of 0.5.
            double kjan = (j == 2) ? 0.75 : 1.0;
            for (double[] ec : new double[][]{{1.0, 0.86}, {0.62, 0.72}}) {
                double[][] pol = furos[j];
                int n = pol.length;
                // Plain average of the outline vertices, not the area centroid.
                double cx = 0, cy = 0;
                for (double[] p : pol) {
                    cx += p[0];
                    cy += p[1];
                }
                cx /= n;
                cy /= n;
                double escala = ec[0], alt = ec[1], phase = 0.5 * kjan;
                double[][] base = new double[n + 1][], ponta = new double[n + 1][];
                // n + 1 points with pol[i % n] repeat the first vertex so the last side closes.
                for (int i = 0; i <= n; i++) {
                    double[] pt = pol[i % n];
                    double px = cx + (pt[0] - cx) * escala, py = cy + (pt[1] - cy) * escala;
                    // Base enterrada na fachada.
                    double z = AmAboboraCalc.zFachada(px, py) - 0.5;
                    base[i] = new double[]{px, py, -z};
                    // alt is the fraction of the way toward conv[j]: 0.86 moves the tip 86 percent
                    // of the distance.
                    ponta[i] = new double[]{px + (conv[j][0] - px) * alt, py + (conv[j][1] - py) * alt, -(z + (conv[j][2] - z) * alt)};
                }
                m.cor(0.30, 0.20, 0.10, 1);
                // One quad per outline edge, base to tip, with the second parameter 0 at the base
                // and 1 at the tip.
                for (int i = 0; i < n; i++) {
                    m.v(base[i][0], base[i][1], base[i][2], 0, phase, 0, 0, 1);
                    m.v(ponta[i][0], ponta[i][1], ponta[i][2], 1, phase, 0, 0, 1);
                    m.v(ponta[i + 1][0], ponta[i + 1][1], ponta[i + 1][2], 1, phase, 0, 0, 1);
                    m.v(base[i + 1][0], base[i + 1][1], base[i + 1][2], 0, phase, 0, 0, 1);
                }
            }
        }
        return m;
    }
}
