/*
 * Builds procedural scene content as static helpers: meshes for a tiered palace, a noise-displaced
 * planet, a field of crossed grass cards and three props (a domed house, a branching trunk, a
 * car), per-instance float records for clumps and leaves, and per-pixel painters for textures.
 * Mesh parts go into a builder through AmReinoSerpenteGeo.por, each with a matrix and an RGB tint,
 * after b.modo has been set to one of the integer tags declared below, so every part is added
 * under whichever tag was set last. Random placement draws from generators made with fixed seeds.
 * Painters fill an output array o for each pixel, and semFranja and pinturaFolhagem build their
 * pixel data on the first px call and then reuse it.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class AmReinoSerpenteCena {

    private AmReinoSerpenteCena() {}

    /**
     * Tags written to b.modo before each group of parts: the PAL group is used by the palace, CASA
     * by the house, TRONCO by the trunk and CARRO by the car; each value is distinct.
     */
    static final int PAL = 0;
    static final int PAL_MARMORE = 1;
    static final int PAL_TRELICA = 2;
    static final int PAL_TELHAS = 3;
    static final int PAL_LANTERNA = 4;
    static final int CASA_PAREDE = 5;
    static final int CASA_CUPULA = 6;
    static final int CASA_DET = 7;
    static final int CASA_PORTA = 8;
    static final int CASA_VIDRO = 9;
    static final int TRONCO = 10;
    static final int CARRO = 11;
    static final int CARRO_DET = 12;
    static final int CARRO_FAROL = 13;

    /**
     * Unit tint: vezes(BRANCO, c) returns the values of c, so parts drawn with it keep whatever
     * colour their mode gives them.
     */
    static final double[] BRANCO = {1, 1, 1};

    /**
     * Multiplies two RGB triples channel by channel into a new array, reading only the first three
     * entries; e.g. {0.90, 0.18, 0.06} × {0.2, 0.15, 0.05} gives {0.18, 0.027, 0.003}, the
     * near-black lantern caps.
     */
    static double[] vezes(double[] a, double[] b) {
        return new double[]{a[0] * b[0], a[1] * b[1], a[2] * b[2]};
    }


    /**
     * Every placement is mul(G, local), so G is applied on top of each part's own offset, and
     * moving G moves the whole palace. The build goes from the ground up: plinth, stairs,
     * balustrade, three storeys, three roofs, the finial stack, then lanterns. b.modo is left at
     * PAL_LANTERNA on return.
     */
    static void palacio(AmPalcoGl.MalhaB b, double[] G) {
        double[] verm = {0.50, 0.025, 0.012};
        double[] marmore = {0.78, 0.72, 0.62};
        double[] ouro = {0.90, 0.45, 0.05};

        // Half-height offsets stack the two slabs: 1.6 tall at 0.8, then 1.4 tall at 2.3, so the
        // top deck is at 3.0, where the balusters start.
        b.modo = PAL_MARMORE;
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(32, 1.6, 24), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, 0.8, 0)), BRANCO);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(28, 1.4, 20), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, 2.3, 0)), BRANCO);
        // Step i sits at height 0.25 + 0.5i and at z = 8.2 + (5 − i) × 1.1, so i = 0 is the lowest
        // step at z 13.7 and i = 5 the top step at z 8.2, climbing from the ground to the 3.0
        // deck.
        for (int i = 0; i < 6; i++) {
            AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(8, 0.5, 1.2), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, 0.25 + i * 0.5, 12.6 + (5 - i) * 1.1 - 4.4)), BRANCO);
        }

        b.modo = PAL;
        AmReinoSerpenteGeo.Ind balaustre = AmReinoSerpenteGeo.cilindro(0.16, 0.2, 1.1, 8, 1, false);
        // Each row is {x0, z0, x1, z1} on the upper deck edge (half sizes 14 and 10); the front
        // edge is split between x −4.5 and 4.5, leaving a gap for the 8-wide stairs.
        double[][] lados = {{-14, 10, -4.5, 10}, {4.5, 10, 14, 10}, {-14, -10, 14, -10}, {-14, -10, -14, 10}, {14, -10, 14, 10}};
        for (double[] l : lados) {
            // Roughly one baluster per 1.2 units: the front-left run is 9.5 long, 9.5 / 1.2 = 7.9
            // rounds to 8 intervals, giving 9 balusters; the back run gives 28 / 1.2 → 23
            // intervals. A segment shorter than 0.6 would give n = 0 and divide by zero.
            long n = Math.round(Math.hypot(l[2] - l[0], l[3] - l[1]) / 1.2);
            for (long i = 0; i <= n; i++) {
                double x = l[0] + (l[2] - l[0]) * i / n, z = l[1] + (l[3] - l[1]) * i / n;
                AmReinoSerpenteGeo.por(b, balaustre, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(x, 3.55, z)), marmore);
            }
            // Handrail box spans the run plus 0.2 at each end, and is 0.4 across because the other
            // extent is zero; it sits at 4.15, just above the baluster tops.
            AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(Math.abs(l[2] - l[0]) + 0.4, 0.25, Math.abs(l[3] - l[1]) + 0.4),
                    AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans((l[0] + l[2]) / 2, 4.15, (l[1] + l[3]) / 2)), marmore);
        }

        // Storey bases are 4.3, 13.6 and 21.0 with heights 6.2, 4.4 and 3.2, so the tops land at
        // 10.5, 18.0 and 24.2, just under the roofs placed at 11.4, 18.9 and 25.1.
        andar(b, G, 4.3, 20.0, 13.0, 6.2, 6, 4, verm, marmore, ouro);
        andar(b, G, 13.6, 13.0, 8.5, 4.4, 4, 3, verm, marmore, ouro);
        andar(b, G, 21.0, 7.0, 5.0, 3.2, 2, 2, verm, marmore, ouro);

        // Each roof footprint exceeds the storey beneath it (27 × 19 over 20 × 13), giving
        // overhanging eaves.
        telhado(b, G, 11.4, 27.0, 19.0, 3.6, 1.6, ouro);
        telhado(b, G, 18.9, 18.0, 12.5, 3.0, 1.2, ouro);
        telhado(b, G, 25.1, 10.5, 7.5, 2.6, 0.9, ouro);

        b.modo = PAL;
        // Finial parts are ordered by height: sphere at 28.2, pole at 29, sphere at 29.6, cone at
        // 30.6, above the top roof, which reaches 25.1 + 2.6 = 27.7.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.cilindro(0.18, 0.35, 2.4, 10, 1, false), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, 29, 0)), ouro);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.esfera(0.6, 14, 10), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, 28.2, 0)), ouro);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.esfera(0.4, 14, 10), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, 29.6, 0)), ouro);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.cone(0.22, 1.2, 10), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, 30.6, 0)), ouro);

        b.modo = PAL_LANTERNA;
        double[] lan = {0.90, 0.18, 0.06};
        AmReinoSerpenteGeo.Ind globo = AmReinoSerpenteGeo.esfera(0.62, 14, 10);
        AmReinoSerpenteGeo.Ind tampa = AmReinoSerpenteGeo.cilindro(0.42, 0.42, 0.18, 12, 1, false);
        // Four globes hang at z 7.2, just in front of the first storey's front columns at z 6.5,
        // and two at z 4.8, in front of the second storey's at 4.25.
        double[][] pos = {{-7, 9.6, 7.2}, {-2.3, 9.6, 7.2}, {2.3, 9.6, 7.2}, {7, 9.6, 7.2}, {-4.5, 17.6, 4.8}, {4.5, 17.6, 4.8}};
        for (double[] p : pos) {
            // The (1, 1.3, 1) factor stretches the 0.62 globe to about 0.81 tall each way, so caps
            // offset by ±0.86 sit just beyond its top and bottom.
            AmReinoSerpenteGeo.por(b, globo, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.peca(p, null, AmReinoSerpenteGeo.v3(1, 1.3, 1))), lan);
            AmReinoSerpenteGeo.por(b, tampa, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(p[0], p[1] + 0.86, p[2])), vezes(lan, AmReinoSerpenteGeo.v3(0.2, 0.15, 0.05)));
            AmReinoSerpenteGeo.por(b, tampa, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(p[0], p[1] - 0.86, p[2])), vezes(lan, AmReinoSerpenteGeo.v3(0.2, 0.15, 0.05)));
        }
    }

    /**
     * Builds one storey of footprint l × p and height h starting at y: an infill box inset 0.6 per
     * side, nx + 1 columns with capital and base along front and back, nz − 1 plain columns per
     * side, then a beam ring with gold strips. E.g. l = 20, nx = 6 spaces columns about 3.33
     * apart. nx must be positive or x becomes NaN; nz ≤ 1 adds no side columns.
     */
    static void andar(AmPalcoGl.MalhaB b, double[] G, double y, double l, double p, double h,
                      int nx, int nz, double[] verm, double[] marmore, double[] ouro) {
        // The mode is overwritten here and again below, so the caller's mode is lost and b.modo is
        // PAL on return.
        b.modo = PAL_TRELICA;
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(l - 1.2, h, p - 1.2), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, y + h / 2, 0)), BRANCO);

        b.modo = PAL;
        // One geometry object per column part is reused for every placement; only the matrix
        // passed to por changes.
        AmReinoSerpenteGeo.Ind col = AmReinoSerpenteGeo.cilindro(0.42, 0.48, h, 14, 1, false);
        AmReinoSerpenteGeo.Ind cap = AmReinoSerpenteGeo.cilindro(0.6, 0.6, 0.35, 14, 1, false);
        AmReinoSerpenteGeo.Ind pe = AmReinoSerpenteGeo.cilindro(0.62, 0.66, 0.3, 14, 1, false);
        for (int i = 0; i <= nx; i++) {
            for (double z : new double[]{-p / 2, p / 2}) {
                double x = -l / 2 + l * i / nx;
                AmReinoSerpenteGeo.por(b, col, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(x, y + h / 2, z)), verm);
                AmReinoSerpenteGeo.por(b, cap, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(x, y + h - 0.15, z)), ouro);
                AmReinoSerpenteGeo.por(b, pe, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(x, y + 0.15, z)), marmore);
            }
        }
        // Starting at 1 and stopping before nz skips z = ±p/2, whose corner columns the front and
        // back loop has already placed.
        for (int i = 1; i < nz; i++) {
            for (double x : new double[]{-l / 2, l / 2}) {
                AmReinoSerpenteGeo.por(b, col, AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(x, y + h / 2, -p / 2 + p * i / nz)), verm);
            }
        }

        // Beams are 0.7 tall at y + h + 0.3 and overhang the corners by 0.5; the gold strips above
        // them on front and back sit at y + h + 0.72.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(l + 1.0, 0.7, 0.7), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, y + h + 0.3, p / 2)), verm);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(l + 1.0, 0.7, 0.7), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, y + h + 0.3, -p / 2)), verm);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(0.7, 0.7, p + 1.0), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(l / 2, y + h + 0.3, 0)), verm);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(0.7, 0.7, p + 1.0), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(-l / 2, y + h + 0.3, 0)), verm);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(l + 1.2, 0.18, 0.75), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, y + h + 0.72, p / 2)), ouro);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(l + 1.2, 0.18, 0.75), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, y + h + 0.72, -p / 2)), ouro);
    }

    /**
     * Tiled roof surface under PAL_TELHAS with a fixed green tint, then gold trim under PAL. The
     * eleventh argument grows with height: h = 3.6 gives 3.6 × 2.4 = 8.64, rounded to 9.
     */
    static void telhado(AmPalcoGl.MalhaB b, double[] G, double y, double l, double p, double h, double ponta, double[] ouro) {
        b.modo = PAL_TELHAS;
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.telhadoChines(l, p, h, l * 0.42, p * 0.06, ponta, 22, 10, Math.round(h * 2.4), 0.9, 0.32),
                AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, y, 0)), AmReinoSerpenteGeo.v3(0.05, 0.36, 0.25));
        b.modo = PAL;
        // The ridge bar is 0.44·l long and centred, so its ends sit at ±0.22·l, exactly where the
        // two stretched spheres below are placed.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(l * 0.44, 0.55, 0.55), AmReinoSerpenteGeo.mul(G, AmReinoSerpenteGeo.trans(0, y + h + 0.15, 0)), ouro);
        AmReinoSerpenteGeo.Ind remate = AmReinoSerpenteGeo.esfera(0.55, 12, 8);
        for (int s = -1; s <= 1; s += 2) {
            AmReinoSerpenteGeo.por(b, remate, AmReinoSerpenteGeo.mul(G,
                    AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(s * l * 0.22, y + h + 0.6, 0), null, AmReinoSerpenteGeo.v3(0.8, 1.4, 0.8))), ouro);
        }
    }


    /**
     * Surface height offset for a unit direction (nx, ny, nz): three per-axis noise terms averaged
     * and scaled by 0.32, plus a mixed term scaled by 0.12. planeta and capim both call this with
     * the same arguments, so grass lands on the displaced surface only when both get the same
     * aplanar.
     */
    static double relevo(double nx, double ny, double nz, double[][] aplanar) {
        double h = (AmPalcoRuido.ruido1(nx * 3.1 + 7) * 0.5 + AmPalcoRuido.ruido1(ny * 3.3 - 2) * 0.5
                + AmPalcoRuido.ruido1(nz * 2.9 + 4) * 0.5) * 0.32
                + AmPalcoRuido.ruido1(nx * 9 + nz * 7) * 0.12;
        // Each aplanar entry is used as a direction: its dot product with the normal, set against
        // the 0.985 and 0.94 edges, scales the height, damping relief at those spots.
        for (double[] a : aplanar) {
            h *= AmPalcoRuido.sss(0.985, 0.94, nx * a[0] + ny * a[1] + nz * a[2]);
        }
        return h;
    }

    /**
     * Builds a fresh builder holding a subdivided icosahedron of radius r whose vertices are
     * pushed along their own direction to r + h, then translated to centre c. b.modo is not set
     * here.
     */
    static AmPalcoGl.MalhaB planeta(double[] c, double r, double[][] aplanar) {
        AmReinoSerpenteGeo.Ind g = AmReinoSerpenteGeo.icosaedro(r, 5);
        for (int i = 0; i < g.nv; i++) {
            double x = g.p[i * 3], y = g.p[i * 3 + 1], z = g.p[i * 3 + 2];
            // Each vertex is renormalized before relief is sampled, so the noise is read on the
            // unit sphere whatever radius the icosahedron was built at.
            double rr = Math.sqrt(x * x + y * y + z * z);
            double nx = x / rr, ny = y / rr, nz = z / rr;
            double h = relevo(nx, ny, nz, aplanar);
            g.p[i * 3] = nx * (r + h);
            g.p[i * 3 + 1] = ny * (r + h);
            g.p[i * 3 + 2] = nz * (r + h);
        }
        // Normals are rebuilt after displacement; normals from before would still describe the
        // smooth sphere.
        AmReinoSerpenteGeo.normaisPlanas(g);
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        AmReinoSerpenteGeo.por(b, g, AmReinoSerpenteGeo.trans(c), BRANCO);
        return b;
    }

    /**
     * Scatters pairs of crossed cards (the second turned 90° about Y) over the planet surface. Up
     * to 4000 random tries are made, stopping at 1400 placed pairs; about 52% of tries (π/6) fall
     * inside the unit ball, and flattened spots reject more.
     */
    static AmPalcoGl.MalhaB capim(double[] c, double r, double[][] aplanar) {
        AmReinoSerpenteGeo.Ind card = AmReinoSerpenteGeo.plano(0.42, 0.32).transformar(AmReinoSerpenteGeo.trans(0, 0.15, 0));
        AmReinoSerpenteGeo.Ind card2 = AmReinoSerpenteGeo.plano(0.42, 0.32).transformar(AmReinoSerpenteGeo.trans(0, 0.15, 0))
                .transformar(AmReinoSerpenteGeo.rotY(Math.PI / 2));
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        AmMotor.Mulberry R = AmPalcoRuido.semente(31472L);
        int k = 0;
        for (int i = 0; i < 4000 && k < 1400; i++) {
            double nx = R.proximo() * 2 - 1, ny = R.proximo() * 2 - 1, nz = R.proximo() * 2 - 1;
            double l2 = nx * nx + ny * ny + nz * nz;
            // Points outside the unit ball are dropped so directions are not biased toward the
            // cube corners; very short vectors are dropped to avoid normalizing near-zero lengths.
            if (l2 > 1 || l2 < 0.01) {
                continue;
            }
            double l = Math.sqrt(l2);
            nx /= l;
            ny /= l;
            nz /= l;
            // no grass on the flattened spots
            boolean perto = false;
            for (double[] a : aplanar) {
                // A dot product above 0.975 means within about 12.8° of a flatten direction,
                // inside the 0.94–0.985 band relevo uses.
                if (nx * a[0] + ny * a[1] + nz * a[2] > 0.975) {
                    perto = true;
                    break;
                }
            }
            if (perto) {
                continue;
            }
            double h = relevo(nx, ny, nz, aplanar);
            // Sinking by 0.05 below the displaced surface keeps the card base from floating on
            // slopes.
            double rr = r + h - 0.05;
            // quaternion turning +Y onto the surface normal
            double rq = ny + 1;
            double qx, qy, qz, qw;
            // When ny ≈ −1 the axis formula below collapses to zero length, so a half turn about
            // Z, which maps +Y to −Y, is used instead.
            if (rq < 1e-6) {
                qx = 0;
                qy = 0;
                qz = 1;
                qw = 0;
            } else {
                // Axis = Y × n = (nz, 0, −nx) and w = 1 + Y·n; once normalized this is the
                // half-angle rotation taking +Y to n.
                qx = nz;
                qy = 0;
                qz = -nx;
                qw = rq;
            }
            // Normalizing here is required because composicao assumes a unit quaternion.
            double ql = 1 / Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
            qx *= ql;
            qy *= ql;
            qz *= ql;
            qw *= ql;
            // random twist around the local Y axis
            double ang = R.proximo() * 6.28;
            double s2 = Math.sin(ang / 2), c2 = Math.cos(ang / 2);
            double bx = 0, by = s2, bz = 0, bw = c2;
            // Hamilton product q·b: the twist about +Y acts first in the card's own frame, then q
            // tilts it onto the normal, so the twist never tips the card off the surface.
            double x = qx * bw + qw * bx + qy * bz - qz * by;
            double y = qy * bw + qw * by + qz * bx - qx * bz;
            double z = qz * bw + qw * bz + qx * by - qy * bx;
            double w = qw * bw - qx * bx - qy * by - qz * bz;
            // Uniform scale between 0.7 and 1.4 for draws in 0..1.
            double s = 0.7 + R.proximo() * 0.7;
            double[] m = composicao(c[0] + nx * rr, c[1] + ny * rr, c[2] + nz * rr, x, y, z, w, s);
            AmReinoSerpenteGeo.por(b, card, m, BRANCO);
            AmReinoSerpenteGeo.por(b, card2, m, BRANCO);
            k++;
        }
        return b;
    }

    /**
     * Turns a unit quaternion (x, y, z, w), a uniform scale s and a position into a row-major 3×4
     * matrix whose fourth column is the translation. E.g. (0, 0, 0, 1) with s = 2 gives 2 on the
     * diagonal, zero elsewhere, and px, py, pz in the last column.
     */
    static double[] composicao(double px, double py, double pz, double x, double y, double z, double w, double s) {
        double x2 = x + x, y2 = y + y, z2 = z + z;
        double xx = x * x2, xy = x * y2, xz = x * z2, yy = y * y2, yz = y * z2, zz = z * z2;
        double wx = w * x2, wy = w * y2, wz = w * z2;
        return new double[]{(1 - (yy + zz)) * s, (xy - wz) * s, (xz + wy) * s, px,
                (xy + wz) * s, (1 - (xx + zz)) * s, (yz - wx) * s, py,
                (xz - wy) * s, (yz + wx) * s, (1 - (xx + yy)) * s, pz};
    }


    /**
     * Writes three props into one builder, each under its own matrix: house parts with mCasa,
     * trunk with mArv, car with mCarro. The modes are set in order from CASA_PAREDE to
     * CARRO_FAROL, so b.modo ends as CARRO_FAROL.
     */
    static void pecas(AmPalcoGl.MalhaB b, double[] mCasa, double[] mArv, double[] mCarro) {
        b.modo = CASA_PAREDE;
        // Wall profile of {radius, height} pairs, bulging from 2.55 at the base to 3.0 and back to
        // 2.8 at height 2.75.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.torno(new double[][]{
                {2.55, 0}, {2.85, 0.4}, {3.0, 1.3}, {2.95, 2.3}, {2.8, 2.75}}, 48),
                mCasa, AmReinoSerpenteGeo.v3(0.92, 0.88, 0.80));
        // The two discs close the wall at the profile's end points: radius 2.55 at height 0 and
        // radius 2.8 at height 2.75, with opposite rotX signs.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.circulo(2.55, 48).transformar(AmReinoSerpenteGeo.rotX(Math.PI / 2)), mCasa, AmReinoSerpenteGeo.v3(0.92, 0.88, 0.80));
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.circulo(2.8, 48).transformar(AmReinoSerpenteGeo.mul(AmReinoSerpenteGeo.trans(0, 2.75, 0),
                AmReinoSerpenteGeo.rotX(-Math.PI / 2))), mCasa, AmReinoSerpenteGeo.v3(0.92, 0.88, 0.80));
        b.modo = CASA_CUPULA;
        // Dome profile starts at radius 3.25 at height 2.55, below the wall top at 2.75 so the two
        // overlap, and ends at radius 0 at 5.55, closing the apex; the disc below matches its
        // first point.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.torno(new double[][]{
                {3.25, 2.55}, {3.2, 2.80}, {3.0, 3.35}, {2.55, 4.20}, {1.80, 4.95}, {0.90, 5.40}, {0.0, 5.55}}, 48),
                mCasa, AmReinoSerpenteGeo.v3(0.62, 0.05, 0.03));
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.circulo(3.25, 48).transformar(AmReinoSerpenteGeo.mul(
                AmReinoSerpenteGeo.trans(0, 2.55, 0), AmReinoSerpenteGeo.rotX(Math.PI / 2))), mCasa, AmReinoSerpenteGeo.v3(0.62, 0.05, 0.03));

        b.modo = CASA_DET;
        // Outline traced out along the outer 0.82 arch and back along the inner 0.62 arch, both
        // centred at (0, 1.35), giving a band around the door.
        AmReinoSerpenteGeo.Forma bat = new AmReinoSerpenteGeo.Forma().moveTo(-0.82, 0).lineTo(-0.82, 1.35)
                .absarc(0, 1.35, 0.82, Math.PI, 0, true).lineTo(0.82, 0).lineTo(0.62, 0).lineTo(0.62, 1.35)
                .absarc(0, 1.35, 0.62, 0, Math.PI, false).lineTo(-0.62, 0);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.extrudar(bat, 12, 0.20, false, 0, 0, 0).transformar(
                AmReinoSerpenteGeo.trans(0, 0.05, 2.90)), mCasa, AmReinoSerpenteGeo.v3(0.32, 0.05, 0.03));
        // Step box 0.22 tall at y 0.11, so it rests on y 0, set 3.3 out in front of the doorway.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(2.2, 0.22, 1.0), AmReinoSerpenteGeo.mul(mCasa, AmReinoSerpenteGeo.trans(0, 0.11, 3.3)), AmReinoSerpenteGeo.v3(0.55, 0.5, 0.45));

        // Thin rod from 5.1 to 6.7 topped by a red ball at 6.75, and a wider stub lower at (−1.3,
        // 5.1, −0.6), both above the 5.55 dome apex.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.cilindro(0.06, 0.08, 1.6, 8, 1, false),
                AmReinoSerpenteGeo.mul(mCasa, AmReinoSerpenteGeo.trans(1.0, 5.9, 0.2)), AmReinoSerpenteGeo.v3(0.35, 0.35, 0.38));
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.esfera(0.14, 10, 8), AmReinoSerpenteGeo.mul(mCasa, AmReinoSerpenteGeo.trans(1.0, 6.75, 0.2)), AmReinoSerpenteGeo.v3(0.9, 0.2, 0.1));
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.cilindro(0.30, 0.34, 1.1, 12, 1, false), AmReinoSerpenteGeo.mul(mCasa, AmReinoSerpenteGeo.trans(-1.3, 5.1, -0.6)), AmReinoSerpenteGeo.v3(0.55, 0.5, 0.45));
        // Angles about Y with 0 facing +z, where the door is; ±0.75 and ±2.3 rad keep the four
        // windows clear of it. The same list places both frames and glass.
        double[] angs = {-0.75, 0.75, 2.3, -2.3};
        // Glass radius 0.42 is larger than the ring's inner edge (0.46 − 0.09 = 0.37), so the
        // glass edge tucks under the frame; the glass sits at 2.99, 0.01 outside the frame centre.
        AmReinoSerpenteGeo.Ind moldura = AmReinoSerpenteGeo.toro(0.46, 0.09, 8, 24);
        for (double a : angs) {
            AmReinoSerpenteGeo.por(b, moldura, AmReinoSerpenteGeo.mul(mCasa,
                    AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(Math.sin(a) * 2.98, 1.75, Math.cos(a) * 2.98), AmReinoSerpenteGeo.v3(0, a, 0), null)), AmReinoSerpenteGeo.v3(0.32, 0.05, 0.03));
        }

        b.modo = CASA_PORTA;
        // The door outline matches the inner 0.62 arch of the surround, so the panel fills its
        // opening.
        AmReinoSerpenteGeo.Forma arco = new AmReinoSerpenteGeo.Forma().moveTo(-0.62, 0).lineTo(-0.62, 1.35)
                .absarc(0, 1.35, 0.62, Math.PI, 0, true).lineTo(0.62, 0).lineTo(-0.62, 0);
        // Placed at z 2.92, 0.02 in front of the surround's 2.90.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.extrudar(arco, 12, 0.12, true, 0.04, 0.04, 2).transformar(
                AmReinoSerpenteGeo.trans(0, 0.05, 2.92)), mCasa, BRANCO);

        b.modo = CASA_VIDRO;
        AmReinoSerpenteGeo.Ind vidro = AmReinoSerpenteGeo.circulo(0.42, 24);
        for (double a : angs) {
            AmReinoSerpenteGeo.por(b, vidro, AmReinoSerpenteGeo.mul(mCasa, AmReinoSerpenteGeo.peca(
                    AmReinoSerpenteGeo.v3(Math.sin(a) * 2.99, 1.75, Math.cos(a) * 2.99), AmReinoSerpenteGeo.v3(0, a, 0), null)), AmReinoSerpenteGeo.v3(0.05, 0.12, 0.2));
        }

        b.modo = TRONCO;
        // All seven tubes from galhos share the one matrix mArv.
        for (AmReinoSerpenteGeo.Ind g : galhos()) {
            AmReinoSerpenteGeo.por(b, g, mArv, BRANCO);
        }

        b.modo = CARRO;
        // Side profile in x/y: the bottom runs at y 0.42, broken by two 0.36-radius wheel arches
        // centred at x ±1.0, with curved nose, tail and a roof near y 1.0; +x is the front.
        AmReinoSerpenteGeo.Forma perf = new AmReinoSerpenteGeo.Forma()
                .moveTo(-1.85, 0.42).lineTo(-1.36, 0.42).absarc(-1.0, 0.42, 0.36, Math.PI, 0, true)
                .lineTo(0.64, 0.42).absarc(1.0, 0.42, 0.36, Math.PI, 0, true)
                .lineTo(1.75, 0.42).quadTo(2.0, 0.50, 1.98, 0.78).quadTo(1.90, 0.98, 1.40, 1.00)
                .lineTo(0.35, 1.02).lineTo(-0.7, 1.02).quadTo(-1.4, 1.05, -1.75, 0.95).quadTo(-1.98, 0.8, -1.85, 0.42);
        // Extruded 1.30 deep, shifted by −0.65 to centre on z = 0, then turned so the profile's
        // length runs along z, matching the wheels at z ±1.0 and the front bumper and lights at
        // positive z.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.extrudar(perf, 16, 1.30, true, 0.14, 0.12, 4)
                .transformar(AmReinoSerpenteGeo.trans(0, 0, -0.65)).transformar(AmReinoSerpenteGeo.rotY(-Math.PI / 2)),
                mCarro, AmReinoSerpenteGeo.v3(0.62, 0.03, 0.02));
        b.modo = CARRO_DET;
        double[] cromo = {0.75, 0.75, 0.78};
        double[] pneu = {0.03, 0.03, 0.035};
        double[] couro = {0.35, 0.16, 0.07};
        // A quarter turn about Z lays cylinders on their side, so bumpers and wheels run across
        // the car's width.
        double[] deitado = {0, 0, Math.PI / 2};
        AmReinoSerpenteGeo.Ind parachoque = AmReinoSerpenteGeo.cilindro(0.09, 0.09, 1.6, 8, 1, false);
        AmReinoSerpenteGeo.por(b, parachoque, AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(0, 0.45, 2.15), deitado, null)), cromo);
        AmReinoSerpenteGeo.por(b, parachoque, AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(0, 0.45, -2.08), deitado, null)), cromo);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(0.8, 0.32, 0.08), AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.trans(0, 0.72, 2.12)), cromo);
        // Windscreen box tilted −0.35 rad about X above the dashboard, followed by a seat block, a
        // backrest tilted 0.15 rad, and a ring tilted −0.9 at x −0.32.
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(1.3, 0.55, 0.06), AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(0, 1.36, 0.42), AmReinoSerpenteGeo.v3(-0.35, 0, 0), null)), AmReinoSerpenteGeo.v3(0.6, 0.6, 0.62));
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(1.1, 0.45, 0.50), AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.trans(0, 1.08, -0.35)), couro);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.caixa(1.1, 0.55, 0.16), AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(0, 1.30, -0.62), AmReinoSerpenteGeo.v3(0.15, 0, 0), null)), couro);
        AmReinoSerpenteGeo.por(b, AmReinoSerpenteGeo.toro(0.20, 0.035, 6, 18), AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(-0.32, 1.25, 0.22), AmReinoSerpenteGeo.v3(-0.9, 0, 0), null)), AmReinoSerpenteGeo.v3(0.08, 0.08, 0.08));
        // Tyre, band and hub widths are 0.26, 0.28 and 0.30, so each inner ring sticks out a
        // little past the outer one and stays visible on both faces.
        AmReinoSerpenteGeo.Ind roda = AmReinoSerpenteGeo.cilindro(0.34, 0.34, 0.26, 20, 1, false);
        AmReinoSerpenteGeo.Ind faixa = AmReinoSerpenteGeo.cilindro(0.24, 0.24, 0.28, 20, 1, false);
        AmReinoSerpenteGeo.Ind calota = AmReinoSerpenteGeo.cilindro(0.14, 0.14, 0.30, 16, 1, false);
        // Wheels at x ±0.78 with width 0.26 start at 0.65, the body's half width, and sit at y
        // 0.40 under arches centred at 0.42.
        for (double[] xz : new double[][]{{-0.78, 1.0}, {0.78, 1.0}, {-0.78, -1.0}, {0.78, -1.0}}) {
            double[] m = AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.peca(AmReinoSerpenteGeo.v3(xz[0], 0.40, xz[1]), deitado, null));
            AmReinoSerpenteGeo.por(b, roda, m, pneu);
            AmReinoSerpenteGeo.por(b, faixa, m, AmReinoSerpenteGeo.v3(0.85, 0.85, 0.82));
            AmReinoSerpenteGeo.por(b, calota, m, cromo);
        }

        b.modo = CARRO_FAROL;
        AmReinoSerpenteGeo.Ind farol = AmReinoSerpenteGeo.esfera(0.15, 14, 10);
        // Two headlamps at x ±0.5 on the front face at z 2.08.
        AmReinoSerpenteGeo.por(b, farol, AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.trans(-0.5, 0.80, 2.08)), AmReinoSerpenteGeo.v3(1.0, 0.9, 0.6));
        AmReinoSerpenteGeo.por(b, farol, AmReinoSerpenteGeo.mul(mCarro, AmReinoSerpenteGeo.trans(0.5, 0.80, 2.08)), AmReinoSerpenteGeo.v3(1.0, 0.9, 0.6));
    }

    /**
     * Seven control paths: a trunk from y −0.6 to 5.4, four limbs starting at y 2.8–4.2, and two
     * roots heading down from −0.2. Each is sampled with spacing parameter 0.25 and swept with a
     * circular section whose radius tapers along the samples.
     */
    static AmReinoSerpenteGeo.Ind[] galhos() {
        double[][][] pts = {
                {{0, -0.6, 0}, {0.2, 1.6, 0.1}, {-0.1, 3.4, 0}, {0.2, 5.4, -0.1}},
                {{0.1, 2.8, 0}, {1.6, 4.0, 0.4}, {3.0, 4.9, 0.7}},
                {{0, 3.1, 0}, {-1.5, 4.3, -0.5}, {-2.9, 5.1, -1}},
                {{0.1, 3.8, 0}, {0.4, 5.0, 1.6}, {0.7, 5.8, 2.8}},
                {{0, 4.2, 0}, {-0.5, 5.4, -1.8}, {-0.4, 6.2, -2.9}},
                {{0, -0.2, 0}, {0.9, -0.5, 0.5}, {1.6, -0.9, 0.7}},
                {{0, -0.2, 0}, {-0.8, -0.5, -0.7}, {-1.4, -0.9, -1.1}},
        };
        // Rows pair with pts by index ({start radius, end radius}), so both arrays must keep the
        // same length and order.
        double[][] raios = {{0.95, 0.42}, {0.38, 0.13}, {0.36, 0.12}, {0.3, 0.1}, {0.28, 0.09}, {0.4, 0.15}, {0.38, 0.14}};
        // Eleven points for i = 0..10: the last repeats the first (angle 2π), closing the ring.
        double[][] perf = new double[11][];
        for (int i = 0; i <= 10; i++) {
            double a = i / 10.0 * Math.PI * 2;
            perf[i] = new double[]{Math.cos(a), Math.sin(a)};
        }
        AmReinoSerpenteGeo.Ind[] out = new AmReinoSerpenteGeo.Ind[pts.length];
        for (int b = 0; b < pts.length; b++) {
            List<double[]> am = new AmReinoSerpenteGeo.CatmullRom(pts[b]).amostrar(0.25);
            // A path yielding a single sample makes n = 0, and the taper below divides 0 by 0.
            int n = am.size() - 1;
            double r0 = raios[b][0], r1 = raios[b][1];
            // Linear taper by sample index: for the trunk, at the middle sample (i = n/2) the
            // radius is 0.95 + (0.42 − 0.95) × 0.5 = 0.685.
            out[b] = AmReinoSerpenteGeo.extrudarCaminho(am, perf, 2.5, i -> r0 + (r1 - r0) * ((double) i / n), true);
        }
        return out;
    }


    /**
     * Builds flat records of 8 doubles, 26 per lobe over five lobes {centre x, y, z, radius},
     * positions transformed by M. The draw order from R fixes every value, so adding or reordering
     * a draw shifts all later records.
     */
    static double[] macos(double[] M) {
        AmMotor.Mulberry R = AmPalcoRuido.semente(49338L);
        double[][] lob = {{0, 6.6, 0, 3.3}, {2.4, 5.4, 0.8, 2.4}, {-2.3, 5.6, -1.0, 2.4},
                {0.5, 5.9, 2.4, 2.1}, {-0.4, 6.0, -2.4, 2.1}};
        // 5 × 26 × 8 = 1040 entries; readers must use a stride of 8.
        double[] o = new double[lob.length * 26 * 8];
        int j = 0;
        for (double[] L : lob) {
            for (int i = 0; i < 26; i++) {
                // A point in the cube with y squashed by 0.7; any longer than 1 is pulled onto the
                // unit sphere, so corners end up on the shell instead of being dropped.
                double vx = R.proximo() * 2 - 1, vy = (R.proximo() * 2 - 1) * 0.7, vz = R.proximo() * 2 - 1, vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                if (vl > 1) {
                    vx /= vl;
                    vy /= vl;
                    vz /= vl;
                }
                // Recomputed after the pull so vl is at most about 1 in the factor below.
                vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
                // Offsets are scaled by the lobe radius, with vertical offsets scaled by a further
                // 0.8.
                double[] p = AmReinoSerpenteGeo.ponto(M, L[0] + vx * L[3], L[1] + vy * L[3] * 0.8, L[2] + vz * L[3]);
                o[j] = p[0];
                o[j + 1] = p[1];
                o[j + 2] = p[2];
                // Entries: 3 = 1.5–3.0, 4 = a whole number 0–3, 5 = an angle up to 6.28, 6 = 0–10,
                // for draws in 0..1.
                o[j + 3] = 1.5 + R.proximo() * 1.5;
                o[j + 4] = Math.floor(R.proximo() * 4);
                o[j + 5] = R.proximo() * 6.28;
                o[j + 6] = R.proximo() * 10;
                // Grows with distance from the lobe centre and with height: the centre (vl = 0, vy
                // = 0) gives 0.45 × 0.95 = 0.4275, while vl = 1, vy = 0.7 gives 1 × (0.80 + 0.30 ×
                // 0.85) = 1.055.
                o[j + 7] = (0.45 + 0.55 * vl) * (0.80 + 0.30 * (vy * 0.5 + 0.5));
                j += 8;
            }
        }
        return o;
    }

    /**
     * Same sampling as macos but with 220 records of 7 doubles in a single ellipsoid around (0,
     * 6.6, 0) in M's frame. The field order differs: the angle is entry 4 here and entry 5 there.
     */
    static double[] folhas(double[] M) {
        AmMotor.Mulberry R = AmPalcoRuido.semente(61680L);
        double[] o = new double[220 * 7];
        for (int i = 0; i < 220; i++) {
            double vx = R.proximo() * 2 - 1, vy = (R.proximo() * 2 - 1) * 0.7, vz = R.proximo() * 2 - 1,
                    vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (vl > 1) {
                vx /= vl;
                vy /= vl;
                vz /= vl;
            }
            vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Horizontal reach 3.3; vertical reach 2.4 × 0.7 = 1.68 either side of 6.6.
            double[] p = AmReinoSerpenteGeo.ponto(M, vx * 3.3, 6.6 + vy * 2.4, vz * 3.3);
            int j = i * 7;
            o[j] = p[0];
            o[j + 1] = p[1];
            o[j + 2] = p[2];
            // Entries: 3 = 0.8–1.7, 4 = angle, 5 = factor (0.30 + 0.70·vl) × 0.70–1.20, 6 = 0–10.
            o[j + 3] = 0.8 + R.proximo() * 0.9;
            o[j + 4] = R.proximo() * 6.28;
            o[j + 5] = (0.30 + 0.70 * vl) * (0.70 + R.proximo() * 0.50);
            o[j + 6] = R.proximo() * 10;
        }
        return o;
    }



    /**
     * Painters share the signature (px, py, u, v, o); these pixel painters read only u and v.
     * Marble: noisy base colour darkened along sharp veins, with green and blue cut slightly for
     * warmth.
     */
    static void pintarMarmore(int px, int py, double u, double v, double[] o) {
        double n = AmPalcoRuido.fbm2(u * 6, v * 6, 6, 4, 41);
        // Raising |sin| to the 18th power leaves only thin peaks; e.g. n = 0, u = 1/6 gives
        // sin(0.5π) = 1, so veio = 1 and k = 0.82 − 0.25 = 0.57.
        double veio = Math.pow(Math.abs(Math.sin((u * 3 + n * 2.2) * Math.PI)), 18);
        double k = 0.82 + 0.12 * n - 0.25 * veio;
        o[0] = k;
        o[1] = k * 0.97;
        o[2] = k * 0.92;
    }

    /**
     * Lattice with an 8 × 8 grid of bars plus diagonals of period 1/5.66, inside a border 6% wide;
     * bar and border pixels are dark red, the rest pale. Expects u and v in 0..1, since % keeps
     * the sign of negative inputs.
     */
    static void pintarTrelica(int px, int py, double u, double v, double[] o) {
        // |frac − 0.5| is 0 at a cell's middle and 0.5 at its edge, so the bars fall along the
        // middle of each cell.
        double a = Math.abs((u * 8) % 1 - 0.5), b = Math.abs((v * 8) % 1 - 0.5),
                d1 = Math.abs(((u + v) * 5.66) % 1 - 0.5);
        boolean ripa = Math.min(a, b) < 0.08 || d1 < 0.05;
        boolean borda = u < 0.06 || u > 0.94 || v < 0.06 || v > 0.94;
        if (ripa || borda) {
            o[0] = 0.42;
            o[1] = 0.08;
            o[2] = 0.05;
        } else {
            o[0] = 0.95;
            o[1] = 0.78;
            o[2] = 0.45;
        }
    }

    /**
     * Grey-level tiles on a 4 × 4 grid: canal arches across each tile and sobre ramps along it,
     * and the pow(canal, 18) term adds a narrow bright crest.
     */
    static void pintarTelhas(int px, int py, double u, double v, double[] o) {
        double cu = (u * 4) % 1, cv = (v * 4) % 1;
        double canal = Math.sin(cu * Math.PI);
        double sobre = AmPalcoRuido.sss(0, 0.18, cv) * (1 - 0.45 * AmPalcoRuido.sss(0.82, 1, cv));
        double k = (0.35 + 0.55 * canal) * (0.55 + 0.45 * sobre) + 0.18 * Math.pow(canal, 18) * sobre;
        // Noise is added, then only the top is clamped at 1; there is no lower clamp.
        k = Math.min(1, k + 0.05 * AmPalcoRuido.fbm2(u * 16, v * 16, 16, 2, 5));
        o[0] = o[1] = o[2] = k;
    }

    /**
     * Plaster: noise stretched twice as fine in u as in v, around k = 0.86, tinted warm.
     */
    static void pintarReboco(int px, int py, double u, double v, double[] o) {
        double n = AmPalcoRuido.fbm2(u * 16, v * 8, 16, 4, 61);
        double k = 0.86 + 0.12 * n;
        o[0] = k;
        o[1] = k * 0.95;
        o[2] = k * 0.86;
    }

    /**
     * 16 columns by 7 rows of scale-shaped tiles in grey levels, equal in all three channels.
     */
    static void pintarTelhaVerm(int px, int py, double u, double v, double[] o) {
        double cu = (u * 16) % 1;
        // every other column is shifted by half a tile
        double cv = (v * 7 + Math.floor(u * 16) % 2 * 0.5) % 1;
        // Semicircle across the column (1 at its centre, 0 at its edges) times ramps along cv,
        // then noise added around 0.45.
        double esc = Math.sqrt(Math.max(0, 1 - Math.pow((cu - 0.5) * 2, 2))) * AmPalcoRuido.sss(0, 0.35, cv)
                * (1 - 0.5 * AmPalcoRuido.sss(0.75, 1, cv));
        double k = 0.45 + 0.55 * esc + 0.06 * AmPalcoRuido.fbm2(u * 32, v * 32, 32, 2, 7);
        o[0] = o[1] = o[2] = k;
    }

    /**
     * Grain: a sine along u warped by noise, brightness 0.55–0.80, scaled toward brown.
     */
    static void pintarMadeira(int px, int py, double u, double v, double[] o) {
        double veio = Math.sin((u * 9 + AmPalcoRuido.fbm2(u * 3, v * 12, 3, 3, 9) * 3) * Math.PI) * 0.5 + 0.5;
        double k = 0.55 + 0.25 * veio;
        o[0] = k * 0.75;
        o[1] = k * 0.45;
        o[2] = k * 0.25;
    }

    static void pintarCasca(int px, int py, double u, double v, double[] o) {
        double n = AmPalcoRuido.fbm2(u * 6, v * 24, 6, 4, 13);
        // An exponent below 1 pushes |sin| toward 1, so the dark grooves stay narrow where the
        // sine nears 0.
        double sulco = Math.pow(Math.abs(Math.sin((u * 7 + n * 1.6) * Math.PI)), 0.35);
        double k = 0.25 + 0.5 * sulco + 0.15 * n;
        o[0] = k * 0.62;
        o[1] = k * 0.42;
        o[2] = k * 0.27;
    }

    /**
     * Draws 26 green blades rooted on y = 64, so it expects a 64-pixel-tall canvas; x is 6–58,
     * height 26–60 and lean ±9 pixels, each blade a quadratic curve.
     */
    static void pintarCapim(Graphics2D g) {
        AmMotor.Mulberry R = AmPalcoRuido.semente(51857L);
        for (int i = 0; i < 26; i++) {
            double x = 6 + R.proximo() * 52;
            double inc = (R.proximo() - 0.5) * 18;
            double h = 26 + R.proximo() * 34;
            double k = 0.55 + R.proximo() * 0.45;
            // Green shade (60, 150, 40) scaled by k in 0.55–1.0.
            g.setColor(new Color((int) Math.round(60 * k), (int) Math.round(150 * k), (int) Math.round(40 * k)));
            g.setStroke(new BasicStroke((float) (2 + R.proximo() * 2), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            Path2D.Double p = new Path2D.Double();
            p.moveTo(x, 64);
            p.quadTo(x + inc * 0.3, 64 - h * 0.6, x + inc, 64 - h);
            g.draw(p);
        }
    }

    /**
     * Wraps a Graphics2D drawing as a painter: the w × h image is drawn and averaged once on the
     * first px call, then each call reads one pixel. x must be below w and y below h, and o needs
     * four entries, alpha going in o[3].
     */
    static AmPalcoGl.Pintura semFranja(int w, int h, Consumer<Graphics2D> desenho) {
        return new AmPalcoGl.Pintura() {
            int[] argb;

            @Override
            public void px(int x, int y, double u, double v, double[] o) {
                if (argb == null) {
                    argb = pintarArgb(w, h, desenho);
                }
                // Row-major index: y·w + x.
                int c = argb[y * w + x];
                o[0] = (c >> 16 & 0xff) / 255.0;
                o[1] = (c >> 8 & 0xff) / 255.0;
                o[2] = (c & 0xff) / 255.0;
                // Unsigned shift keeps alpha in 0–255; a signed shift would turn alpha of 128 or
                // more negative.
                o[3] = (c >>> 24) / 255.0;
            }
        };
    }

    /**
     * Draws into a w × h ARGB image with antialiasing, reads the pixels back, and gives fully
     * transparent pixels the mean colour of the opaque ones.
     */
    static int[] pintarArgb(int w, int h, Consumer<Graphics2D> desenho) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // dispose runs in finally, so the graphics context is released even if the drawing throws.
        try {
            desenho.accept(g);
        } finally {
            g.dispose();
        }
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        long sr = 0, sg = 0, sb = 0, n = 0;
        for (int c : argb) {
            // Only fully opaque pixels count; partly transparent edge pixels are left out of the
            // mean and are not changed below. With no opaque pixel the array is returned
            // unchanged.
            if (c >>> 24 == 255) {
                sr += c >> 16 & 0xff;
                sg += c >> 8 & 0xff;
                sb += c & 0xff;
                n++;
            }
        }
        // fully transparent pixels take the mean opaque colour so filtering leaves no dark fringe
        if (n > 0) {
            // Integer mean per channel, e.g. red values 200 and 100 give 150; the alpha byte is 0,
            // so replaced pixels stay fully transparent and only their RGB changes.
            int media = (int) (sr / n) << 16 | (int) (sg / n) << 8 | (int) (sb / n);
            for (int i = 0; i < argb.length; i++) {
                if (argb[i] >>> 24 == 0) {
                    argb[i] = media;
                }
            }
        }
        return argb;
    }

    /**
     * Painter over a 512 × 512 atlas of four leaf height maps: encodes the slope as a normal in
     * o[0] and o[1], coverage in o[2], and o[3] = 1. The maps are built on the first call.
     */
    static AmPalcoGl.Pintura pinturaFolhagem() {
        int S = 256;
        return new AmPalcoGl.Pintura() {
            float[][] H;

            @Override
            public void px(int x, int y, double u, double v, double[] o) {
                if (H == null) {
                    H = alturasFolhagem();
                }
                // 2x2 atlas of height maps
                int vi = x / S + y / S * 2;
                int i = x % S, j = y % S;
                float[] h = H[vi];
                double hc = h[j * S + i];
                // Central differences, clamped at tile edges so that neighbours never come from
                // the adjacent tile.
                double hx = h[j * S + Math.min(S - 1, i + 1)] - h[j * S + Math.max(0, i - 1)];
                double hy = h[Math.min(S - 1, j + 1) * S + i] - h[Math.max(0, j - 1) * S + i];
                // E.g. neighbours 0.5 and 0.4 give hx = 0.1 and nx = −0.9; nl = √1.81 ≈ 1.345, so
                // o[0] ≈ −0.669 × 0.5 + 0.5 ≈ 0.165.
                double nx = -hx * 9, ny = hy * 9;
                double nl = Math.sqrt(nx * nx + ny * ny + 1);
                o[0] = AmPalcoRuido.clamp(nx / nl * 0.5 + 0.5, 0, 1);
                o[1] = AmPalcoRuido.clamp(ny / nl * 0.5 + 0.5, 0, 1);
                // Leaf heights start at 0.25, so any covered pixel is above 0, while empty pixels
                // keep the array's default 0.
                o[2] = hc > 0 ? 1 : 0;
                o[3] = 1;
            }
        };
    }

    /**
     * Four 256 × 256 height maps, each from its own seed 61607 + 331·v, built by stamping
     * elliptical leaves and keeping the highest value at each pixel.
     */
    static float[][] alturasFolhagem() {
        int S = 256;
        float[][] out = new float[4][S * S];
        for (int v = 0; v < 4; v++) {
            AmMotor.Mulberry R = AmPalcoRuido.semente(61607L + v * 331L);
            float[] H = out[v];
            // floor(draw × 40) is 0–39, so each map gets 70–109 leaves.
            int n = 70 + (int) Math.floor(R.proximo() * 40);
            for (int k = 0; k < n; k++) {
                double a = R.proximo() * Math.PI * 2;
                // The square root spreads centres evenly over a disc of radius 0.36, squashed by
                // 0.9 in y.
                double rr = Math.sqrt(R.proximo()) * 0.36;
                double cx = 0.5 + Math.cos(a) * rr, cy = 0.5 + Math.sin(a) * rr * 0.9;
                double ang = R.proximo() * Math.PI;
                double l = 0.05 + R.proximo() * 0.05;
                double w = l * (0.38 + R.proximo() * 0.14);
                // Leaves near the middle sit higher: rr = 0 gives 1, rr = 0.36 gives √(1 − 0.81) ≈
                // 0.436.
                double domo = Math.sqrt(Math.max(0, 1 - Math.pow(rr / 0.4, 2)));
                double h0 = 0.25 + 0.75 * domo + R.proximo() * 0.12;
                double ca = Math.cos(ang), sa = Math.sin(ang);
                // Since w < l, a square of half size l around the centre covers the rotated
                // ellipse; it is clipped to the image.
                int x0 = (int) Math.max(0, Math.floor((cx - l) * S));
                int x1 = (int) Math.min(S - 1, Math.ceil((cx + l) * S));
                int y0 = (int) Math.max(0, Math.floor((cy - l) * S));
                int y1 = (int) Math.min(S - 1, Math.ceil((cy + l) * S));
                for (int j = y0; j <= y1; j++) {
                    for (int i = x0; i <= x1; i++) {
                        double px = (i + 0.5) / S - cx, py = (j + 0.5) / S - cy;
                        // position in the leaf's own ellipse frame
                        double uu = (px * ca + py * sa) / l;
                        // Coordinates are divided by the half length l and half width w, so the
                        // ellipse becomes the unit circle and e > 0 means inside it.
                        double qq = (-px * sa + py * ca) / w;
                        double e = 1 - uu * uu - qq * qq;
                        if (e <= 0) {
                            continue;
                        }
                        // Adds a low dome over the leaf and lowers it toward its edges across the
                        // width, leaving the centre line highest.
                        double h = h0 + Math.sqrt(e) * 0.08 - Math.abs(qq) * 0.02;
                        // Max blending lets a higher leaf cover a lower one regardless of stamping
                        // order.
                        if (h > H[j * S + i]) {
                            H[j * S + i] = (float) h;
                        }
                    }
                }
            }
        }
        return out;
    }
}
