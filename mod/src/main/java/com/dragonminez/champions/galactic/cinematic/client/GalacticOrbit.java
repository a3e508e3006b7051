/*
 * Computes, from plain double[] vectors and times in seconds, every position, direction and camera
 * of an orbiting cutscene. quadro builds a seeded frame from a center R and an optional aim point
 * C. The other methods place things through that frame's naF (formation space, anchored 34 units
 * ahead of R) or naFenda (rift space, centered on R). bocas and armada precompute seeded layouts,
 * and the ...Em methods then sample them at the current time, several through hermite. camera and
 * corte read the shot list from GalacticOrbitTimeline, and the mergulho methods offset already
 * sampled poses by a separate dive clock fd.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Math pura da orbita cinematografica: curva Hermite, quadro de camera, formacao, bocas do rasgo,
 * armada, nave, mergulho e camera por plano. Zero Minecraft aqui, so vetor double[].
 *
 * Tempo e SEGUNDOS desde t0.
 */
public final class GalacticOrbit {
    /**
     * Static members only, so the class is never instantiated.
     */
    private GalacticOrbit() {}


    /**
     * Smoothstep 3t² − 2t³ on t clamped to [0, 1], so ease(0.5) = 0.5 with zero slope at both
     * ends; shots use it to start and stop without a jump in speed.
     */
    public static double ease(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    /**
     * Cubic ease-out 1 − (1 − t)³ on clamped t: it leaves at slope 3 and arrives at slope 0, e.g.
     * eout(0.5) = 0.875.
     */
    static double eout(double t) { t = Math.max(0, Math.min(1, t)); return 1 - (1 - t) * (1 - t) * (1 - t); }


    /**
     * Key for hermite: time in seconds, position, and tangent in units per second; a null m makes
     * hermite derive the tangent from the neighbouring keys.
     */
    public record Chave(double t, double[] p, double[] m) {}

    /**
     * Keys must be sorted by time; before the first key or after the last it returns that key's
     * own p array, not a new one.
     */
    public static double[] hermite(Chave[] K, double t) {
        if (t <= K[0].t()) return K[0].p();
        if (t >= K[K.length - 1].t()) return K[K.length - 1].p();
        // The scan stops at the first key whose time is at least t; it cannot run past the end
        // because t is already below the last key's time.
        int i = 0; while (t > K[i + 1].t()) i++;
        double t0 = K[i].t(), t1 = K[i + 1].t(), h = t1 - t0, s = (t - t0) / h;
        double[] p0 = K[i].p(), p1 = K[i + 1].p();
        // A given tangent wins, otherwise tangente derives one.
        double[] m0 = K[i].m() != null ? K[i].m() : tangente(K, i);
        double[] m1 = K[i + 1].m() != null ? K[i + 1].m() : tangente(K, i + 1);
        // Cubic Hermite basis; at s = 0.5 the weights are 0.5, 0.125, 0.5 and −0.125, so the
        // midpoint is the average of both positions plus h/8 times (m0 − m1).
        double h00 = 2 * s * s * s - 3 * s * s + 1, h10 = s * s * s - 2 * s * s + s;
        double h01 = -2 * s * s * s + 3 * s * s, h11 = s * s * s - s * s;
        double[] o = new double[3];
        // Tangents are per second while s runs over the segment, so they are scaled by h; without
        // it a 2 s segment would bend half as much as its tangents ask.
        for (int k = 0; k < 3; k++) o[k] = h00 * p0[k] + h10 * h * m0[k] + h01 * p1[k] + h11 * h * m1[k];
        return o;
    }

    private static double[] tangente(Chave[] K, int j) {
        // Neighbour indices are clamped to the array, so the first and last keys get a one-sided
        // difference instead of a central one; neighbours at times 1 and 3 with positions 0 and 10
        // give 5 per second. Equal neighbour times give a zero tangent instead of dividing by
        // zero.
        Chave a = K[Math.max(0, j - 1)], b = K[Math.min(K.length - 1, j + 1)];
        return b.t() == a.t() ? GalacticRift.v(0, 0, 0)
                : GalacticRift.mul(GalacticRift.sub(b.p(), a.p()), 1.0 / (b.t() - a.t()));
    }


    /** Quadro ao longo do caminho central: w eixo do caminho, F ponto a 34 unidades a frente de R.
     *  rolo e lado sao sorteados pela semente. */
    public static final class Quadro {
        /**
         * R is the center, C the optional aim point, w the unit forward axis, k = −w, u the up
         * axis orthogonal to w, s the side axis, F the anchor of formation space.
         */
        public double[] R, C, w, k, u, s, F;
        /**
         * fx, fy, fz are the rift axes from quadroFenda with fz along w; rolo is in radians and
         * lado is −1 or +1, mirroring paths and shots to one side.
         */
        public double[] fx, fy, fz; public double rolo; public int lado;

        /**
         * naF's z runs along k, back toward R: naF(0, 0, 34) lands exactly on R, and H = naF(0,
         * 1.2, 15) sits 19 units ahead of R.
         */
        public double[] naF(double x, double y, double z) {
            return GalacticRift.add(F, GalacticRift.add(GalacticRift.mul(s, x),
                    GalacticRift.add(GalacticRift.mul(u, y), GalacticRift.mul(k, z))));
        }

        /** coordenadas no quadro da FENDA, centrado em R. */
        public double[] naFenda(double x, double y, double z) {
            // naFenda's z runs along fz = w, opposite to naF's z, so the negative z used for
            // ejection points lies on the side away from F.
            return GalacticRift.add(R, GalacticRift.add(GalacticRift.mul(fx, x),
                    GalacticRift.add(GalacticRift.mul(fy, y), GalacticRift.mul(fz, z))));
        }
    }

    /** quadro da FENDA: eixo z = dir(centro->olhar), com x e y girados pelo rolo. */
    static double[][] quadroFenda(double[] c, double[] olhar, double rolo) {
        // z is the unit direction from c to olhar; when z is within about 18 degrees of vertical
        // (|z.y| > 0.95) the +x axis replaces world up so the cross product does not collapse. x =
        // up × z and y = z × x form a right-handed orthonormal set, then x and y are rotated by
        // rolo around z while z stays fixed.
        double[] z = GalacticRift.norm(GalacticRift.sub(olhar, c));
        double[] up = Math.abs(z[1]) > 0.95 ? GalacticRift.v(1, 0, 0) : GalacticRift.v(0, 1, 0);
        double[] x = GalacticRift.norm(GalacticRift.cross(up, z));
        double[] y = GalacticRift.cross(z, x);
        double cr = Math.cos(rolo), sr = Math.sin(rolo);
        return new double[][]{ GalacticRift.add(GalacticRift.mul(x, cr), GalacticRift.mul(y, sr)),
                GalacticRift.add(GalacticRift.mul(y, cr), GalacticRift.mul(x, -sr)), z };
    }

    public static Quadro quadro(double[] R, double[] C, int semente) {
        // Without C, w points horizontally from R toward the world's vertical axis through the
        // origin; a length under 1e-3 (R on that axis, or C equal to R) falls back to +x.
        double[] w = C != null ? GalacticRift.sub(C, R) : GalacticRift.v(-R[0], 0, -R[2]);
        w = GalacticRift.len(w) < 1e-3 ? GalacticRift.v(1, 0, 0) : GalacticRift.norm(w);
        double[] k = GalacticRift.mul(w, -1);
        // Gram-Schmidt: world up minus its part along k, so u is orthogonal to the forward axis; a
        // vertical w leaves nothing and u falls back to +x.
        double[] u = GalacticRift.sub(GalacticRift.v(0, 1, 0), GalacticRift.mul(k, k[1]));
        u = GalacticRift.len(u) < 1e-3 ? GalacticRift.v(1, 0, 0) : GalacticRift.norm(u);
        // s = k × u is unit length because k and u are orthonormal; R and C are kept as the
        // caller's arrays.
        Quadro q = new Quadro(); q.R = R; q.C = C; q.w = w; q.k = k; q.u = u; q.s = GalacticRift.norm(GalacticRift.cross(k, u));
        q.F = GalacticRift.add(R, GalacticRift.mul(w, 34.0));
        // The seed is XORed with a constant different from the ones bocas and armada use, giving
        // this frame its own stream; rolo is drawn before lado, so swapping the draws changes both
        // for a seed.
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(semente ^ 0xB17A);
        // With next() in [0, 1), as the 0.5 test for lado implies, rolo spans −0.35..0.35 rad.
        q.rolo = (r.next() - 0.5) * 0.7;
        q.lado = r.next() < 0.5 ? -1 : 1;
        // Looking from R along w makes fz equal w, so only fx and fy carry the roll.
        double[][] f = quadroFenda(R, GalacticRift.add(R, w), q.rolo);
        q.fx = f[0]; q.fy = f[1]; q.fz = f[2];
        return q;
    }


    /**
     * Formacao em 1/2/3 fileiras no quadro F; cada lugar olha para R.
     */
    public record Lugar(int i, int fila, double x, double y, double z, double[] p, float yaw, float pitch) {}

    /**
     * Rows for n figures: up to 7 gives 1, 8 to 14 gives 2, more gives 3; zero or negative n also
     * gives 1.
     */
    public static int fileiras(int n) { return n <= 7 ? 1 : n <= 14 ? 2 : 3; }

    public static List<Lugar> formacao(Quadro Q, int n) {
        int T = fileiras(n);
        // Row heights before the 1.9 scale below: two rows end up at about ±1.8, three at 1.9, 0
        // and −1.9.
        double[] alt = T == 1 ? new double[]{0} : T == 2 ? new double[]{0.95, -0.95} : new double[]{1, 0, -1};
        List<Lugar> out = new ArrayList<>();
        int i = 0;
        for (int f = 0; f < T; f++) {
            // The first n % T rows take one extra figure: n = 16 gives T = 3 and rows of 6, 5, 5,
            // with indices i running row by row.
            int m = n / T + (f < n % T ? 1 : 0);
            for (int j = 0; j < m; j++) {
                // Figures are 2.8 apart and centered, e.g. m = 5 gives −5.6, −2.8, 0, 2.8, 5.6;
                // row 1 is shifted 1.4 so it shows through the gaps of row 0.
                double x = (j - (m - 1) / 2.0) * 2.8 + (f == 1 ? 1.4 : 0);
                // A sine term of amplitude 0.30 breaks the straight line without any random draw,
                // so the same n always gives the same layout.
                double y = alt[f] * 1.9 + 0.30 * Math.sin(j * 1.9 + f * 2.3);
                // Negative z moves away from R: row ends curve back (x = 5.6 gives about 1.9) and
                // outer rows step back 0.8 times their height factor.
                double z = -0.06 * x * x - Math.abs(alt[f]) * 0.8;
                double[] p = Q.naF(x, y, z);
                // d runs from an eye point 1.62 above p to R; yaw is atan2(−dx, dz) in degrees and
                // pitch is the negated elevation, so looking up at R gives a negative pitch.
                double[] d = GalacticRift.sub(Q.R, GalacticRift.add(p, GalacticRift.v(0, 1.62, 0)));
                out.add(new Lugar(i++, f, x, y, z, p, (float) Math.toDegrees(Math.atan2(-d[0], d[2])),
                        (float) -Math.toDegrees(Math.atan2(d[1], Math.hypot(d[0], d[2])))));
            } }
        return out;
    }

    /** largura da formacao (uma fileira de ate 7), usada pela camera. */
    public static double largura(int n) { return Math.max(4.0, (Math.min(n, 7) - 1) * 2.8 + 2.0); }


    /**
     * As N BOCAS sobre o traco do rasgo do vidro.
     */
    public static final class Boca {
        /**
         * g is the creation index, x and y are rift-plane coordinates on the tear, p the world
         * point from naFenda.
         */
        public int g; public double x, y; public double[] p;
        /** rank por proximidade ao centro (0 = mais central). */
        public int ordem;
        /** momento em que a boca acende, dado pela timeline. */
        public float acende;
    }

    public static List<Boca> bocas(Quadro Q, int semente, int N) {
        // N is clamped to 1..8, so callers get at most eight mouths whatever they ask.
        N = Math.max(1, Math.min(8, N));
        GalacticRift.Vidro VD = GalacticRift.vidro(semente, 40.0);
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(semente ^ 0xB0CA5);
        List<double[]> rasgo = new ArrayList<>();
        // Points from every line whose tipo is "rasgo" are merged and sorted by x so yNoRasgo can
        // walk them as one polyline.
        for (GalacticRift.Linha l : VD.linhas) if ("rasgo".equals(l.tipo))
            for (double[] p : l.pts) rasgo.add(p);
        rasgo.sort(Comparator.comparingDouble(p -> p[0]));
        List<Boca> out = new ArrayList<>();
        for (int g = 0; g < N; g++) {
            // With N > 1 the mouths spread evenly over ±0.31 of the 40-unit width, ±12.4, plus up
            // to ±1.2 of jitter: N = 3 lands near −12.4, 0 and 12.4, and N = 1 near the center.
            double x = (N == 1 ? 0.0 : (-0.31 + 0.62 * g / (N - 1)) * 40.0) + r.entre(-0.03, 0.03) * 40.0;
            // y follows the tear at that x with ±0.8 of jitter; z = 1.2 puts the point just in
            // front of the rift plane.
            double y = yNoRasgo(rasgo, x) + r.entre(-0.02, 0.02) * 40.0;
            Boca b = new Boca(); b.g = g; b.x = x; b.y = y; b.p = Q.naFenda(x, y, 1.2);
            out.add(b);
        }
        // ranks por proximidade ao centro, empate pelo indice
        List<Boca> ordem = new ArrayList<>(out);
        ordem.sort(Comparator.comparingDouble((Boca b) -> Math.abs(b.x)).thenComparingInt(b -> b.g));
        // Rank 0 goes to the mouth nearest the center, ties to the lower index; the rank, not g,
        // sets when it lights and, through vanguardaEm, when its vanguard leaves.
        for (int o = 0; o < ordem.size(); o++) { ordem.get(o).ordem = o; ordem.get(o).acende = GalacticOrbitTimeline.acendeBoca(o, N); }
        return out;
    }

    /**
     * Linear interpolation on the x-sorted points between the first point at or beyond x and its
     * predecessor. A target left of the first point extrapolates along the first segment, one
     * right of the last point takes the last y, and the 1e-6 floor keeps duplicate x values from
     * dividing by zero.
     */
    private static double yNoRasgo(List<double[]> rasgo, double x) {
        for (int i = 1; i < rasgo.size(); i++)
            if (rasgo.get(i)[0] >= x) {
                double[] a = rasgo.get(i - 1), b = rasgo.get(i);
                double f = (x - a[0]) / Math.max(1e-6, b[0] - a[0]);
                return a[1] + (b[1] - a[1]) * f;
            }
        return rasgo.get(rasgo.size() - 1)[1];
    }


    /** Formas do DESTAQUE: deslocamentos de cada figura, um conjunto por tipo de destaque. */
    public static final double[][][] FORMA_DESTAQUE = {
            {{0, 0, 0}, {-2.4, 2.6, -.4}, {2.4, 2.6, -.4}, {-4.8, 5.2, -.8}, {4.8, 5.2, -.8}},
            {{0, 0, 1.3}, {-2.7, .6, .5}, {2.7, .6, .5}, {-1.4, -.4, -.8}, {1.3, -.6, -1.5}},
            {{0, 3.2, .6}, {-2.2, 0, 0}, {2.2, 0, 0}, {0, .6, -1.6}},
    };
    /**
     * Ship window in seconds: naveEm returns null before NAVE_INICIO and holds its last key after
     * NAVE_FIM.
     */
    public static final double NAVE_INICIO = 7.0000001907348635;
    public static final double NAVE_FIM = 13.250000190734863;

    /**
     * Maps a highlight name to the index used by destaqueEm and camera: "poses" is 1,
     * "esquadrao_cooler" is 2, anything else, null included, is 0.
     */
    public static int destaque(String nome) {
        return "poses".equals(nome) ? 1 : "esquadrao_cooler".equals(nome) ? 2 : 0;
    }

    /** instante em que o destaque sai da fenda. */
    static double saidaDestaque(int destaque) {
        // Only highlight 1 leaves early, at about 7.55 s; every other index leaves at about 7.9 s.
        return destaque == 1 ? 7.550000190734863 : 7.900000190734863;
    }

    /**
     * Highlight anchor: position, unit direction, phase (0 coming out, 1 held, 2 leaving), opacity
     * and speed in units per second.
     */
    public record Ancora(double[] p, double[] d, int estado, double alfa, double vel) {}

    public static Ancora destaqueEm(Quadro Q, int destaque, double t) {
        double t0 = saidaDestaque(destaque);
        // H is the hold point, 19 units ahead of R and 1.2 up; p0 is 2 units behind the rift
        // center.
        double[] H = Q.naF(0, 1.2, 15);
        double[] p0 = Q.naFenda(0, 0, -2);
        if (t < t0) return null;
        if (t < 8.800000190734863) {
            // Out phase: launched along w at 34 units per second, through a point 14 ahead and 4
            // up half a second later, stopping at H at about 8.8 s because the last tangent is
            // zero.
            Chave[] K = {
                    new Chave(t0, p0, GalacticRift.mul(Q.w, 34)),
                    new Chave(t0 + 0.5, GalacticRift.add(Q.naFenda(0, 0, 14), GalacticRift.mul(Q.u, 4)), null),
                    new Chave(8.800000190734863, H, GalacticRift.v(0, 0, 0)),
            };
            // Direction and speed come from a 0.05 s look-ahead clamped to the phase end, so near
            // the end the step shrinks and d falls back to Q.w once it is under 1e-3.
            double[] p = hermite(K, t), q = hermite(K, Math.min(8.800000190734863, t + 0.05));
            double[] vv = GalacticRift.sub(q, p);
            return new Ancora(p, GalacticRift.len(vv) > 1e-3 ? GalacticRift.norm(vv) : Q.w, 0, 1.0,
                    GalacticRift.len(vv) / 0.05);
        }
        double tSai = 11.789999771118165;
        // Between about 8.8 and 11.79 s the highlight is held still at H facing w.
        if (t < tSai) return new Ancora(H, Q.w, 1, 1.0, 0.0);
        double fim = 14.189999771118163;
        if (t > fim) return null;
        // Leave phase: from H at rest, out to the lado side, then to a point 6 behind the rift and
        // 34 up; alfa is 1 minus sm over the last 0.5 s, and past fim the result is null.
        Chave[] K = {
                new Chave(tSai, H, GalacticRift.v(0, 0, 0)),
                new Chave(tSai + 1.1, Q.naF(Q.lado * 4, 9, 20), null),
                new Chave(fim, GalacticRift.add(Q.naFenda(0, 0, -6), GalacticRift.mul(Q.u, 34)), null),
        };
        double[] p = hermite(K, t), q = hermite(K, Math.min(fim, t + 0.05));
        double[] vv = GalacticRift.sub(q, p);
        return new Ancora(p, GalacticRift.len(vv) > 1e-3 ? GalacticRift.norm(vv) : Q.u, 2,
                1.0 - GalacticRift.sm(fim - 0.5, fim, t), GalacticRift.len(vv) / 0.05);
    }


    /**
     * A NAVE MAE: sai de tras da fenda e sobe pelo quadro F ate o alto, do lado oposto a Q.lado.
     */
    public record Nave(double[] p, double[] d, double giro, double R) {}

    public static Nave naveEm(Quadro Q, double t) {
        if (t < NAVE_INICIO) return null;
        // Rn is both the size reported in Nave.R and the base of the start depth: the ship starts
        // 29 units behind the rift center (Rn + 6) and 2 up.
        double Rn = 23.0;
        // Rises along w at 16 units per second, passes to the side opposite lado at about 9.4 s,
        // and settles high up at NAVE_FIM with a zero tangent.
        Chave[] K = {
                new Chave(NAVE_INICIO, Q.naFenda(0, 2.0, -(Rn + 6)), GalacticRift.mul(Q.w, 16)),
                new Chave(9.400000190734863, Q.naF(-Q.lado * 9, 26, 16), null),
                new Chave(NAVE_FIM, Q.naF(-Q.lado * 24, 34, 6), GalacticRift.v(0, 0, 0)),
        };
        // Time is clamped, so after NAVE_FIM p and q coincide and d falls back to Q.w; giro uses
        // the unclamped t and keeps growing by 0.12 per second.
        double tt = Math.min(t, NAVE_FIM);
        double[] p = hermite(K, tt), q = hermite(K, Math.min(NAVE_FIM, tt + 0.05));
        double[] vv = GalacticRift.sub(q, p);
        return new Nave(p, GalacticRift.len(vv) > 1e-4 ? GalacticRift.norm(vv) : Q.w, t * 0.12, Rn);
    }


    /** Capsula a caminho de uma vaga: ejetada da fenda, voa por uma Bezier ate a vaga e depois segue para a coluna. */
    public static final class Capsula {
        /**
         * rente marks the close-in capsules; ejDe to ejAte is the ejection hop over ejDur seconds,
         * cam holds the four Bezier points E, p1, p2, vaga flown over dur seconds, coluna is the
         * column slot, atraso is next() × 0.35 and atrasoColuna the column exit delay.
         */
        public int i; public boolean rente; public double inicio; public double ejDur, dur, tam, giro, fase,
                atraso, atrasoColuna; public double[] ejDe, ejAte, vaga, coluna; public double[][] cam;
    }

    /** Esquadrao de frota: lider em curva Hermite ate a vaga. */
    public static final class Esquadrao { public int e, tipo; public double inicio; public Chave[] K; public double[] vaga; }

    /**
     * armada fills both lists once; the Em methods only read the entries.
     */
    public static final class Armada { public final List<Capsula> capsulas = new ArrayList<>(); public final List<Esquadrao> esquadroes = new ArrayList<>(); }

    /** angulos (rad) no quadro da fenda, um por rajada. */
    static final double[] SETORES = { 0.55, 3.70, 2.55, 5.75, 1.55, 4.75 };

    public static Armada armada(Quadro Q, int semente) {
        // Every draw below comes from this one stream in a fixed order, so adding or reordering a
        // draw changes every later capsule and every squadron for the same seed.
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(semente ^ 0xA12BADA);
        Armada A = new Armada();
        final int RENTE = 12;
        // The first 12 capsules are close-in; the other 138 split into bursts of ceil(138 / 6) =
        // 23, so burst indices run 0..5 and each SETORES angle gets exactly one burst.
        int porRajada = (int) Math.ceil((150 - RENTE) / (double) SETORES.length);
        for (int i = 0; i < 150; i++) {
            boolean rente = i < RENTE;
            int rajada = rente ? -1 : (i - RENTE) / porRajada;
            // Close-in capsules start about 6.37..6.87 s; burst b starts at 6.3 + 0.42·b plus up
            // to 0.5 s of jitter, so the last burst begins near 8.4 s.
            double inicio = rente ? 6.370000190734864 + r.next() * 0.50
                    : 6.300000190734863 + rajada * 0.42 + r.next() * 0.50;
            // Ejection x stays within ±6 for close-in capsules and ±14 otherwise; y within ±3.6 is
            // scaled by sqrt(1 − (2x/40)²) so the spots fill an ellipse, e.g. x = 14 keeps about
            // 71% of the height.
            double fx = (r.next() - 0.5) * (rente ? 0.30 : 0.70) * 40.0;
            double fy = (r.next() - 0.5) * 0.18 * 40.0 * Math.sqrt(Math.max(0, 1 - Math.pow(2 * fx / 40.0, 2)));
            double[] p0 = Q.naFenda(fx, fy, -1.0);                      // ponto de ejecao, logo atras da fenda
            double[] vaga;
            double[] E, p1, p2;
            if (rente) {
                // Close-in target: 6..24 to a random side, −8..14 up and 14..38 beyond F; E is
                // thrown 10..16 along w, p1 takes 60% of the side offset and 2 more height, p2
                // sits 4 beyond F at 105% of it.
                double lx = r.sinal() * r.entre(6, 24), ly = r.entre(-8, 14);
                vaga = Q.naF(lx, ly, -r.entre(14, 38));
                E = GalacticRift.add(p0, GalacticRift.mul(Q.w, r.entre(10, 16)));
                p1 = Q.naF(lx * 0.60, ly * 0.60 + 2.0, 9);
                p2 = Q.naF(lx * 1.05, ly, -4);
            } else {
                // Burst target: that burst's sector angle ±0.42 rad, radius 32..92 from the rift
                // center, squashed to 80% vertically and 0..12 ahead; dirS is the matching outward
                // direction in the rift plane.
                double th = SETORES[rajada % SETORES.length] + r.entre(-0.42, 0.42);
                double rho = 40.0 * r.entre(0.80, 2.30);
                double[] dirS = GalacticRift.norm(GalacticRift.add(GalacticRift.mul(Q.fx, Math.cos(th)),
                        GalacticRift.mul(Q.fy, Math.sin(th))));
                vaga = Q.naFenda(Math.cos(th) * rho, Math.sin(th) * rho * 0.80, r.entre(0.0, 12.0));
                // The curve leaves forward and a little outward, bends further out at p1, and
                // reaches the target from the center side, with p2 2..6 further along w.
                E = GalacticRift.add(p0, GalacticRift.add(GalacticRift.mul(Q.w, r.entre(6, 11)),
                        GalacticRift.mul(dirS, r.entre(1.0, 3.0))));
                p1 = GalacticRift.add(E, GalacticRift.add(GalacticRift.mul(Q.w, r.entre(3, 7)),
                        GalacticRift.mul(dirS, r.entre(6, 12))));
                p2 = GalacticRift.add(vaga, GalacticRift.add(GalacticRift.mul(dirS, -r.entre(4, 10)),
                        GalacticRift.mul(Q.w, r.entre(2, 6))));
            }
            Capsula c = new Capsula(); c.i = i; c.rente = rente; c.inicio = inicio;
            c.ejDe = p0; c.ejDur = r.entre(0.4, 0.6); c.ejAte = E;
            c.cam = new double[][]{ E, p1, p2, vaga };
            // Close-in flights take 25% longer, 1.75..2.63 s instead of 1.4..2.1 s.
            c.dur = r.entre(1.4, 2.1) * (rente ? 1.25 : 1.0); c.vaga = vaga;
            c.tam = r.entre(0.85, 1.15); c.giro = r.entre(-1, 1); c.fase = r.next() * 6.28; c.atraso = r.next() * 0.35;
            A.capsulas.add(c);
        }
        // SAIDA EM COLUNA: cada capsula ganha lugar numa das 10 colunas do anel, pelo angulo da vaga,
        // empilhada em profundidade.
        final int K = 10;
        double anel = 62.0; int[] cheia = new int[K];
        for (Capsula c : A.capsulas) {
            double[] rel = GalacticRift.sub(c.vaga, Q.R);
            double th = Math.atan2(GalacticRift.dot(rel, Q.fy), GalacticRift.dot(rel, Q.fx));
            if (th < 0) th += 2 * Math.PI;
            // The target's angle in the rift plane, folded into [0, 2π), picks one of K equal
            // sectors: 1.0 rad is 1.59 tenths of a turn, so column 1, centered at 0.94 rad; the %
            // K keeps an angle that rounds up to 2π in column 0.
            int col = (int) Math.floor(th / (2 * Math.PI) * K) % K;
            // j counts capsules already in that column, so each one is placed 4.6 further along fz
            // from 6 and leaves 0.06 s later; the ring radius 62 is squashed to 80% vertically
            // like the targets.
            int j = cheia[col]++;
            double ct = (col + 0.5) / K * Math.PI * 2;
            c.coluna = Q.naFenda(Math.cos(ct) * anel, Math.sin(ct) * anel * 0.80, 6.0 + 4.6 * j);
            c.atrasoColuna = 0.06 * j + c.atraso;
        }
        // frotas: 6 esquadroes que partem da fenda para vagas em volta dela.
        for (int e = 0; e < 6; e++) {
            // Squadron e starts about 6.75 + 0.45·e s plus up to 0.2, so the sixth starts near 9
            // s; its angle is the center of the e-th sixth of the circle ±0.3 rad.
            double inicio = 6.7500001907348635 + 0.45 * e + r.next() * 0.20;
            double th = ((e + 0.5) / 6.0) * Math.PI * 2 + r.entre(-0.30, 0.30);
            double[] p0 = Q.naFenda((r.next() - 0.5) * 0.5 * 40.0, (r.next() - 0.5) * 0.12 * 40.0, -1.0);
            // Target on an ellipse 44.8 wide and 34 high, 6..12 ahead; meio is the midpoint pushed
            // 10..18 along w, and tipo cycles 0, 1, 2, 0, 1, 2.
            double[] vaga = Q.naFenda(Math.cos(th) * 40.0 * 1.12, Math.sin(th) * 40.0 * 0.85, r.entre(6.0, 12.0));
            double[] meio = GalacticRift.add(GalacticRift.lerp(p0, vaga, 0.5), GalacticRift.mul(Q.w, r.entre(10, 18)));
            Esquadrao s = new Esquadrao(); s.e = e; s.inicio = inicio; s.tipo = e % 3; s.vaga = vaga;
            s.K = new Chave[]{
                    new Chave(inicio, p0, GalacticRift.mul(Q.w, 24)),
                    new Chave(inicio + 0.9, meio, null),
                    new Chave(inicio + 2.4, vaga, GalacticRift.v(0, 0, 0))          // PARA na vaga
            };
            A.esquadroes.add(s);
        }
        return A;
    }

    /**
     * p and d are null when viva is false; nasce is sm over the first 0.3 s after the start.
     */
    public record Pos(double[] p, double[] d, boolean viva, double nasce) {}

    public static Pos capsulaEm(Quadro Q, Capsula c, double t) {
        if (t < c.inicio) return new Pos(null, null, false, 0);
        double t1 = c.inicio + c.ejDur, t2 = t1 + c.dur;
        double[] p, d;
        if (t < t1) {                                                     // ejecao curta
            // Ejection uses a 1D Hermite from 0 to 1 with start slope 2.6 and end slope 0.15, so
            // the capsule bursts out and then slows: at k = 0.5, h is 0.325 + 0.5 − 0.019, about
            // 0.81 of the hop.
            double k = (t - c.inicio) / c.ejDur, m0 = 2.6, m1 = 0.15;
            double h = (k * k * k - 2 * k * k + k) * m0 + (-2 * k * k * k + 3 * k * k) + (k * k * k - k * k) * m1;
            p = GalacticRift.lerp(c.ejDe, c.ejAte, h);
            d = GalacticRift.norm(GalacticRift.sub(c.ejAte, c.ejDe));
        } else if (t < t2) {                                              // voo ate a vaga
            // Flight eases out with s = 1 − (1 − u)², fastest at launch; direction comes from a
            // 0.01 look-ahead on the curve and is then blended toward Q.w with weight sm(0.6, 1.0,
            // u), matching the hover phase, which faces Q.w.
            double u = (t - t1) / c.dur, s = 1 - (1 - u) * (1 - u);
            p = GalacticRift.bezier(c.cam, s);
            double[] q = GalacticRift.bezier(c.cam, Math.min(1, s + 0.01));
            d = GalacticRift.len(GalacticRift.sub(q, p)) > 1e-5 ? GalacticRift.norm(GalacticRift.sub(q, p)) : Q.w;
            d = GalacticRift.norm(GalacticRift.lerp(d, Q.w, GalacticRift.sm(0.6, 1.0, u)));
        } else {                                                          // paira na vaga
            // Hover bobs 0.35 along u with a per-capsule phase.
            p = GalacticRift.add(c.vaga, GalacticRift.mul(Q.u, 0.35 * Math.sin(t * 0.9 + c.fase)));
            d = Q.w;
        }
        // saida em coluna, com atraso proprio de cada capsula
        double tc = 11.489999771118164 + c.atrasoColuna;
        // This blend runs over 2.6 s on top of whatever phase gave p, so a capsule still flying is
        // pulled to its column too; the bob shrinks to 0.25.
        if (t > tc) {
            double m = ease((t - tc) / 2.6);
            p = GalacticRift.lerp(p, GalacticRift.add(c.coluna, GalacticRift.mul(Q.u, 0.25 * Math.sin(t * 0.9 + c.fase))), m);
            d = GalacticRift.norm(GalacticRift.lerp(d, Q.w, m));
        }
        return new Pos(p, d, true, GalacticRift.sm(0.0, 0.30, t - c.inicio));
    }

    public record Lider(double[] p, double[] d, boolean voando) {}

    public static Lider esquadraoEm(Quadro Q, Esquadrao e, double t) {
        if (t < e.inicio) return null;
        // Time is clamped to the last key so the leader parks at its target, then bobs 0.30 along
        // u with a phase offset by e.e; voando turns false 0.25 s before the curve ends.
        double fim = e.K[e.K.length - 1].t(), tt = Math.min(t, fim);
        double[] p = hermite(e.K, tt), q = hermite(e.K, Math.min(fim, tt + 0.05));
        double[] vv = GalacticRift.sub(q, p);
        return new Lider(t >= fim ? GalacticRift.add(p, GalacticRift.mul(Q.u, 0.30 * Math.sin(t * 1.1 + e.e))) : p,
                GalacticRift.len(vv) > 1e-3 ? GalacticRift.norm(vv) : Q.w, t < fim - 0.25);
    }


    /**
     * A vanguarda: sai de cada boca em ordem de rank e para logo a frente dela.
     */
    public record Vanguarda(double[] p, boolean voando, double alfa) {}

    public static Vanguarda vanguardaEm(Quadro Q, Boca b, int j, double t) {
        // Vanguard j leaves at 16 s plus 0.07 per rank and 0.05 per j, e.g. rank 2 and j = 1 leave
        // at 16.19 s.
        double t0 = 16.0 + b.ordem * 0.07 + j * 0.05;
        if (t < t0) return null;
        double[] de = GalacticRift.sub(b.p, GalacticRift.mul(Q.w, 1.5));
        // It travels from 1.5 behind the mouth to 4.5 + 1.6·j ahead, sideways by +1.3 for j = 1
        // and −1.3 for any other j.
        double[] ate = GalacticRift.add(b.p, GalacticRift.add(GalacticRift.mul(Q.w, 4.5 + j * 1.6),
                GalacticRift.mul(Q.s, j == 1 ? 1.3 : -1.3)));    // lados opostos: nao param no mesmo ponto
        // eout over 0.55 s; voando stays true until k reaches 0.95, about 0.35 s in.
        double k = eout((t - t0) / 0.55);
        /* desvanece entre 18,45 e 18,75 */
        return new Vanguarda(GalacticRift.lerp(de, ate, k), k < 0.95, 1.0 - GalacticRift.sm(18.45, 18.75, t));
    }


    /**
     * Camera por plano da timeline.
     */
    public record Camera(double[] pos, double[] alvo, double fov) {}

    public static Camera camera(Quadro Q, int n, int destaque, boolean temNave, double t) {
        // u is the 0..1 progress inside the current plano; W is largura (4 for one figure, 18.8
        // for seven or more) and atras pulls the camera back 2.4 when there is more than one row.
        GalacticOrbitTimeline.Plano pl = GalacticOrbitTimeline.planoEm((float) t);
        double u = (t - pl.de()) / (pl.ate() - pl.de());
        double W = largura(n), atras = n > 7 ? 2.4 : 0.0;
        int lado = Q.lado;
        switch (pl.tipo()) {
            case 0 -> {
                double k = ease(u);
                return new Camera(Q.naF(lado * (W * 0.42 + 3.2), 1.35 - 0.20 * k, 4.6 + 0.04 * W - 0.6 * k),
                        Q.naF(-lado * W * 0.12, 0.95, -1.5), 48 - 3 * k);
            }
            case 1 -> {
                // Frames a figure next to the center: with an odd count (capped at 7) the middle
                // slot is 0 and its neighbour is 2.8 away, with an even count the middle slots are
                // at ±1.4, hence the half step; a single figure uses 0.
                double k = ease(u), xj = n == 1 ? 0 : lado * 2.8 * (Math.min(n, 7) % 2 == 1 ? 1 : 0.5);
                return new Camera(Q.naF(xj + lado * 1.05, 1.95 + 0.10 * k, -2.5 + 0.4 * k),
                        GalacticRift.sub(Q.R, GalacticRift.mul(Q.s, lado * 5)), 36 - 3 * k);
            }
            case 2 -> {
                double k = ease(u);
                return new Camera(
                        Q.naF(-lado * (2.5 - 1.0 * k), 2.6 + 1.2 * k, -7.5 - atras + 5.0 * k),
                        GalacticRift.add(Q.R, GalacticRift.mul(Q.u, -3.0)), 56 - 5 * k);
            }
            case 3 -> {
                double k = ease(u);
                return new Camera(Q.naF(lado * 2.2, -3.8 + 0.4 * k, -9.0 - atras + 1.2 * k),
                        GalacticRift.lerp(Q.R, Q.naF(0, 8, 22), 0.3 + 0.15 * k), 66);
            }
            case 4 -> {
                double k = ease(u);
                // With a ship the low shot aims 35% of the way from the ship to R; otherwise it
                // looks toward the highlight, or at R while destaqueEm gives null.
                if (temNave) {
                    Nave nv = naveEm(Q, t);
                    return new Camera(Q.naF(lado * 5, -3.6 - 0.4 * k, -6.0 - atras),
                            nv != null ? GalacticRift.lerp(nv.p(), Q.R, 0.35) : Q.R, 70);
                }
                Ancora h = destaqueEm(Q, destaque, t);
                return new Camera(Q.naF(-lado * 4.5, 4.8 - 0.6 * k, -6.0 - atras),
                        h != null ? GalacticRift.lerp(h.p(), Q.F, 0.2) : Q.R, 50 - 6 * k);
            }
            case 5 -> {                                                // close no destaque parado em H
                // Splits at about 10.3 s: before it, highlight 1 gets a close shot and other
                // indices a wider one from behind H, both eased from 8.8 s; after it a tighter
                // close eases until about 11.49 s. The split time must match corte.
                double[] H = Q.naF(0, 1.2, 15);
                double fim = 10.300000190734863;
                if (t < fim && destaque == 1) {
                    double k = ease((t - 8.800000190734863) / 1.5);
                    return new Camera(Q.naF(lado * 2.6, 2.3, -1.8 + 0.6 * k),
                            GalacticRift.add(H, GalacticRift.mul(Q.u, 0.7)), 38 - 4 * k);
                }
                if (t < fim) {
                    double k = ease((t - 8.800000190734863) / 1.5);
                    return new Camera(GalacticRift.add(H, GalacticRift.add(GalacticRift.mul(Q.k, 9.0 - 1.2 * k),
                                    GalacticRift.add(GalacticRift.mul(Q.u, 2.6), GalacticRift.mul(Q.s, lado * 3.2)))),
                            GalacticRift.add(GalacticRift.lerp(H, Q.F, 0.62), GalacticRift.mul(Q.u, 0.5)), 46);
                }
                double k = ease((t - 8.800000190734863 - 1.5) / 1.1899995803833008);  // 10,3 -> 11,49
                return new Camera(Q.naF(-lado * 1.4, 1.6, 2.4 + 0.6 * k),
                        GalacticRift.add(H, GalacticRift.mul(Q.u, 0.5)), 30 - 3 * k);
            }
            case 6 -> {                                                // dois takes com corte interno
                // The internal cut at about 12.64 s must match corte; the first take eases from
                // 11.49 s to the cut, the second from the cut to about 13.73 s.
                double corte = 12.639999771118164;
                if (t < corte) {
                    double k = ease((t - 11.489999771118164) / (corte - 11.489999771118164));   // 11,49 -> 12,64
                    return new Camera(GalacticRift.add(Q.naFenda(0, 0, 27 - 3 * k),
                            GalacticRift.add(GalacticRift.mul(Q.s, lado * (17 - 2 * k)), GalacticRift.mul(Q.u, 4 + k))),
                            Q.naFenda(0, 0, 2), 54);
                }
                double k = ease((t - corte) / (13.729999542236328 - corte));
                return new Camera(GalacticRift.add(Q.naFenda(0, 0, 44 - 4 * k),
                        GalacticRift.add(GalacticRift.mul(Q.s, lado * (50 - 4 * k)),
                                GalacticRift.mul(Q.u, 18 + 3 * k))), Q.naFenda(0, 0, 14), 60);
            }
            case 7 -> {                                                // travelling lateral pela formacao
                // Sweeps from −W/2 − 0.5 to W/2 + 0.5: with seven figures W = 18.8, so x runs −9.9
                // to 9.9 while the aim follows at 60% of it.
                double k = ease(u), x = -W / 2.0 - 0.5 + (W + 1.0) * k;
                return new Camera(Q.naF(lado * x, 0.95, 3.8 + 0.08 * W), Q.naF(lado * x * 0.6, 1.3, 0), 44);
            }
            default -> {                                               // recua e sobe
                double k = ease(u);
                // Pulls back and up: side offset 7 to 14, height 2.5 to 13.5, and 8 more units of
                // depth.
                return new Camera(Q.naF(lado * (7.0 + 7.0 * k), 2.5 + 11.0 * k, -7.0 - atras - 8.0 * k),
                        GalacticRift.add(GalacticRift.lerp(Q.F, Q.R, 0.5), GalacticRift.mul(Q.u, -1.0)), 58 + 6 * k);
            }
        }
    }

    /** CORTE entre t0 e t1: muda o plano ou cruza um dos cortes internos (10,3 e 12,64). */
    public static boolean corte(double t0, double t1) {
        if (GalacticOrbitTimeline.planoEm((float) t0) != GalacticOrbitTimeline.planoEm((float) t1)) return true;
        // These match the internal splits in camera's cases 5 and 6; only a forward step with t0 <
        // c ≤ t1 reports them.
        for (double c : new double[]{ 10.300000190734863, 12.639999771118164 })
            if (t0 < c && t1 >= c) return true;
        return false;
    }


    /**
     * MERGULHO: a armada cai ao longo de Q.w, acende o fogo e desvanece. So posicao e atitude.
     */
    public record Mergulho(double[] p, double[] d, double fogo, double nasce, double carga, double td) {}

    public static Mergulho mergulhoCapsula(Quadro Q, Capsula c, Pos k, double fd) {
        // Each capsule starts its dive 2.2 × atraso later, up to 0.77 s, so the fleet does not
        // drop as one block.
        double td = fd - c.atraso * 2.2;                           // cada capsula cai na propria hora
        // Before its dive the capsule keeps the sampled pose, with carga taken from sm(−1.2, 0,
        // fd) and td reported as 0.
        if (td <= 0) return new Mergulho(k.p(), k.d(), 0.0, k.nasce(), GalacticRift.sm(-1.2, 0.0, fd), 0.0);
        // Falls 9·td² along w: 9 units after 1 s, 36 after 2 s; carga is fixed at 1 once falling.
        return new Mergulho(
                GalacticRift.add(k.p(), GalacticRift.mul(Q.w, 9.0 * td * td)),     // queda acelerada
                Q.w,
                GalacticRift.sm(0.30, 2.5, td),                    // fogo acende
                k.nasce() * (1 - GalacticRift.sm(4.5, 6.0, td)),   // desvanece
                1.0,
                td);
    }

    public record MergulhoLider(double[] p, double[] d, boolean voando, double esc) {}

    public static MergulhoLider mergulhoEsquadrao(Quadro Q, Esquadrao e, Lider h, double fd) {
        // Leader e dives 0.40 + 0.25·e s after fd = 0, so e = 5 waits 1.65 s; it falls 8·td² and
        // its scale is 1 minus sm(4.5, 6.0, td).
        double td = fd - 0.40 - e.e * 0.25;
        if (td <= 0) return new MergulhoLider(h.p(), h.d(), h.voando(), 1.0);
        return new MergulhoLider(GalacticRift.add(h.p(), GalacticRift.mul(Q.w, 8.0 * td * td)), Q.w, true,
                1.0 - GalacticRift.sm(4.5, 6.0, td));
    }

    /**
     * A nave mergulha junto, com atraso de 0,8s, e encolhe ate sumir. Devolve x,y,z,escala.
     */
    public static double[] mergulhoNave(Quadro Q, Nave nv, double fd) {
        // The ship falls more slowly, 5·td² after a 0.8 s delay, and its scale is driven by fd
        // itself, not td.
        double td = Math.max(0.0, fd - 0.80);
        double[] p = GalacticRift.add(nv.p(), GalacticRift.mul(Q.w, 5.0 * td * td));
        return new double[]{ p[0], p[1], p[2], 1.0 - GalacticRift.sm(6.5, 9.0, fd) };
    }


    /**
     * Camera do ceu que ROMPE: dois takes com corte seco em 4,3s.
     */
    public static Camera cameraRompe(Quadro Q, double t) {
        int lado = Q.lado;
        if (t < 4.300000190734863) {
            // k stays 0 until 0.8 s and reaches 1 at 4.3 s (0.8 + 3.5), exactly at the cut; p
            // grows from 0 to 0.04 over the first 1.2 s and shifts the position by at most 0.12
            // forward and 0.24 sideways.
            double k = ease((t - 1.2000000476837158 + 0.4) / 3.5000001430511474);
            double p = 0.04 * Math.min(1.0, t / 1.2000000476837158);
            return new Camera(emR(Q, lado, 25 + 45 * k - 3 * p, 95 - 8 * k - 6 * p, 12 - 2 * k),
                    emR(Q, lado, 45 + 75 * k, 0, 0), 58 + 4 * k);
        }
        // Second take eases from 4.3 to 10.5 s; corteRompe uses the same 4.3 s threshold.
        double k = ease((t - 4.300000190734863) / 6.199999809265137);
        return new Camera(emR(Q, lado, 60 + 25 * k, 40 - 6 * k, -25 + 3 * k),
                emR(Q, lado, 150 + 20 * k, 0, 60), 64 - 4 * k);
    }

    /** R + Q.w*w + Q.s*lado*s + Q.u*u: (frente, lado, altura). */
    private static double[] emR(Quadro Q, int lado, double w, double s, double u) {
        // Sideways offsets are multiplied by lado, so both takes mirror with the frame's side.
        return GalacticRift.add(Q.R, GalacticRift.add(GalacticRift.mul(Q.w, w),
                GalacticRift.add(GalacticRift.mul(Q.s, lado * s), GalacticRift.mul(Q.u, u))));
    }

    /** o corte seco do rompe, em 4,3s. */
    public static boolean corteRompe(double t0, double t1) {
        // Only a forward step across 4.3 s counts as the cut.
        return t0 < 4.300000190734863 && t1 >= 4.300000190734863;
    }
}
