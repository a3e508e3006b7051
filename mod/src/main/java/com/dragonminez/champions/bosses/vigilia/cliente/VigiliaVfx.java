/*
 * Client-side geometry and timing math for a three-link wing effect, with no rendering or world
 * state of its own. Each Asa is built once from three quads and their pivots. It derives a
 * near-edge frame per link, weight rows (Faixa) that blend each link with its neighbour across the
 * overlaps, and a seven-point ribbon that runs along the pivots to the tip. cintilacao reads those
 * arrays each tick to place sparkles into a reusable Cint. The remaining static helpers map time,
 * distance and fade inputs to scalar gains, and blend a point between two bone matrices. Behaviour
 * switches are JVM system properties read once when the class loads.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import org.joml.Matrix4f;

public final class VigiliaVfx {

    private VigiliaVfx() {}

    public static final int ASAS = 6;
    public static final int ELOS = 3;
    public static final int CINT_POR_ASA = 8;
    public static final int N_FITA = 7;
    /**
     * NaN means no test angle was given; otherwise the value is limited to plus or minus 170.
     */
    public static final double PROVA_ASA_GRAUS = lerProva();
    /**
     * Boolean.getBoolean is true only when the property text equals "true", ignoring case, so each
     * flag is fixed for the life of the class.
     */
    public static final boolean MARCADOR = Boolean.getBoolean("dragonminez.vigilia.marcadorSol");
    public static final boolean ASA_PACK_ALTERNA = Boolean.getBoolean("dragonminez.vigilia.asaPackAlterna");

    /**
     * True on every odd ten-tick window when alternation is on, e.g. tick 15 gives window 1 (true)
     * and tick 25 gives window 2 (false).
     */
    static boolean asaPackAlfa(double tick) {
        return ASA_PACK_ALTERNA && ((long) Math.floor(tick / 10.0) & 1L) == 1L;
    }

    public static final boolean TESTE_ASA_PACK = Boolean.getBoolean("dragonminez.vigilia.testeAsaPack");
    static final int[] CICLO_TESTE = {5, 6, 3};

    /**
     * Cycles through CICLO_TESTE once per ten ticks, e.g. tick 25 gives window 2 and so 3 wings;
     * with testing off the count is always ASAS.
     */
    static int variantePack(double tick) {
        if (!TESTE_ASA_PACK) return ASAS;
        return CICLO_TESTE[(int) ((long) Math.floor(tick / 10.0) % CICLO_TESTE.length)];
    }

    public static final boolean SEM_VFX = Boolean.getBoolean("dragonminez.vigilia.semVfx");
    public static final boolean SEM_BRILHO = Boolean.getBoolean("dragonminez.vigilia.semBrilho");

    static final double IRIS_Z = -88.0;
    static final double IRIS_FORA = 178.0;
    static final double IRIS_RIN_MIN = 54.0;
    static final double IRIS_RIN_MAX = 124.0;
    static final double LAMELA_GRAUS = 46.0;
    static final double AUR_Z = 78.0;
    static final double AUR_R0 = 650.0;
    static final double AUR_R1 = 734.0;
    static final double SOL_REL_REPOUSO = 1.0;
    static final double SOL_LADO = 380.0;
    static final double OLHO_FRENTE = 6.7;
    static final double SOL_Z = -82.0;
    static final double SOMA_PERTO = 25.0;
    static final double SOMA_LONGE = 60.0;
    static final double SOMA_GANHO_PERTO = 0.85;
    static final double SOMA_GANHO_LONGE = 2.00;

    /**
     * Any missing, blank, unparseable or infinite value becomes NaN, so callers test with isNaN
     * rather than catching errors; "200" yields 170.
     */
    private static double lerProva() {
        try {
            String s = System.getProperty("dragonminez.vigilia.provaAsa");
            if (s == null || s.isBlank()) return Double.NaN;
            double v = Double.parseDouble(s.trim());
            return Double.isFinite(v) ? Math.max(-170.0, Math.min(170.0, v)) : Double.NaN;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /**
     * Clamps to [0, 1]; both ss and the ribbon width rely on this range.
     */
    static double sat(double x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    /**
     * Smoothstep: 0 below e0, 1 above e1, and an S-curve between, e.g. x halfway gives 0.5.
     */
    static double ss(double e0, double e1, double x) {
        double t = sat((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }

    /**
     * Uses floor, so negative inputs still land in [0, 1), e.g. -0.25 gives 0.75.
     */
    static double frac(double x) {
        return x - Math.floor(x);
    }

    private static double dist(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void sub(double[] a, double[] b, double[] out) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Leaves a near-zero vector as it is instead of dividing by its tiny length.
     */
    private static void unit(double[] v) {
        double l = Math.sqrt(dot(v, v));
        if (l > 1e-12) {
            v[0] /= l;
            v[1] /= l;
            v[2] /= l;
        }
    }

    private static void mid(double[] a, double[] b, double[] out) {
        out[0] = (a[0] + b[0]) * 0.5;
        out[1] = (a[1] + b[1]) * 0.5;
        out[2] = (a[2] + b[2]) * 0.5;
    }

    /**
     * One wing made of three quad "cards" indexed m = 0..2, each with a near edge n0-n1, a far
     * edge f0-f1 and an axis from the near-edge midpoint to the far-edge midpoint.
     */
    public static final class Asa {
        public final int k;
        public final double[] zonaVs = new double[2];
        public final double[] zonaVe = new double[2];
        public final double[] zonaXj = new double[2];
        public final double u0;
        public final double tot;
        public final double sJ1, sJ2;
        public final Faixa[] faixa = {new Faixa(), new Faixa(), new Faixa()};
        /**
         * Cleared when any card's axis has near-zero length; the constructor then stops early and
         * cintilacao never marks a sparkle alive.
         */
        public boolean valida = true;

        final double [][] pivo = new double[3][3];
        final double [][] n0 = new double[3][3], n1 = new double[3][3];
        final double [][] f0 = new double[3][3], f1 = new double[3][3];
        final double [][] nm = new double[3][3], fm = new double[3][3];
        final double [][] ax = new double[3][3];
        final double [][] e1u= new double[3][3];
        final double [] ax2 = new double[3];
        final double [] vPivo = new double[3];
        final double [] vFrente = new double[3];
        final double [] dist = new double[3];

        /**
         * tris[m] holds four corners in ring order and pivots[m] one joint point per card; both
         * are copied, not kept.
         */
        public Asa(int k, double[][][] tris, double[][] pivots) {
            this.k = k;
            for (int m = 0; m < 3; m++) {
                for (int i = 0; i < 3; i++) {
                    pivo[m][i] = pivots[m][i];
                }
                orientar(m, tris[m]);
                // keep every link's near edge pointing the same way as the first link
                if (m > 0 && dot(e1(m), e1(0)) < 0) {
                    double[] t = n0[m];
                    n0[m] = n1[m];
                    n1[m] = t;
                    t = f0[m];
                    f0[m] = f1[m];
                    f1[m] = t;
                }
                // nm and fm are the near- and far-edge midpoints, and vDe measures positions along
                // the line between them.
                mid(n0[m], n1[m], nm[m]);
                mid(f0[m], f1[m], fm[m]);
                sub(fm[m], nm[m], ax[m]);
                ax2[m] = dot(ax[m], ax[m]);
                if (ax2[m] < 1e-12) {
                    valida = false;
                }
                double[] e = e1(m);
                unit(e);
                for (int i = 0; i < 3; i++) {
                    e1u[m][i] = e[i];
                }
            }
            // Fallback values let callers read the fractions without NaN; the bands and ribbon are
            // not built on this path.
            if (!valida) {
                u0 = 0.30;
                tot = 1;
                sJ1 = 0.40;
                sJ2 = 0.74;
                return;
            }
            for (int m = 0; m < 3; m++) {
                // vPivo[m] is where card m's own pivot falls on its axis (0 = near edge, 1 = far
                // edge).
                vPivo[m] = vDe(m, pivo[m]);
            }
            // Segment lengths pivot0→pivot1, pivot1→pivot2 and pivot2→tip midpoint. For lengths 2,
            // 3, 5: tot = 10, sJ1 = 0.2, sJ2 = 0.5.
            dist[0] = dist(pivo[0], pivo[1]);
            dist[1] = dist(pivo[1], pivo[2]);
            dist[2] = dist(fm[2], pivo[2]);
            tot = dist[0] + dist[1] + dist[2];
            sJ1 = dist[0] / tot;
            sJ2 = (dist[0] + dist[1]) / tot;
            double[] d = new double[3];
            sub(pivo[0], n0[0], d);
            double[] e0 = e1(0);
            // Position of pivot 0 along card 0's near edge, where 0 is at n0 and 1 is at n1;
            // cintilacao uses it to pick the favoured side.
            u0 = dot(d, e0) / dot(e0, e0);
            for (int j = 0; j < 2; j++) {
                // vs is where the next card's near midpoint falls on card j, and ve is where card
                // j's far midpoint falls on card j+1; together they bound the overlap.
                double vs = vDe(j, nm[j + 1]);
                double ve = vDe(j + 1, fm[j]);
                double vf = vDe(j, pivo[j + 1]);
                double vp = vDe(j + 1, pivo[j + 1]);
                vFrente[j] = vf;
                // Averages the joint's position inside the overlap as seen from each card. E.g. vs
                // = 0.6, vf = 0.8 gives 0.5; vp = 0.1, ve = 0.4 gives 0.25; so xj = 0.375, which
                // is then clamped to [0.2, 0.8].
                double xj = 0.5 * ((vf - vs) / (1.0 - vs) + vp / ve);
                zonaVs[j] = vs;
                zonaVe[j] = ve;
                zonaXj[j] = Math.max(0.20, Math.min(0.80, xj));
            }
            // A value outside the 0..1 card range, since the last card has no following joint.
            vFrente[2] = 2;
            montarFaixas();
            montarFita();
        }

        /**
         * Returns a new unnormalized near-edge vector, so callers may change it freely.
         */
        private double[] e1(int m) {
            double[] v = new double[3];
            sub(n1[m], n0[m], v);
            return v;
        }

        // Picks the short edge nearest the pivot as the near edge of the card
        private void orientar(int m, double[][] t) {
            double[] A, B, C, D;
            // The short pair is t0-t1 with t3-t2, or t1-t2 with t0-t3; C and D are ordered so that
            // C faces A along a long side.
            if (dist(t[0], t[1]) < dist(t[1], t[2])) {
                A = t[0];
                B = t[1];
                C = t[3];
                D = t[2];
            } else {
                A = t[1];
                B = t[2];
                C = t[0];
                D = t[3];
            }
            double[] mab = new double[3];
            double[] mcd = new double[3];
            mid(A, B, mab);
            mid(C, D, mcd);
            // On a tie the first short edge becomes the near edge.
            double[][] quad = dist(mab, pivo[m]) <= dist(mcd, pivo[m])
                    ? new double[][]{A, B, C, D} : new double[][]{C, D, A, B};
            for (int i = 0; i < 3; i++) {
                n0[m][i] = quad[0][i];
                n1[m][i] = quad[1][i];
                f0[m][i] = quad[2][i];
                f1[m][i] = quad[3][i];
            }
        }

        /**
         * Projects p onto card m's axis, normalized so the near midpoint gives 0 and the far
         * midpoint gives 1; it needs ax2 to be non-zero.
         */
        public double vDe(int m, double[] p) {
            return ((p[0] - nm[m][0]) * ax[m][0] + (p[1] - nm[m][1]) * ax[m][1]
                    + (p[2] - nm[m][2]) * ax[m][2]) / ax2[m];
        }

        /**
         * Bilinear point: v runs near→far along both long sides, and s runs from the n0/f0 side
         * (0) to the n1/f1 side (1).
         */
        public void pontoCartao(int m, double s, double v, double[] out) {
            for (int i = 0; i < 3; i++) {
                double a = n0[m][i] + v * (f0[m][i] - n0[m][i]);
                out[i] = a + s * (n1[m][i] + v * (f1[m][i] - n1[m][i]) - a);
            }
        }

        /**
         * Appends one row to band m, storing the card's edge points at s = 0 and s = 1 for that v.
         */
        private void fila(int m, double v, double peso, int mA, int mB, double wB) {
            Faixa f = faixa[m];
            int i = f.n++;
            f.v[i] = v;
            f.peso[i] = peso;
            f.mA[i] = mA;
            f.mB[i] = mB;
            f.wB[i] = wB;
            pontoCartao(m, 0, v, f.esq[i]);
            pontoCartao(m, 1, v, f.dir[i]);
            for (int c = 0; c < 3; c++) {
                double larg = f.dir[i][c] - f.esq[i][c];
                // The outer points extend 0.7 of the card width past each side, so a row spans 2.4
                // widths.
                f.hesq[i][c] = f.esq[i][c] - 0.7 * larg;
                f.hdir[i][c] = f.dir[i][c] + 0.7 * larg;
            }
        }

        /**
         * Rows per band come to 7, 10 and 6, within the 12-slot capacity of Faixa.
         */
        private void montarFaixas() {
            faixa[2].ponta = true;
            // Card 0 fades in from weight 0 at its near edge to full weight at v = 0.06.
            fila(0, 0, 0, 0, -1, 0);
            fila(0, 0.06, 1, 0, -1, 0);
            for (int j = 0; j < 2; j++) {
                double xj = zonaXj[j], vs = zonaVs[j], ve = zonaVe[j];
                // Five samples across each overlap, with the middle one at the joint estimate xj.
                double[] t = {0, xj * 0.5, xj, (xj + 1.0) * 0.5, 1};
                for (int k = 0; k < 5; k++) {
                    double tk = t[k];
                    int mA = k <= 2 ? j : j + 1;
                    int mB = k == 2 ? j + 1 : -1;
                    double wB = k == 2 ? 0.5 : 0.0;
                    // Card j's weight falls as 1 - ss while card j+1 rises as ss, so a paired row
                    // always sums to 1; at t = xj the bone blend is half j, half j+1.
                    fila(j, vs + tk * (1.0 - vs), 1.0 - ss(0, 1, tk), mA, mB, wB);
                    fila(j + 1, tk * ve, ss(0, 1, tk), mA, mB, wB);
                }
            }
            // The tip band ends with one full-weight row at the far edge.
            fila(2, 1.0, 1.0, 2, -1, 0);
        }

        /**
         * Piecewise-linear lookup over the rows, which it reads as sorted by v, holding the end
         * weights outside the range. E.g. rows (0, 0) and (0.06, 1) give 0.5 at v = 0.03.
         */
        public double pesoEm(int m, double v) {
            Faixa f = faixa[m];
            if (v <= f.v[0]) return f.peso[0];
            for (int i = 1; i < f.n; i++) {
                if (v <= f.v[i]) {
                    // The 1e-12 floor keeps two rows with equal v from dividing by zero.
                    double uu = (v - f.v[i - 1]) / Math.max(1e-12, f.v[i] - f.v[i - 1]);
                    return f.peso[i - 1] + (f.peso[i] - f.peso[i - 1]) * uu;
                }
            }
            return f.peso[f.n - 1];
        }

        /**
         * Ribbon samples: point, unit edge direction, normal, the bone pair with its blend,
         * normalized arc and absolute arc length.
         */
        final double[][] fitaP = new double[N_FITA][3];
        final double[][] fitaE = new double[N_FITA][3];
        final double[][] fitaN = new double[N_FITA][3];
        final int[] fitaA = new int[N_FITA];
        final int[] fitaB = new int[N_FITA];
        final double[] fitaW = new double[N_FITA];
        final double[] fitaS = new double[N_FITA];
        final double[] fitaArco = new double[N_FITA];

        /**
         * Seven points: pivots at even slots, the tip at slot 6, and midpoints between them.
         */
        private void montarFita() {
            double[] ponta = new double[3];
            for (int i = 0; i < 3; i++) {
                // The tip sits 90% of the way from pivot 2 to the last card's far midpoint.
                ponta[i] = pivo[2][i] + 0.9 * (fm[2][i] - pivo[2][i]);
            }
            for (int i = 0; i < 3; i++) {
                fitaP[0][i] = pivo[0][i];
                fitaP[2][i] = pivo[1][i];
                fitaP[4][i] = pivo[2][i];
                fitaP[6][i] = ponta[i];
                fitaP[1][i] = (pivo[0][i] + pivo[1][i]) * 0.5;
                fitaP[3][i] = (pivo[1][i] + pivo[2][i]) * 0.5;
                fitaP[5][i] = (pivo[2][i] + ponta[i]) * 0.5;
            }
            // Bone pairs per sample; the joints (slots 2 and 4) blend both neighbouring cards at
            // weight 0.5.
            int[][] bist = {{0,-1},{0,-1},{0,1},{1,-1},{1,2},{2,-1},{2,-1}};
            double arco = 0;
            double[] n = new double[3];
            double[] a = new double[3];
            for (int k = 0; k < N_FITA; k++) {
                fitaA[k] = bist[k][0];
                fitaB[k] = bist[k][1];
                fitaW[k] = fitaB[k] >= 0 ? 0.5 : 0.0;
                if (k > 0) {
                    arco += dist(fitaP[k], fitaP[k - 1]);
                }
                fitaArco[k] = arco;
                for (int i = 0; i < 3; i++) {
                    // At a joint the edge direction is the sum of both unit near edges before
                    // normalizing; the constructor's flip keeps the two from cancelling.
                    fitaE[k][i] = e1u[bist[k][0]][i] + (bist[k][1] >= 0 ? e1u[bist[k][1]][i] : 0.0);
                }
                unit(fitaE[k]);
                int mA = bist[k][0];
                a[0] = ax[mA][0];
                a[1] = ax[mA][1];
                a[2] = ax[mA][2];
                unit(a);
                // ribbon normal = edge direction x link axis
                n[0] = fitaE[k][1] * a[2] - fitaE[k][2] * a[1];
                n[1] = fitaE[k][2] * a[0] - fitaE[k][0] * a[2];
                n[2] = fitaE[k][0] * a[1] - fitaE[k][1] * a[0];
                unit(n);
                for (int i = 0; i < 3; i++) {
                    fitaN[k][i] = n[i];
                }
            }
            for (int k = 0; k < N_FITA; k++) {
                // Normalized arc 0..1 along the ribbon, or 0 for every sample when all points
                // coincide.
                fitaS[k] = arco > 0 ? fitaArco[k] / arco : 0.0;
            }
        }

        /**
         * Arc length in units of the first pivot-to-pivot distance, e.g. 1.0 at slot 2; 0 when
         * that distance is about zero.
         */
        public double arcoNoElo1(int k) {
            return dist[0] > 1e-9 ? fitaArco[k] / dist[0] : 0.0;
        }
    }

    /**
     * Fixed-capacity row list for one card's weight band; n counts the rows filled by fila.
     */
    public static final class Faixa {
        public int n;
        public final double[] v = new double[12];
        public final double[] peso = new double[12];
        public final double[] wB = new double[12];
        public final int[] mA = new int[12];
        public final int[] mB = new int[12];
        public final double[][] esq = new double[12][3];
        public final double[][] dir = new double[12][3];
        public final double[][] hesq = new double[12][3];
        public final double[][] hdir = new double[12][3];
        public boolean ponta;
    }

    /**
     * Width goes from 9 px at s = 0 to 3 px at s = 1, e.g. 6 px at s = 0.5.
     */
    static double fitaLarguraPx(double s) {
        return 9.0 + (FITA_PONTA_PX - FITA_BASE_PX) * sat(s);
    }

    /**
     * Glow starts at FITA_BRILHO at the base and decays toward 1, e.g. about 1.06 at s = 0.5.
     */
    static double fitaNasce(double s) {
        return 1.0 + (FITA_BRILHO - 1.0) * Math.exp(-7.0 * s);
    }

    static final double FITA_BASE_PX = 9.0;
    static final double FITA_PONTA_PX = 3.0;
    static final double FITA_BRILHO = 3.0;
    static final double FITA_FORA_PX = 0.4;

    static final int IRIS_GOMOS = 64;
    static final int AUR_GOMOS = 160;

    // Integer hash of wing, slot and period index
    private static int mistura(int viva, int elo, long sem) {
        // The period index is narrowed to int, so only its low 32 bits affect the hash.
        int h = viva * -1640531535 + elo * -2048144789 + (int) sem * -1028477387;
        h = (h ^ (h >>> 16)) * 2146121005;
        h = (h ^ (h >>> 15)) * -2073254261;
        return h ^ (h >>> 16);
    }

    // Uniform value in [0, 1) from a hash and a channel
    private static double unif(int h, int canal) {
        int x = h + canal * 668265263;
        x = (x ^ (x >>> 15)) * 739982445;
        x = (x ^ (x >>> 12)) * 695872825;
        // Keeps the top 24 bits of the mixed value and divides by 2^24, so the result is at least
        // 0 and always below 1.
        return ((x ^ (x >>> 15)) >>> 8) / 16777216.0;
    }

    /**
     * Half-width fraction from the card centre. The first two cards narrow linearly from 0.92 to
     * 0.72, and the tip starts at the same 0.72 and tapers to 0 at v = 1.
     */
    static double borda(int m, double v) {
        return m < 2 ? 0.92 - 0.20 * v : 0.72 * Math.sqrt(Math.max(0, 1 - v));
    }

    /**
     * Reusable output of cintilacao; p and the bone fields are only written when viva is true.
     */
    public static final class Cint {
        public boolean viva;
        public double brilho, vida, s;
        public final double[] p = new double[3];
        public int mA, mB;
        public double wB;
    }

    /**
     * Each sparkle idx loops with its own period; every period draws fresh random position, phase
     * and side values from a hash of (wing, idx, period).
     */
    public static void cintilacao(Asa a, int idx, double tick, Cint out) {
        int k = a.k;
        // Period lies in [4, 6) ticks, spread across sparkles by the 0.618 step.
        double per = 4.0 + 2.0 * frac(0.618 * (idx + 1) + 0.13 * k);
        // Per-sparkle phase offset, so sparkles in the same wing do not restart together.
        double q = (tick + frac(0.37 * idx + 0.21 * k) * per) / per;
        double sem = Math.floor(q);
        double u = q - sem;
        int h = mistura(k, idx, (long) sem);
        double roll = unif(h, 1);
        double fase = unif(h, 2);
        double bord = unif(h, 3);
        double vida = u * per;
        // Arc position along the wing, biased by roll^0.7, drifting slightly over the sparkle's
        // life and capped at 0.97.
        double s = Math.min(0.97, 0.30 + 0.65 * Math.pow(roll, 0.7) + 0.04 * vida);
        out.vida = u;
        out.s = s;
        double env = Math.sin(Math.PI * u);
        double cint = Math.sin(1.7 * tick + 6.2832 * fase);
        // The sin² envelope fades in and out over a period; the flicker factor keeps brightness
        // between 55% and 100% of the envelope.
        out.brilho = env * env * (0.55 + 0.45 * cint * cint);
        out.viva = out.brilho > 0.004 && a.valida;
        // Dim or invalid sparkles return before any position is written.
        if (!out.viva) return;
        double alvo = s * a.tot;
        // Maps arc distance to a card. With lengths 2, 3, 5 and s = 0.45: alvo = 4.5, so m = 1 and
        // the remainder is 2.5.
        int m = alvo < a.dist[0] ? 0 : alvo < a.dist[0] + a.dist[1] ? 1 : 2;
        double sem2 = m == 0 ? alvo : m == 1 ? alvo - a.dist[0] : alvo - a.dist[0] - a.dist[1];
        // Converts that remainder to axis units starting from the card's own pivot, capped at the
        // far edge.
        double v = Math.min(1.0, a.vPivo[m] + sem2 / Math.sqrt(a.ax2[m]));
        double norte = borda(m, v);
        // The favoured side is the half of the card opposite the pivot's near-edge position; the
        // bord draw places the sparkle there 70% of the time.
        double largMedia = a.u0 < 0.5 ? +1 : -1;
        double faceW = bord < 0.7 ? largMedia : -largMedia;
        // Maps the half-width fraction onto s, e.g. faceW = +1 and borda 0.8 give s = 0.9.
        double u01 = 0.5 + faceW * norte * 0.5;
        a.pontoCartao(m, u01, v, out.p);
        // Slides the sparkle outward along the near edge as it ages, by up to a quarter of its
        // lifetime in ticks.
        double desl = 0.25 * vida * faceW;
        out.p[0] += a.e1u[m][0] * desl;
        out.p[1] += a.e1u[m][1] * desl;
        out.p[2] += a.e1u[m][2] * desl;
        // pA ramps up within ±0.05 of the next joint and pB ramps down near the card's own pivot;
        // pA wins when both are non-zero.
        double pA = m < 2 ? ss(a.vFrente[m] - 0.05, a.vFrente[m] + 0.05, v) : 0.0;
        double pB = m > 0 ? 1.0 - ss(a.vPivo[m] - 0.05, a.vPivo[m] + 0.05, v) : 0.0;
        out.mA = m;
        out.mB = -1;
        out.wB = 0;
        if (pA > 0) {
            out.mB = m + 1;
            out.wB = pA;
        } else if (pB > 0) {
            out.mB = m - 1;
            out.wB = pB;
        }
    }

    static double semente(int viva, int elo) {
        return viva * 1.7 + elo * 0.9;
    }

    /**
     * Gentle oscillations in fixed ranges: blade 0.86–1.0, halo 0.6–1.0, eye 0.7–1.0, crown
     * 0.4–1.0.
     */
    static double pulsoLamina(double sem, double rot) {
        return 0.93 + 0.07 * Math.sin(0.7 * sem + rot);
    }

    static double respiraHalo(double sem, double rot) {
        return 0.80 + 0.20 * Math.sin(0.6 * sem + rot);
    }

    static double pulsoOlho(double sem, int viva) {
        return 0.85 + 0.15 * Math.sin(2.1 * sem + viva);
    }

    static double pulsoCoroa(double sem) {
        return 0.70 + 0.30 * Math.sin(0.9 * sem);
    }

    /**
     * At full death progress the blade dims to 0.5 and the halo (below) to 0.6; without death both
     * stay at 1.
     */
    static double quedaLamina(boolean morte, double pMorte) {
        return morte ? 1.0 - 0.50 * pMorte : 1.0;
    }

    static double quedaHalo(boolean morte, double pMorte) {
        return morte ? 1.0 - 0.40 * pMorte : 1.0;
    }

    /**
     * Compares squared distances, so no square root is needed; LOD_BLOCOS and LOD_CINT_BLOCOS hold
     * the same 96 and 128 radii.
     */
    static boolean longe(double rx, double ry, double rz) {
        return rx * rx + ry * ry + rz * rz > 96.0 * 96.0;
    }

    static final double LOD_BLOCOS = 96.0;

    static boolean longeCintilacao(double rx, double ry, double rz) {
        return rx * rx + ry * ry + rz * rz > 128.0 * 128.0;
    }

    static final double LOD_CINT_BLOCOS = 128.0;

    /**
     * Scales from 0.595 at loc = 0 to 0.85 at loc = 1.
     */
    static double cintilacaoMeio(double loc) {
        return 0.85 * (0.70 + 0.30 * loc);
    }

    /**
     * Multiplies by about 1.15 and clips, e.g. 0.8 gives 0.918 and 0.9 gives 1.0.
     */
    static double cintilacaoCor(double cor) {
        return Math.min(1.0, cor * 0.85 * 1.35);
    }

    static final double CINT_LADO = 1.7;

    static final double CINT_GANHO = 1.35;

    /**
     * Angle in radians as a fraction of LAMELA_GRAUS, e.g. 23 degrees gives 0.5.
     */
    static double abertura(double f) {
        return sat(Math.abs(f) / Math.toRadians(LAMELA_GRAUS));
    }

    /**
     * Inner radius grows from 54 to 124 with s (89 at s = 0.5), with a ±1.8% ripple.
     */
    static double irisRin(double s, double sem) {
        return (IRIS_RIN_MIN + (IRIS_RIN_MAX - IRIS_RIN_MIN) * sat(s)) * (1.0 + 0.018 * Math.cos(sem * 8.0));
    }

    /**
     * Cubing the raised sine sharpens its peaks; the result ranges from 0.30 to 1.0.
     */
    static double aureolaConta(double contaFrente) {
        double b = 0.5 + 0.5 * Math.sin(contaFrente * 18.0);
        return 0.30 + 0.70 * b * b * b;
    }

    /**
     * Ratio clamped to [0.7, 1.6], e.g. 2 / 1 / 1 gives 1.6; any non-positive input gives the
     * neutral 1.0.
     */
    static double fatorSol(double alvoMex, double aureo4, double sin4) {
        if (aureo4 > 1e-9 && sin4 > 1e-9 && alvoMex > 0) {
            return Math.max(0.70, Math.min(1.60, (alvoMex / aureo4) / sin4));
        }
        return 1.0;
    }

    public static void relativoABase(Matrix4f out, Matrix4f sContra, Matrix4f sCentral) {
        out.mul(sContra, sCentral);
    }

    /**
     * comOff is overwritten as scratch with the model matrix translated by the offset; JOML's
     * mul(right, dest) then stores comOff × desloc in out.
     */
    public static void palco(Matrix4f modelo, double ox, double oy, double oz,
                             Matrix4f desloc, Matrix4f comOff, Matrix4f out) {
        comOff.set(modelo).translate((float) ox, (float) oy, (float) oz);
        comOff.mul(desloc, out);
    }

    /**
     * 0.85 up to a radius of 25, 2.0 from 60, smooth between, e.g. 42.5 gives 1.425.
     */
    static double ganhoSomaPack(double raio) {
        return SOMA_GANHO_PERTO + (SOMA_GANHO_LONGE - SOMA_GANHO_PERTO) * ss(SOMA_PERTO, SOMA_LONGE, raio);
    }

    /**
     * Together with segundaPassada this splits z into the part up to 1 and the excess, e.g. 1.4
     * gives 1.0 and 0.4.
     */
    static double primeiraPassada(double z) {
        return Math.min(1.0, z);
    }

    static double segundaPassada(double z) {
        return Math.max(0.0, z - 1.0);
    }

    /**
     * Reads JOML's column-major elements as an affine transform of the local point, ignoring the
     * projective row.
     */
    public static void pele(Matrix4f sContra, Matrix4f sCentral, double p, double lx, double ly, double lz, double[] out) {
        double ax = sContra.m00() * lx + sContra.m10() * ly + sContra.m20() * lz + sContra.m30();
        double ay = sContra.m01() * lx + sContra.m11() * ly + sContra.m21() * lz + sContra.m31();
        double az = sContra.m02() * lx + sContra.m12() * ly + sContra.m22() * lz + sContra.m32();
        // A null second matrix or zero weight means a rigid single-bone transform.
        if (sCentral == null || p <= 0) {
            out[0] = ax;
            out[1] = ay;
            out[2] = az;
            return;
        }
        double ex = sCentral.m00() * lx + sCentral.m10() * ly + sCentral.m20() * lz + sCentral.m30();
        double ey = sCentral.m01() * lx + sCentral.m11() * ly + sCentral.m21() * lz + sCentral.m31();
        double ez = sCentral.m02() * lx + sCentral.m12() * ly + sCentral.m22() * lz + sCentral.m32();
        // Linear blend of the two transformed points by p; p is used as given, without clamping.
        out[0] = ax + (ex - ax) * p;
        out[1] = ay + (ey - ay) * p;
        out[2] = az + (ez - az) * p;
    }

    /**
     * A negative central index selects the single-bone path.
     */
    public static void pele(Matrix4f[] pose, int contra, int central, double p, double[] v, double[] out) {
        pele(pose[contra], central < 0 ? null : pose[central], p, v[0], v[1], v[2], out);
    }
}
