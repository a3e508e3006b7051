/*
 * Builds seed-driven geometry for a sky-rift cinematic: a shattered-glass pattern of shards and
 * crack lines, jagged arcs along a border, launch paths for a fleet of capsules and squadrons, and
 * a meteor shower. Each generator makes its own Sorteio from the caller's seed XORed with a fixed
 * constant, so the same inputs give the same result and the generators' random streams stay
 * independent. Geometry uses plain double arrays through the small vector helpers. Paths are
 * stored as Caminho objects and sampled over time by noCaminho, which passes through a parked
 * phase, an optional ejection phase and a cubic Bezier flight.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GalacticRift {
    private GalacticRift() {}

    // RNG (PRNG de Mulberry32, determinista por semente)

    public static final class Sorteio {
        /**
         * The whole generator state; each next() adds a fixed odd increment, wrapping on int
         * overflow.
         */
        private int estado;
        public Sorteio(int semente) { this.estado = semente; }

        /**
         * Returns a value in [0, 1): the mixed 32-bit result is read as unsigned and divided by
         * 2^32.
         */
        public double next() {
            estado += 0x6D2B79F5;
            int t = estado;
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + ((t ^ (t >>> 7)) * (t | 61));
            return (Integer.toUnsignedLong(t ^ (t >>> 14))) / 4294967296.0;
        }
        /**
         * Uniform value between a and b; if b < a the range is simply reversed.
         */
        public double entre(double a, double b) { return a + (b - a) * next(); }
        /**
         * Returns -1 or 1 with equal odds, using one draw.
         */
        public int sinal() { return next() < 0.5 ? -1 : 1; }
    }

    // Vetores ({x,y,z} em double[3])

    public static double[] v(double x, double y, double z) { return new double[]{x, y, z}; }
    public static double[] add(double[] a, double[] b) { return v(a[0] + b[0], a[1] + b[1], a[2] + b[2]); }
    public static double[] sub(double[] a, double[] b) { return v(a[0] - b[0], a[1] - b[1], a[2] - b[2]); }
    public static double[] mul(double[] a, double k) { return v(a[0] * k, a[1] * k, a[2] * k); }
    public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    public static double[] cross(double[] a, double[] b) {
        return v(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }
    public static double len(double[] a) { return Math.sqrt(dot(a, a)); }
    /**
     * A zero-length vector comes back as zero rather than NaN, because its length is replaced by
     * 1.
     */
    public static double[] norm(double[] a) { double l = len(a); if (l == 0) l = 1; return v(a[0] / l, a[1] / l, a[2] / l); }
    public static double[] lerp(double[] a, double[] b, double t) {
        return v(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
    }

    /**
     * Evaluates a cubic Bezier from exactly four control points with the Bernstein weights; t = 0
     * gives p[0], t = 1 gives p[3], and t = 0.5 weights them 1/8, 3/8, 3/8, 1/8.
     */
    public static double[] bezier(double[][] p, double t) {
        double u = 1 - t;
        double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
        return v(a * p[0][0] + b * p[1][0] + c * p[2][0] + d * p[3][0],
                 a * p[0][1] + b * p[1][1] + c * p[2][1] + d * p[3][1],
                 a * p[0][2] + b * p[1][2] + c * p[2][2] + d * p[3][2]);
    }

    /**
     * Smoothstep: x is mapped to [0, 1] between a and b, clamped, then eased with 3t^2 - 2t^3, so
     * x halfway between them returns 0.5.
     */
    public static double sm(double a, double b, double x) {
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    // VIDRO

    static double[] recortada(Sorteio r, int n, double amp, double aspereza) {
        // Midpoint displacement over n + 1 samples. The ends y[0] and y[n] stay zero. Each pass
        // halves the step and sets each midpoint to the mean of its two neighbours plus noise in
        // [-a, a), then scales a by aspereza. With n = 9 the passes fill index 4, then 2 and 6,
        // then 1, 3, 5 and 7.
        double[] y = new double[n + 1];
        int passo = n;
        double a = amp;
        while (passo > 1) {
            int meio = passo >> 1;
            for (int i = meio; i < n; i += passo) {
                // Math.min clamps the right neighbour to n when n is not a power of two.
                y[i] = (y[i - meio] + y[Math.min(n, i + meio)]) / 2 + (r.next() * 2 - 1) * a;
            }
            passo = meio;
            a *= aspereza;
        }
        return y;
    }

    /**
     * One shard of the glass: lado is the side (1 or -1), k the column between stria k and k + 1,
     * j the ring from 1 to 3 counted outward from the rift, poly its closed outline and centro the
     * mean of its vertices.
     */
    public static final class Celula {
        public int lado;
        public int k;
        public int j;
        public double[][] poly;
        public double[] centro;
        public double sc;
        /**
         * NaN when the shard gets no break value; otherwise a value chosen by ring and by how far
         * sc lies from the rift centre.
         */
        public double quebra;
        public double vel;
        public double giroVel;
        public double faceta;
        /**
         * Largest normalized u of any line point that borders this shard, or 0 if none does.
         */
        public double u;
        /**
         * Unit flight direction, pointing outward from the origin in x and y, with a positive z
         * part.
         */
        public double[] voo;
        public double[] giro;
        public double[] tilt;
    }

    /**
     * A drawn crack: tipo is "rasgo", "estria" or "anel"; u holds one value per point, normalized
     * so that the largest u over the whole Vidro is 1.
     */
    public static final class Linha {
        public String tipo;
        public double[][] pts;
        public double[] u;
        /**
         * For each point, the indices into Vidro.celulas of the two shards on either side, or -1
         * where there is none.
         */
        public int[][] viz;
        public boolean visivel = true;
        /**
         * Width factor per point, set only for estria lines, falling from 1 at the rift to 0.3 at
         * the tip.
         */
        public double[] afina;
    }

    public static final class Vidro {
        public double L;
        public List<Celula> celulas = new ArrayList<>();
        public List<Linha> linhas = new ArrayList<>();
    }

    /**
     * Resamples a 2D polyline into n + 1 points spaced evenly by arc length; acc holds the running
     * lengths. It needs at least two points and reads only x and y.
     */
    static double[][] reamostrar(double[][] pts, int n) {
        double[] acc = new double[pts.length];
        for (int i = 1; i < pts.length; i++)
            acc[i] = acc[i - 1] + Math.hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1]);
        double tot = acc[acc.length - 1];
        double[][] out = new double[n + 1][];
        int j = 0;
        for (int i = 0; i <= n; i++) {
            double d = tot * i / n;
            while (j < pts.length - 2 && acc[j + 1] < d) j++;
            // j only moves forward because d grows with i; the 1e-9 floor stops a zero-length
            // segment from dividing by zero.
            double f = (d - acc[j]) / Math.max(1e-9, acc[j + 1] - acc[j]);
            out[i] = new double[]{pts[j][0] + (pts[j + 1][0] - pts[j][0]) * f, pts[j][1] + (pts[j + 1][1] - pts[j][1]) * f};
        }
        return out;
    }

    /**
     * Works like reamostrar but covers only the arc fraction f0 to f1. f0 may exceed f1 to walk
     * backwards, which is why j restarts from 0 for every sample.
     */
    static double[][] reamostrarTrecho(double[][] pts, double f0, double f1, int n) {
        double[] acc = new double[pts.length];
        for (int i = 1; i < pts.length; i++)
            acc[i] = acc[i - 1] + Math.hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1]);
        double tot = acc[acc.length - 1];
        double[][] out = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            double d = tot * (f0 + (f1 - f0) * i / n);
            int j = 0;
            while (j < pts.length - 2 && acc[j + 1] < d) j++;
            double f = (d - acc[j]) / Math.max(1e-9, acc[j + 1] - acc[j]);
            out[i] = new double[]{pts[j][0] + (pts[j + 1][0] - pts[j][0]) * f, pts[j][1] + (pts[j + 1][1] - pts[j][1]) * f};
        }
        return out;
    }

    /**
     * Point at arc fraction f of the polyline, taken from a one-step resample whose two ends are
     * both f.
     */
    static double[] naFracao(double[][] pts, double f) {
        return reamostrarTrecho(pts, f, f, 1)[0];
    }

    /**
     * A crack branching from the rift: idx is its start index on the 129-point rift, s that
     * index's rift coordinate in [-1, 1], R its intended reach, pts a five-point polyline and fr
     * four arc fractions that split it into three rings.
     */
    private static final class Estria {
        int k;
        int idx;
        double s;
        double R;
        double[][] pts;
        double[] fr;
    }

    /**
     * Builds the glass in four stages. First a rift across the x axis of width L, then nine striae
     * per side branching from it, then 8 columns by 3 rings of shards between neighbouring striae
     * on each side (96 in all), then the crack lines. Line u values are normalized last and copied
     * to the shards they border. All randomness comes from one stream, so the order of the draws
     * fixes the result.
     */
    public static Vidro vidro(int semente, double L) {
        final int NC = 9;
        Sorteio r = new Sorteio(semente ^ 0x6A55);
        double meia = L / 2;

        // Each half runs from the origin to x = -meia or +meia as 65 points.
        double[][] esq = metade(r, meia, -1);
        double[][] dir = metade(r, meia, 1);
        double[][] rasgoP = new double[129][];
        double[] rasgoS = new double[129];
        // rasgoP runs from the left end (index 0) through the origin (64) to the right end (128);
        // dir[0] is skipped because it repeats the origin.
        for (int i = 0; i < 65; i++) rasgoP[i] = esq[64 - i];
        for (int i = 1; i < 65; i++) rasgoP[64 + i] = dir[i];
        // Rift coordinate: index 0 maps to -1, 64 to 0 and 128 to 1.
        for (int i = 0; i < 129; i++) rasgoS[i] = (i - 64) / 64.0;

        // Default arc fractions of the ring borders along each stria; the inner two get jitter
        // below.
        double[] FR = new double[]{0, 0.36, 0.68, 1};

        Estria[][] lados = new Estria[2][];
        int[] LADOS = new int[]{1, -1};
        for (int li = 0; li < 2; li++) {
            int lado = LADOS[li];
            double[] ss = new double[NC];
            for (int k = 0; k < NC; k++) {
                // s is spaced evenly in steps of 0.25. The end striae stay at exactly -1 and 1,
                // while inner ones move by up to 0.09. On the lado -1 side they also alternate by
                // a further 0.03125, so the two sides do not line up. The total shift stays under
                // the 0.25 spacing, so s still rises with k.
                double s = -1 + 2.0 * k / (NC - 1);
                ss[k] = (k == 0 || k == NC - 1)
                        ? s
                        : s + r.entre(-0.09, 0.09) + (lado < 0 ? 0.0625 * (k % 2 != 0 ? 0.5 : -0.5) : 0.0);
            }
            Estria[] E = new Estria[NC];
            for (int k = 0; k < NC; k++) {
                double s = ss[k];
                // Maps s back to a rift index; s = -0.5 gives 32.
                int idx = (int) Math.round((s + 1) * 64);
                double[] a = rasgoP[idx];
                double[] t = tangente(rasgoP, idx);
                // Rift normal, flipped by lado so that each side's striae start toward their own
                // side.
                double[] n = new double[]{-t[1] * lado, t[0] * lado};
                boolean ponta = (k == 0 || k == NC - 1);
                // The heading fans out with s, more strongly for the end striae (1.15 against
                // 0.62), plus jitter.
                double ang = Math.atan2(n[1], n[0]) + (lado > 0 ? -1 : 1) * s * (ponta ? 1.15 : 0.62) + r.entre(-0.22, 0.22);
                // End striae are short, 0.10 to 0.14 of L; inner ones shrink away from the centre.
                // At |s| = 0.5 the factor is 1 - 0.6 * 0.33, about 0.80, giving roughly 0.32 L
                // before the random scale.
                double R = ponta ? L * r.entre(0.10, 0.14)
                        : L * 0.40 * (1 - 0.6 * Math.pow(Math.abs(s), 1.6)) * r.entre(0.72, 1.30);
                double[][] pts = new double[5][];
                pts[0] = a;
                double[] p = a;
                // Four segments of about R / 4 each, with the heading drifting by up to 0.30 rad
                // per step.
                for (int q = 0; q < 4; q++) {
                    ang += r.entre(-0.30, 0.30);
                    double comp = R / 4 * r.entre(0.80, 1.20);
                    p = new double[]{p[0] + Math.cos(ang) * comp, p[1] + Math.sin(ang) * comp};
                    pts[q + 1] = p;
                }
                double[] fr = new double[4];
                // Fractions 0 and 1 are kept so the rings start at the rift and end at the tip.
                for (int j = 0; j < 4; j++)
                    fr[j] = (j == 0 || j == 3) ? FR[j] : FR[j] + r.entre(-0.11, 0.11);
                Estria e = new Estria();
                e.k = k;
                e.s = rasgoS[idx];
                e.idx = idx;
                e.pts = pts;
                e.fr = fr;
                e.R = R;
                E[k] = e;
            }
            lados[li] = E;
        }

        Vidro out = new Vidro();
        out.L = L;

        // id[side][column][ring] holds a shard's index in out.celulas, or -1 where unused; ring
        // slot 0 is never filled.
        int[][][] id = new int[2][NC][4];
        for (int[][] a : id) for (int[] b : a) Arrays.fill(b, -1);
        for (int li = 0; li < 2; li++) {
            Estria[] E = lados[li];
            for (int k = 0; k < NC - 1; k++) {
                for (int j = 1; j <= 3; j++) {
                    Estria a = E[k], b = E[k + 1];
                    List<double[]> poly = new ArrayList<>();
                    // The polygon is traced along the inner edge (a to b), up side b, back along
                    // the outer edge from b to a, then down side a. Ring 1's inner edge is the
                    // rift segment between the two striae; later rings reuse the previous ring's
                    // outer edge.
                    if (j == 1) {
                        int i0 = Math.min(a.idx, b.idx), i1 = Math.max(a.idx, b.idx);
                        for (int i = i0; i <= i1; i++) poly.add(rasgoP[i]);
                    } else {
                        for (double[] q : anel(a, b, j - 1, L)) poly.add(q);
                    }
                    // The first point is skipped because it equals the last inner-edge point.
                    double[][] ladoB = reamostrarTrecho(b.pts, b.fr[j - 1], b.fr[j], 3);
                    for (int i = 1; i < ladoB.length; i++) poly.add(ladoB[i]);
                    // The outer edge is p0 on a, a bulged midpoint, then p1 on b. It is added in
                    // reverse without p1, where side b already ended.
                    double[][] fora = anel(a, b, j, L);
                    for (int i = fora.length - 2; i >= 0; i--) poly.add(fora[i]);
                    // Walks side a inward, skipping both ends, which are already in the polygon.
                    double[][] ladoA = reamostrarTrecho(a.pts, a.fr[j], a.fr[j - 1], 3);
                    for (int i = 1; i < ladoA.length - 1; i++) poly.add(ladoA[i]);

                    // Mean of the vertices, not the area centroid.
                    double cx = 0, cy = 0;
                    for (double[] q : poly) {
                        cx += q[0] / poly.size();
                        cy += q[1] / poly.size();
                    }
                    double sc = (a.s + b.s) / 2;
                    // Only the first and last columns have |sc| above 0.8, since their sc lies
                    // near ±0.875.
                    boolean ponta = Math.abs(sc) > 0.8;
                    // The trailing else takes one draw, so inner shards of ring 3 always use two
                    // draws and every other case one, whatever the outcome.
                    double quebra = Double.NaN;
                    if (j == 1) quebra = 0.02 + 0.22 * Math.abs(sc) + r.next() * 0.04;
                    else if (j == 2 && !ponta) quebra = 0.12 + 0.50 * Math.abs(sc) + r.next() * 0.15;
                    else if (j == 3 && !ponta && r.next() < 0.45) quebra = 0.90 + r.next() * 1.30;
                    else r.next();

                    double[] giro = norm(v(r.next() - 0.5, r.next() - 0.5, r.next() - 0.5));
                    double dd = Math.hypot(cx, cy);
                    if (dd == 0) dd = 1;
                    // Outward in x and y, weighted 0.55 and 0.75, with z between 0.5 and 1.4
                    // before normalizing; dd falls back to 1 for a shard centred on the origin.
                    double[] voo = norm(v(cx / dd * 0.55 + (r.next() - 0.5) * 0.3,
                            cy / dd * 0.75 + (r.next() - 0.5) * 0.3, r.entre(0.5, 1.4)));
                    double ti = r.next() * Math.PI * 2;
                    double tf = r.entre(0.35, 1.0);

                    Celula c = new Celula();
                    c.lado = LADOS[li];
                    c.k = k;
                    c.j = j;
                    c.poly = poly.toArray(new double[0][]);
                    c.centro = new double[]{cx, cy};
                    c.sc = sc;
                    c.quebra = quebra;
                    c.voo = voo;
                    c.vel = L * r.entre(0.35, 0.90);
                    c.giro = giro;
                    c.giroVel = r.entre(1.5, 5.0) * r.sinal();
                    c.tilt = new double[]{Math.cos(ti) * tf, Math.sin(ti) * tf};
                    c.faceta = r.next();
                    out.celulas.add(c);
                    // Recorded so the lines built below can name the shards they border.
                    id[li][k][j] = out.celulas.size() - 1;
                }
            }
        }

        // Two rasgo lines, each starting at the centre index 64 and walking to one end; the loop
        // stops when i leaves 0..128.
        for (int sinal : new int[]{-1, 1}) {
            List<double[]> pts = new ArrayList<>();
            List<Double> u = new ArrayList<>();
            List<int[]> viz = new ArrayList<>();
            for (int i = 64; i >= 0 && i <= 128; i += sinal) {
                pts.add(rasgoP[i]);
                // u grows from 0 at the centre to 0.55 at the ends before normalization.
                u.add(Math.abs(rasgoS[i]) * 0.55);
                // The neighbours are the ring-1 shards on each side whose column spans this s;
                // when coluna returns -1, cel returns -1.
                viz.add(new int[]{cel(id, 0, coluna(lados[0], rasgoS[i]), 1), cel(id, 1, coluna(lados[1], rasgoS[i]), 1)});
            }
            out.linhas.add(linha("rasgo", pts, u, viz));
        }

        for (int li = 0; li < 2; li++) {
            Estria[] E = lados[li];
            for (Estria e : E) {
                // u runs from uA at the rift to uA + 0.35 at the tip, so striae farther from the
                // centre, and points farther out, get larger values.
                double uA = Math.abs(e.s) * 0.55 + 0.03;
                double[][] p = reamostrarTrecho(e.pts, 0, 1, 12);
                List<Double> u = new ArrayList<>();
                List<int[]> viz = new ArrayList<>();
                double[] afina = new double[13];
                for (int q = 0; q <= 12; q++) {
                    double fq = q / 12.0;
                    // Ring that contains this arc fraction, using the stria's own ring borders.
                    int j = fq <= e.fr[1] ? 1 : (fq <= e.fr[2] ? 2 : 3);
                    u.add(uA + 0.35 * fq);
                    // Shards to the left and right of the stria. For the first stria k - 1 is out
                    // of range, and for the last one the column holds -1, so those edges get -1.
                    viz.add(new int[]{cel(id, li, e.k - 1, j), cel(id, li, e.k, j)});
                    afina[q] = 1 - 0.7 * q / 12.0;
                }
                Linha l = linha("estria", Arrays.asList(p), u, viz);
                l.afina = afina;
                out.linhas.add(l);
            }
            for (int k = 0; k < NC - 1; k++) {
                for (int j = 1; j <= 3; j++) {
                    Estria a = E[k], b = E[k + 1];
                    double[] p0 = naFracao(a.pts, a.fr[j]);
                    double[] p1 = naFracao(b.pts, b.fr[j]);
                    double[] m = new double[]{(p0[0] + p1[0]) / 2, (p0[1] + p1[1]) / 2};
                    double d = Math.hypot(m[0], m[1]);
                    if (d == 0) d = 1;
                    // Same bulged shape as anel, resampled to 7 points; the bulge grows with ring
                    // j.
                    double[][] p = reamostrar(new double[][]{p0,
                            new double[]{m[0] + m[0] / d * L * 0.012 * j, m[1] + m[1] / d * L * 0.02 * j}, p1}, 6);
                    // A constant u just above the larger of the two stria u values where this ring
                    // border meets them, plus 0.04 per ring.
                    double uB = Math.max(Math.abs(a.s) * 0.55 + 0.03 + 0.35 * a.fr[j],
                            Math.abs(b.s) * 0.55 + 0.03 + 0.35 * b.fr[j]) + 0.04 * j;
                    List<Double> u = new ArrayList<>();
                    List<int[]> viz = new ArrayList<>();
                    for (int q = 0; q < p.length; q++) {
                        u.add(uB);
                        // For j = 3 the outer neighbour would be ring 4, which cel reports as -1.
                        viz.add(new int[]{cel(id, li, k, j), cel(id, li, k, j + 1)});
                    }
                    Linha l = linha("anel", Arrays.asList(p), u, viz);
                    // Ring borders are shown with odds of 0.72, 0.60 and 0.45 for j = 1, 2 and 3.
                    l.visivel = r.next() < (new double[]{0, 0.72, 0.60, 0.45})[j];
                    out.linhas.add(l);
                }
            }
        }

        // max is positive, since every estria point has a u of at least 0.03.
        double max = 0;
        for (Linha l : out.linhas) for (double x : l.u) max = Math.max(max, x);
        for (Linha l : out.linhas) for (int i = 0; i < l.u.length; i++) l.u[i] /= max;
        // Each shard keeps the largest u of any line point that lists it as a neighbour.
        for (Linha l : out.linhas)
            for (int q = 0; q < l.viz.length; q++)
                for (int c : l.viz[q])
                    if (c >= 0) out.celulas.get(c).u = Math.max(out.celulas.get(c).u, l.u[q]);

        return out;
    }

    /**
     * A random walk of six steps from the origin, with the heading clamped to ±0.30 rad and each
     * step about meia / 6 long. x is then rescaled so the end lands exactly at x = sinal * meia,
     * while y keeps its drift.
     */
    private static double[][] metade(Sorteio r, double meia, int sinal) {
        double[][] pts = new double[7][];
        pts[0] = new double[]{0, 0};
        double x = 0, y = 0;
        double desvio = r.entre(-0.08, 0.08);
        for (int k = 0; k < 6; k++) {
            desvio = Math.max(-0.30, Math.min(0.30, desvio + r.entre(-0.24, 0.24)));
            double comp = meia / 6 * r.entre(0.8, 1.2);
            x += Math.cos(desvio) * comp;
            y += Math.sin(desvio) * comp;
            pts[k + 1] = new double[]{x * sinal, y};
        }
        double kx = meia / Math.abs(pts[6][0]);
        for (double[] p : pts) p[0] *= kx;
        return reamostrar(pts, 64);
    }

    /**
     * Unit direction between the neighbours of index i, clamped to the range 0..128 at the ends.
     */
    private static double[] tangente(double[][] rasgo, int i) {
        double[] a = rasgo[Math.max(0, i - 1)], b = rasgo[Math.min(128, i + 1)];
        double d = Math.hypot(b[0] - a[0], b[1] - a[1]);
        if (d == 0) d = 1;
        return new double[]{(b[0] - a[0]) / d, (b[1] - a[1]) / d};
    }

    /**
     * Outer border of ring jj between two striae: the points at fraction fr[jj] on each, with
     * their midpoint pushed away from the origin by 0.012 L jj in x and 0.02 L jj in y.
     */
    private static double[][] anel(Estria a, Estria b, int jj, double L) {
        double[] p0 = naFracao(a.pts, a.fr[jj]);
        double[] p1 = naFracao(b.pts, b.fr[jj]);
        double[] m = new double[]{(p0[0] + p1[0]) / 2, (p0[1] + p1[1]) / 2};
        double d = Math.hypot(m[0], m[1]);
        if (d == 0) d = 1;
        return new double[][]{p0,
                new double[]{m[0] + m[0] / d * L * 0.012 * jj, m[1] + m[1] / d * L * 0.02 * jj}, p1};
    }

    /**
     * Bounds-checked lookup that returns -1 for a column or ring outside the grid.
     */
    private static int cel(int[][][] id, int li, int k, int j) {
        return (k >= 0 && k < id[li].length && j >= 1 && j <= 3) ? id[li][k][j] : -1;
    }

    /**
     * First column whose two striae bracket s, or -1 if none does.
     */
    private static int coluna(Estria[] E, double s) {
        for (int k = 0; k < E.length - 1; k++) {
            double a = E[k].s, b = E[k + 1].s;
            if (s >= Math.min(a, b) && s <= Math.max(a, b)) return k;
        }
        return -1;
    }

    /**
     * Copies the lists into the Linha arrays; visivel keeps its default of true.
     */
    private static Linha linha(String tipo, List<double[]> pts, List<Double> u, List<int[]> viz) {
        Linha l = new Linha();
        l.tipo = tipo;
        l.pts = pts.toArray(new double[0][]);
        l.u = new double[u.size()];
        for (int i = 0; i < l.u.length; i++) l.u[i] = u.get(i);
        l.viz = viz.toArray(new int[0][]);
        return l;
    }

    // ARCOS

    public static List<double[][]> arcos(int semente, List<double[]> borda, int fatia, int n) {
        // The slice index times a constant is XORed into the seed, so each slice gets its own
        // stream.
        Sorteio r = new Sorteio(semente ^ (fatia * -1640531535));
        List<double[][]> out = new ArrayList<>();
        int N = borda.size();
        // Fewer than four border points gives no arcs. Otherwise it gives up to n arcs, since
        // short pairs are skipped.
        if (N < 4) return out;
        for (int k = 0; k < n; k++) {
            double[] a = borda.get((int) Math.floor(r.next() * N));
            double[] b = borda.get((int) Math.floor(r.next() * N));
            double d = len(sub(b, a));
            // Drops pairs closer than 3 units, including a point paired with itself.
            if (d < 3) continue;
            int m = 9;
            // A ten-point jagged offset whose amplitude grows with the chord: d = 20 gives 2.3.
            double[] des = recortada(r, m, 0.1 * d + 0.3, 0.6);
            double[] dir = norm(sub(b, a));
            // The offset runs perpendicular to the chord in the x-y plane; a chord along z gives a
            // zero vector and so a straight arc.
            double[] lado = norm(cross(dir, v(0, 0, 1)));
            double[][] pts = new double[m + 1][];
            for (int q = 0; q <= m; q++)
                pts[q] = add(lerp(a, b, (double) q / m), mul(lado, des[q]));
            out.add(pts);
        }
        return out;
    }

    // ARMADA

    public static final class Caminho {
        /**
         * Time the flight starts; for a parked path it is also when the parking ends.
         */
        public double inicio;
        public double dur;
        public double tam;
        public double giro;
        public double fase;
        public int tipo;
        /**
         * The four Bezier control points of the flight.
         */
        public double[][] p;
        /**
         * Start of the ejection leg; null means there is no ejection phase.
         */
        public double[] ejDe;
        public double ejDur;
        /**
         * End slope of the Hermite ease used during ejection.
         */
        public double ejM1;
        /**
         * Parked position, used before inicio when not null; d0 is the facing direction and
         * balanco the sway vector while parked.
         */
        public double[] parado;
        public double[] d0;
        public double[] balanco;
    }

    public static final class Armada {
        public List<Caminho> capsulas = new ArrayList<>();
        public List<Caminho> esquadroes = new ArrayList<>();
    }

    /**
     * Draws capsule paths, then squadron paths, from one stream, all ending on the planet sphere
     * (centre pc, radius pr) near the direction of alvo. fc, fx, fy and fz give the rift frame,
     * and fL its width. When formada is true, the start points become parked formation slots and
     * start times are redrawn from a second stream.
     */
    public static Armada armada(int semente,
                                double[] fc, double[] fx, double[] fy, double[] fz, double fL,
                                double[] pc, double pr, double[] alvo, double t0,
                                int nCapsulas, int nEsquadroes, double[] rente, boolean formada) {
        Sorteio r = new Sorteio(semente ^ 0xA2BADA);
        Armada out = new Armada();
        // Unit direction from the planet centre toward alvo; landing points scatter around it.
        double[] normalPlaneta = norm(sub(alvo, pc));

        for (int i = 0; i < nCapsulas; i++) {
            // When a rente point is given, the first 18 capsules fly close past it.
            boolean perto = rente != null && i < 18;
            // Burst index from 0 to 7, tilted a little toward later bursts by the 0.8 power; each
            // burst delays the start by 0.5.
            int rajada = perto ? 0 : (int) Math.min(7, Math.floor(Math.pow(r.next(), 0.8) * 8));
            double inicio = t0 + 0.30 + rajada * 0.5 + r.next() * (perto ? 0.9 : 0.5);

            double ffx = (r.next() - 0.5) * 0.62 * fL;
            // Horizontal spread is up to ±0.31 fL. The vertical spread of up to ±0.15 fL narrows
            // toward the rift's ends: at ffx = 0.31 fL the factor is sqrt(1 - 0.62^2), about 0.79.
            double ffy = (r.next() - 0.5) * 0.3 * fL * Math.sqrt(Math.max(0, 1 - Math.pow(2 * ffx / fL, 2)));
            double[] p0 = add(fc, add(mul(fx, ffx), mul(fy, ffy)));

            double[] saida = norm(add(fz, add(mul(fx, (r.next() - 0.5) * 0.5), mul(fy, (r.next() - 0.5) * 0.5))));
            // Aims at rente with up to ±25 units of jitter along fx and ±20 along fy.
            if (perto) {
                saida = norm(add(sub(add(rente, mul(fx, (r.next() - 0.5) * 50)), p0), mul(fy, (r.next() - 0.5) * 40)));
            }

            double[] espalha = norm(v(r.next() - 0.5, r.next() - 0.5, r.next() - 0.5));
            // Landing point just above the surface, at 1.002 times the radius.
            double[] destino = add(pc, mul(norm(add(normalPlaneta, mul(espalha, 0.28))), pr * 1.002));
            // Close passers eject 1.0 to 1.3 times their distance to rente; the others 55 to 120
            // units.
            double ejL = perto ? len(sub(rente, p0)) * r.entre(1.0, 1.3) : r.entre(55, 120);
            double[] E = add(p0, mul(saida, ejL));
            double[] p1 = add(E, mul(saida, r.entre(30, 70)));
            // Control point 90 to 200 units above the landing point along the local vertical, so
            // the flight comes down onto it.
            double[] p2 = add(destino, add(mul(norm(sub(destino, pc)), r.entre(90, 200)), mul(espalha, 60)));

            Caminho c = new Caminho();
            c.inicio = inicio;
            c.ejDe = p0;
            c.ejDur = r.entre(0.5, 0.8);
            c.ejM1 = 0.15;
            c.dur = r.entre(3.6, 5.4);
            c.p = new double[][]{E, p1, p2, destino};
            c.tam = r.entre(0.85, 1.15);
            c.giro = r.entre(-1, 1);
            c.fase = r.next() * 6.28;
            out.capsulas.add(c);
        }

        for (int k = 0; k < nEsquadroes; k++) {
            // Squadrons start 0.42 apart in order, plus up to 0.3 of jitter.
            double inicio = t0 + 0.6 + k * 0.42 + r.next() * 0.3;
            double ffx = (r.next() - 0.5) * 0.45 * fL;
            double ffy = (r.next() - 0.5) * 0.18 * fL;
            double[] p0 = add(fc, add(mul(fx, ffx), mul(fy, ffy)));
            double[] saida = norm(add(fz, mul(fx, (r.next() - 0.5) * 0.7)));
            double[] espalha = norm(v(r.next() - 0.5, r.next() - 0.5, r.next() - 0.5));
            double[] destino = add(pc, mul(norm(add(normalPlaneta, mul(espalha, 0.25))), pr * 1.002));
            Caminho c = new Caminho();
            c.inicio = inicio;
            c.dur = r.entre(5.2, 7.2);
            c.p = new double[][]{p0, add(p0, mul(saida, r.entre(80, 160))),
                    add(destino, mul(norm(sub(destino, pc)), r.entre(120, 220))), destino};
            // Cycles through 0, 1, 2.
            c.tipo = k % 3;
            out.esquadroes.add(c);
        }

        if (formada) {
            // A separate stream, so the formation draws do not depend on how many values r used.
            Sorteio rf = new Sorteio(semente ^ 0xF0A11);
            // Needs one slot per capsule; colunasFormacao returns nCapsulas slots.
            Colunas C = colunasFormacao(fc, fx, fy, fz, fL, alvo, nCapsulas);
            for (int i = 0; i < out.capsulas.size(); i++) {
                Caminho c = out.capsulas.get(i);
                Vaga va = C.vagas.get(i);
                boolean perto = rente != null && i < 18;
                c.parado = va.p;
                c.d0 = C.d0;
                c.balanco = mul(fy, 0.3);
                // Close passers leave 0.03 apart in index order. The rest go by row, then column
                // rank, plus jitter, with row J - 1 first.
                c.inicio = perto ? t0 + 0.05 + i * 0.03
                        : t0 + 0.04 + (C.J - 1 - va.j) * 0.045 + va.ordem * 0.06 + rf.next() * 0.1;
                // The flight now starts at the slot. The second control point is the old ejection
                // end for close passers, otherwise a point 40 to 70 units along d0.
                c.p = new double[][]{va.p,
                        perto ? c.p[0] : add(va.p, mul(C.d0, 40 + 30 * rf.next())), c.p[2], c.p[3]};
                // A parked path has no ejection phase.
                c.ejDe = null;
                // Higher-numbered rows fly slower: the factor runs from 1.1 up to just under 1.35.
                c.dur *= 1.1 + 0.25 * va.j / C.J;
            }
            for (int k = 0; k < out.esquadroes.size(); k++) {
                Caminho e = out.esquadroes.get(k);
                // Even k go to the -fx side and odd k to +fx, in pairs indexed by jj.
                int lado = (k % 2 == 1) ? 1 : -1;
                int jj = k >> 1;
                // Just outside the rift's width, stacked 9 apart along fy around jj = 2.5, and
                // staggered along fx and fz by jj.
                double[] P0 = add(fc, add(mul(fx, lado * (0.95 * fL + (jj % 2) * 9)),
                        add(mul(fy, (jj - 2.5) * 9), mul(fz, 18 + (jj % 3) * 8))));
                e.parado = P0;
                e.d0 = C.d0;
                e.balanco = mul(fy, 0.4);
                e.fase = rf.next() * 6.28;
                e.inicio = t0 + 0.30 + jj * 0.28 + (lado > 0 ? 0.12 : 0) + rf.next() * 0.1;
                e.p = new double[][]{P0, e.p[1], e.p[2], e.p[3]};
            }
        }
        return out;
    }

    // FORMACAO

    public static final double[][] V_FORMA = {{0, 0}, {-1, 1}, {1, 1}, {-2, 2}, {2, 2}};

    /**
     * A formation slot: column c, row j, ordem the column's launch rank and p its position.
     */
    public record Vaga(int c, int j, int ordem, double[] p) {}

    /**
     * K columns by J rows, with d0 the shared facing direction.
     */
    public record Colunas(int K, int J, double[] d0, List<Vaga> vagas) {}

    /**
     * Places n slots in 12 columns around an ellipse on the rift plane and stacks the rows along
     * d0. Columns are ranked by how far they lie toward the target. With n = 30, J is 3 and slot
     * 29 is column 5, row 2. With n = 0, J is 0 and there are no slots.
     */
    public static Colunas colunasFormacao(double[] fc, double[] fx, double[] fy, double[] fz,
                                          double fL, double[] alvo, int n) {
        final int K = 12;
        int J = (int) Math.ceil((double) n / K);
        double[] toPl = norm(sub(alvo, fc));
        // A blend of the rift's forward axis and the direction to the target.
        double[] d0 = norm(add(mul(fz, 0.45), mul(toPl, 0.55)));
        double rho = 0.62 * fL;
        double[][] base = new double[K][];
        double[] desce = new double[K];
        for (int c = 0; c < K; c++) {
            // Column angles are offset by half a step, so column 0 sits at 15 degrees. The ellipse
            // is 0.62 fL wide and 0.8 of that tall, lifted 8 along fz.
            double th = ((c + 0.5) / K) * Math.PI * 2;
            base[c] = add(fc, add(mul(fx, Math.cos(th) * rho), add(mul(fy, Math.sin(th) * rho * 0.8), mul(fz, 8))));
            // Projection of the column's offset onto the target direction.
            desce[c] = dot(sub(base[c], fc), toPl);
        }
        Integer[] ord = new Integer[K];
        for (int c = 0; c < K; c++) ord[c] = c;
        Arrays.sort(ord, (a, b) -> Double.compare(desce[b], desce[a]));
        int[] ordem = new int[K];
        // Inverts the sorted order: ordem[c] is 0 for the column farthest toward the target.
        for (int q = 0; q < K; q++) ordem[ord[q]] = q;

        List<Vaga> vagas = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int c = i % K, j = i / K;
            // Row j sits 6 + 4.6 (J - 1 - j) along d0, so row J - 1 is 6 units out and each
            // earlier row 4.6 farther.
            vagas.add(new Vaga(c, j, ordem[c], add(base[c], mul(d0, 6.0 + 4.6 * (J - 1 - j)))));
        }
        return new Colunas(K, J, d0, vagas);
    }

    // AVALIA O CAMINHO

    public record Ponto(double[] p, double[] d, double u, boolean viva, double ejecao, boolean parado) {}

    /**
     * Samples a path at time t. Before inicio a parked path returns its swaying slot. During ejDur
     * after inicio an ejecting path eases from ejDe to p[0]. Otherwise the path follows the
     * Bezier. d is the unit heading, u the flight progress, and viva is false before inicio and
     * once the flight ends.
     */
    public static Ponto noCaminho(Caminho c, double t) {
        if (c.parado != null && t < c.inicio) {
            return new Ponto(c.balanco == null ? c.parado : add(c.parado, mul(c.balanco, Math.sin(t * 1.3 + c.fase))),
                    c.d0, 0, true, 0, true);
        }
        // k is clamped at 0 only, so before inicio the object sits at ejDe and is not alive.
        if (c.ejDe != null && t < c.inicio + c.ejDur) {
            double k = Math.max(0, (t - c.inicio) / c.ejDur);
            double m0 = 2.6;
            double m1 = c.ejM1;
            // A cubic Hermite from 0 to 1 with a start slope of 2.6 and an end slope of ejM1, so
            // the object leaves fast and settles; at k = 0.5, h is about 0.81.
            double h = (k * k * k - 2 * k * k + k) * m0 + (-2 * k * k * k + 3 * k * k) + (k * k * k - k * k) * m1;
            return new Ponto(lerp(c.ejDe, c.p[0], h), norm(sub(c.p[0], c.ejDe)), 0, t >= c.inicio, 1 - k, false);
        }
        // The flight clock starts after the ejection, if there was one.
        double t0 = c.inicio + (c.ejDe != null ? c.ejDur : 0);
        double u = Math.max(0, Math.min(1, (t - t0) / c.dur));
        // Eases the progress. After an ejection the speed goes from 0.6 to 1.4; otherwise from 0.8
        // to 1.2. Both reach 1 at u = 1, and at u = 0.5 the first gives 0.4.
        double s = c.ejDe != null ? u * (0.6 + 0.4 * u) : u * (0.8 + 0.2 * u);
        double[] p = bezier(c.p, s);
        // Heading from a small step ahead; at s = 1 both points coincide and norm returns a zero
        // vector.
        double[] q = bezier(c.p, Math.min(1, s + 0.01));
        return new Ponto(p, norm(sub(q, p)), u, t >= c.inicio && u < 1, 0, false);
    }

    // METEOROS

    public record Meteoro(double inicio, double dur, double[] de, double[] ate, double tam) {}

    /**
     * Point at distancia from centro, with azimuth and elevation in degrees. Azimuth 0 and
     * elevation 0 point along +z; azimuth 90 points along -x.
     */
    public static double[] posFendaCeu(double[] centro, double azimute, double elevacao, double distancia) {
        double az = Math.toRadians(azimute);
        double el = Math.toRadians(elevacao);
        return add(centro, mul(v(-Math.sin(az) * Math.cos(el), Math.sin(el), Math.cos(az) * Math.cos(el)),
                distancia));
    }

    /**
     * Each meteor starts near the rift's sky point and ends on the ground at centro's height, in a
     * fan ahead of the centre.
     */
    public static List<Meteoro> meteoros(int semente, double[] centro, double azimute, double elevacao,
                                         double distancia, double t0, double t1, int n) {
        Sorteio r = new Sorteio(semente ^ 0x3E7E0);
        List<Meteoro> out = new ArrayList<>();
        double[] fc = posFendaCeu(centro, azimute, elevacao, distancia);
        double az = Math.toRadians(azimute);
        // Horizontal forward direction matching posFendaCeu's azimuth, plus a perpendicular side
        // vector.
        double[] frente = v(-Math.sin(az), 0, Math.cos(az));
        double[] lado = v(Math.cos(az), 0, Math.sin(az));
        for (int i = 0; i < n; i++) {
            // Start times fall in [t0, t1), pushed a little later by the 0.85 power.
            double inicio = t0 + (t1 - t0) * Math.pow(r.next(), 0.85);
            double dist = r.entre(38, 150);
            double ang = (r.next() - 0.5) * 2.6;
            // Lands 38 to 150 units out, at up to ±1.3 rad from forward.
            double[] chao = add(centro, add(mul(frente, dist * Math.cos(ang)), mul(lado, dist * Math.sin(ang))));
            // The start is scattered up to ±55 sideways and ±25 vertically around the rift point.
            double[] de = add(fc, add(mul(lado, (r.next() - 0.5) * 110), v(0, (r.next() - 0.5) * 50, 0)));
            out.add(new Meteoro(inicio, r.entre(1.6, 2.6), de, v(chao[0], centro[1], chao[2]), r.entre(0.8, 1.4)));
        }
        return out;
    }
}
