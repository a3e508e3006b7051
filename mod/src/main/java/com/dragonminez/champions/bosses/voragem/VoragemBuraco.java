/*
 * Builds the vertex stream for a black-hole effect from a Cena filled in by the caller, writing
 * four vertices per quad to a Saida. montar calls tipo(0) before the horizon shadow and tipo(1)
 * before everything after it. Each texture region is a rectangle of one 2048x1024 atlas, and sizes
 * come from pixel constants scaled by the Cena's size factors. The Cena also holds scratch vectors
 * that montar and its helpers overwrite, so one Cena must not feed two montar calls at the same
 * time. The detail level reduces arc segments, disk planes and spark count.
 */
package com.dragonminez.champions.bosses.voragem;

/**
 * Monta os quads do buraco negro (sombra, halo, disco, lente, jatos, aneis, arco da coroa,
 * olhos e faiscas) e os entrega, vertice a vertice, a uma {@link Saida}.
 */
public final class VoragemBuraco {
    private VoragemBuraco() {}

    /**
     * Turns a pixel rectangle into normalized {u0, v0, u1, v1}, e.g. DISCO reg(0, 200, 800, 800)
     * gives {0, 0.1953, 0.3906, 0.9766}.
     */
    private static float[] reg(int x, int y, int w, int h) {
        return new float[]{x / 2048.0F, y / 1024.0F, (x + w) / 2048.0F, (y + h) / 1024.0F};
    }

    public static final float[] ARCO = reg(0, 0, 2048, 128);
    public static final float[] JATO = reg(0, 128, 2048, 64);
    public static final float[] DISCO = reg(0, 200, 800, 800);
    public static final float[] ANEL = reg(808, 200, 512, 512);
    public static final float[] HALO = reg(1328, 200, 256, 256);
    public static final float[] SOMBRA = reg(1592, 200, 256, 256);
    public static final float[] PRESO = reg(1328, 464, 384, 384);
    public static final float[] RISCO = reg(1720, 464, 256, 48);
    public static final float[] AURA = reg(1720, 520, 256, 256);

    /**
     * Divisors applied to a target radius to get a quad's half-size, making the quad larger than
     * the radius itself, e.g. HZ_PX 111 / 0.955 gives a horizon quad of half-size 116.2 at sHz 1.
     */
    private static final double R0 = 0.46;
    private static final double RSOMBRA = 0.955;
    private static final double RPRESO = 0.86;
    private static final double RAURA = 0.3;
    public static final double HZ_PX = 111.0;
    public static final double ANEL_PX = 114.0;
    public static final double DISCO_PX = 400.0;

    /**
     * Tables indexed by detail level: SEG rows are {upper, lower} lens arc segments, where 0 drops
     * the lower arc at level 2; FAISCAS is the spark count and ARCO_COROA the crown arc segments.
     */
    public static final int NIVEIS = 3;
    public static final int MAX_FAISCAS = 28;
    private static final int[][] SEG = {{28, 14}, {18, 10}, {10, 0}};
    private static final int[] FAISCAS = {28, 14, 0};
    private static final int[] ARCO_COROA = {20, 12, 8};

    // por faisca: angulo inicial, fase, altura e velocidade, de um gerador congruente com semente fixa
    private static final double[][] FA = new double[MAX_FAISCAS][4];

    static {
        // The fixed seed makes every run produce the same sparks. The 31-bit mask over 2^31 - 1
        // keeps r within [0, 1], so the angle falls in [0, 2 pi], the height in [-1, 1] and the
        // speed in [0.07, 0.15].
        long seed = 12345L;
        for (int i = 0; i < MAX_FAISCAS; i++) {
            for (int k = 0; k < 4; k++) {
                seed = (seed * 1103515245L + 12345L) & 0x7fffffffL;
                double r = seed / 2.147483647E09;
                FA[i][k] = k == 0 ? r * Math.PI * 2.0
                        : k == 1 ? r : k == 2 ? (r - 0.5) * 2.0 : 0.07 + 0.08 * r;
            }
        }
    }

    // fatias do jato: inicio/fim ao longo do comprimento, largura e alfa em cada ponta
    private static final double[] JF0 = {0.0, 0.22, 0.6};
    /**
     * The slices join end to end. Each slice's end width and alpha equal the next slice's start,
     * e.g. JW1[0] = JW0[1] = 0.8. The last slice ends at alpha 0, so the jet fades out at its tip.
     */
    private static final double[] JF1 = {0.22, 0.6, 1.0};
    private static final double[] JW0 = {0.42, 0.8, 1.0};
    private static final double[] JW1 = {0.8, 1.0, 1.3};
    private static final double[] JA0 = {0.85, 1.0, 0.6};
    private static final double[] JA1 = {1.0, 0.6, 0.0};

    /**
     * Receives quads as runs of four v calls. tipo switches mode between groups.
     */
    public interface Saida {
        void tipo(int t);
        void v(double x, double y, double z, float u, float vv, float r, float g, float b, float a);
    }

    /**
     * A textured square in the plane spanned by ex and ez around c. raio sets its size, k is its
     * alpha, and azul selects a bluish tint instead of a warm one.
     */
    public static final class Anel {
        public final double[] c = new double[3];
        public final double[] ex = new double[3];
        public final double[] ez = new double[3];
        public double raio;
        public double k;
        public boolean azul;
    }

    /**
     * eixo is the direction from the disk center, comp the far end along it, s the scale of width
     * and start offset, and k the alpha; a jet with k <= 0.003 is skipped.
     */
    public static final class Jato {
        public final double[] eixo = new double[3];
        public double comp;
        public double s;
        public double k;
    }

    /**
     * The public fields are caller inputs. The package-private arrays are scratch space
     * overwritten on each montar call. kSup and kInf scale the upper and lower lens arc widths.
     * bandas multiplies the alpha of the disk, lens, halo and sparks. giroA and giroB are angles
     * in degrees.
     */
    public static final class Cena {
        public final double[] c = new double[3];
        public final double[] cam = new double[3];
        public final double[] n = {0, 1, 0};
        public double sDisco, sHz, sLente;
        public double kSup = 1, kInf = 1, bandas = 1;
        public double giroA, giroB;
        public double t;
        public final Jato[] jatos = {new Jato(), new Jato()};
        public final Anel[] presos = {new Anel(), new Anel(), new Anel()};
        public final Anel coroa = new Anel();
        public final double[] arcoC = new double[3];
        public final double[] arcoX = new double[3];
        public final double[] arcoY = new double[3];
        public double arcoS;
        public final double[][] olhoC = new double[2][3];
        public final double[] olhoS = new double[2];
        public int nivel;
        final double[][] p = new double[4][3];
        final double[] t1 = new double[3];
        final double[] t2 = new double[3];
        final double[] e1 = new double[3];
        final double[] e2 = new double[3];
        final double[] vw = new double[3];
        final double[] rt = new double[3];
        final double[] up = new double[3];
        final double[] wd = new double[3];
    }

    private static double sat(double x) { return x < 0 ? 0 : (x > 1 ? 1 : x); }

    /**
     * Smoothstep from e0 to e1. With e0 > e1 it falls instead of rising, e.g. ss(194, 150, th) is
     * 1 up to 150 and 0 from 194.
     */
    private static double ss(double e0, double e1, double x) {
        double tt = sat((x - e0) / (e1 - e0));
        return tt * tt * (3 - 2 * tt);
    }

    private static double lerp(double a, double b, double tt) { return a + (b - a) * tt; }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    private static void cross(double[] out, double[] a, double[] b) {
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        out[0] = x; out[1] = y; out[2] = z;
    }

    /**
     * Normalizes in place and returns the old length. Below 1e-9 it leaves the vector unchanged
     * and returns 0, which callers test to detect a degenerate direction.
     */
    private static double norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (l < 1e-9) return 0;
        v[0] /= l; v[1] /= l; v[2] /= l;
        return l;
    }

    /**
     * Corners must come in order, with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1).
     */
    private static void quad(Saida s, double[][] p, float[] uv, float r, float g, float b, float a) {
        s.v(p[0][0], p[0][1], p[0][2], uv[0], uv[1], r, g, b, a);
        s.v(p[1][0], p[1][1], p[1][2], uv[2], uv[1], r, g, b, a);
        s.v(p[2][0], p[2][1], p[2][2], uv[2], uv[3], r, g, b, a);
        s.v(p[3][0], p[3][1], p[3][2], uv[0], uv[3], r, g, b, a);
    }

    /**
     * Camera-facing square built from rt and up, so montar must set those first. Nearly
     * transparent or tiny quads are skipped.
     */
    private static void cartaz(Saida s, Cena c, double px, double py, double pz, double meio, float[] uv,
                               float r, float g, float b, double a) {
        if (a <= 0.003 || meio <= 1e-6) return;
        for (int i = 0; i < 4; i++) {
            double sx = (i == 0 || i == 3) ? -meio : meio;
            double sy = i < 2 ? -meio : meio;
            c.p[i][0] = px + c.rt[0] * sx + c.up[0] * sy;
            c.p[i][1] = py + c.rt[1] * sx + c.up[1] * sy;
            c.p[i][2] = pz + c.rt[2] * sx + c.up[2] * sy;
        }
        quad(s, c.p, uv, r, g, b, (float) a);
    }

    /**
     * Half-size is raio / RPRESO, e.g. raio 86 gives 100. invert negates both offsets, which emits
     * the same square with its corners, and so its texture, turned half a turn.
     */
    private static void anelPlano(Saida s, Cena c, Anel a, float r, float g, float b, double alpha, boolean invert) {
        if (alpha <= 0.003 || a.raio <= 1e-5) return;
        double rq = a.raio / RPRESO, gz = invert ? -1 : 1;
        for (int i = 0; i < 4; i++) {
            double x = (i == 0 || i == 3) ? -rq * gz : rq * gz;
            double z = (i < 2 ? -rq : rq) * gz;
            c.p[i][0] = a.c[0] + a.ex[0] * x + a.ez[0] * z;
            c.p[i][1] = a.c[1] + a.ex[1] * x + a.ez[1] * z;
            c.p[i][2] = a.c[2] + a.ex[2] * x + a.ez[2] * z;
        }
        quad(s, c.p, PRESO, r, g, b, (float) alpha);
    }

    /**
     * As ph goes from 0 to 1, the radius shrinks from 540 to 128 times sDisco, the angle winds by
     * 6.5 ph^2 and the height decays as (1 - ph)^2. E.g. ph 0.5 gives radius 540 - 412 * 0.42,
     * about 367.
     */
    private static void faisca(Cena c, double[] fa, double ph, double[] out) {
        double rad = lerp(540, 128, Math.pow(ph, 1.25)) * c.sDisco;
        double ang = fa[0] + 6.5 * ph * ph + Math.toRadians(c.giroB) * 0.2;
        double h = fa[2] * 70.0 * (1 - ph) * (1 - ph) * c.sDisco;
        double ca = Math.cos(ang) * rad, sa = Math.sin(ang) * rad;
        out[0] = c.c[0] + c.e1[0] * ca + c.e2[0] * sa + c.n[0] * h;
        out[1] = c.c[1] + c.e1[1] * ca + c.e2[1] * sa + c.n[1] * h;
        out[2] = c.c[2] + c.e1[2] * ca + c.e2[2] * sa + c.n[2] * h;
    }

    public static void montar(Cena c, Saida s) {
        double[] C = c.c, N = c.n, vw = c.vw, up = c.up, rt = c.rt, e1 = c.e1, e2 = c.e2, wd = c.wd, lp = c.t1, lv = c.t2;
        double t = c.t;
        // Clamps out-of-range levels, e.g. nivel 5 becomes 2.
        int nivel = Math.max(0, Math.min(NIVEIS - 1, c.nivel));

        vw[0] = c.cam[0] - C[0]; vw[1] = c.cam[1] - C[1]; vw[2] = c.cam[2] - C[2];
        double dist = norm(vw);
        // With the camera at the center there is no view direction, so nothing is emitted and tipo
        // is never called.
        if (dist < 0.001) return;
        double cosVN = dot(N, vw);
        // edge is 0 when the disk is seen face-on and 1 when it is seen edge-on.
        double edge = 1 - Math.abs(cosVN);

        // up = N - cosVN * vw, invertido quando a camera esta abaixo do plano do disco.
        up[0] = N[0] - cosVN * vw[0]; up[1] = N[1] - cosVN * vw[1]; up[2] = N[2] - cosVN * vw[2];
        // When the view is along N, the projection vanishes and world up is used instead.
        if (norm(up) < 1e-4) { up[0] = 0; up[1] = 1; up[2] = 0; }
        if (cosVN < 0) { up[0] = -up[0]; up[1] = -up[1]; up[2] = -up[2]; }
        // rt = up x vw gives the billboard's horizontal axis.
        cross(rt, up, vw); norm(rt);
        // base do disco
        boolean vt = Math.abs(N[0]) > 0.9;
        lp[0] = vt ? 0 : 1; lp[1] = 0; lp[2] = vt ? 1 : 0;
        cross(e1, N, lp); norm(e1); cross(e2, N, e1);
        // direcao lateral do disco vista da camera, usada no sombreamento
        cross(wd, vw, N);

        // camEyes rises from 0 at distance 10 to 1 at 44; camSpec rises from 0 at 85 to 1 at 180.
        double camEyes = ss(10, 44, dist);
        double camSpec = ss(85, 180, dist);

        // 1) sombra do horizonte
        s.tipo(0);
        if (c.sHz > 1e-5) {
            cartaz(s, c, C[0], C[1], C[2], HZ_PX * c.sHz / RSOMBRA, SOMBRA, 0, 0, 0, 1.0);
        }

        // 2) halo atras do disco
        s.tipo(1);
        {
            // Pushes the halo behind the center, away from the camera, e.g. lz = 1.2 at sDisco
            // 0.08. camEyes hides it when the camera is closer than 10.
            double lz = 1.2 * c.sDisco / 0.08;
            cartaz(s, c, C[0] - vw[0] * lz, C[1] - vw[1] * lz, C[2] - vw[2] * lz,
                    330.0 * c.sDisco * (1 + camSpec * 0.7),
                    HALO, 1.0f, 0.74f, 0.40f, (0.34 + camSpec * 0.3) * camEyes * c.bandas);
        }

        // 3) disco de acrecao: um ou dois quads girados no plano, sombreados pela direcao lateral
        if (c.sDisco > 1e-5 && c.bandas > 0.003) {
            // The coarsest level keeps only the first plane.
            int planos = nivel == NIVEIS - 1 ? 1 : 2;
            for (int plane = 0; plane < planos; plane++) {
                double r = DISCO_PX * c.sDisco * (plane == 1 ? 1.07 : 1.0);
                // Corners sit at radius r times sqrt 2, 45 degrees off ang, so the square's
                // half-side is r.
                double ang = Math.toRadians(plane == 0 ? c.giroA : c.giroB + 77) + Math.PI / 4.0;
                float ban = (float) ((plane == 0 ? 1.0 : 0.62) * c.bandas);
                for (int tri = 0; tri < 4; tri++) {
                    double a = ang + tri * Math.PI / 2.0;
                    double ca = Math.cos(a) * 1.41421356, sa = Math.sin(a) * 1.41421356;
                    double px = e1[0] * ca + e2[0] * sa, py = e1[1] * ca + e2[1] * sa, pz = e1[2] * ca + e2[2] * sa;
                    // Brightness is 0.66 plus up to 0.24 times the corner's projection on wd, so
                    // it ranges between 0.42 and 0.90.
                    double f2 = 0.66 + 0.24 * (px * wd[0] + py * wd[1] + pz * wd[2]);
                    float cc = (float) f2;
                    s.v(C[0] + px * r, C[1] + py * r, C[2] + pz * r,
                            tri == 0 || tri == 3 ? DISCO[0] : DISCO[2], tri < 2 ? DISCO[1] : DISCO[3], cc, cc, cc, ban);
                }
            }
        }

        // 4) arcos da lente — base deslocada em direcao a camera, nao no centro do disco
        if (c.sLente > 1e-5 && c.bandas > 0.003) {
            double bl = 116 * c.sLente, beamDist = 0.6 * c.sLente / 0.08;
            double ux = C[0] + vw[0] * beamDist, uy = C[1] + vw[1] * beamDist, uz = C[2] + vw[2] * beamDist;
            double fg = -dot(rt, wd);
            for (int side = 0; side < 2; side++) {
                // side 0 is the upper arc and side 1 the lower; a level with 0 segments skips that
                // side.
                int segs = SEG[nivel][side];
                if (segs == 0) continue;
                double kk = side == 1 ? c.kInf : c.kSup;
                // Edge-on views widen the band, e.g. side 0 with edge 1, kk 1, sLente 1 and
                // camSpec 0 gives 186.
                double bw = (side == 1 ? 12 + 50 * edge : 36 + 150 * Math.pow(edge, 0.8)) * kk * c.sLente
                        * (1 + 0.7 * camSpec);
                double ba = side == 1 ? 0.62 * (0.3 + 0.7 * edge) : 0.96 * (0.4 + 0.6 * edge);
                ba *= c.bandas;
                double sg = side == 1 ? -1.0 : 1.0;
                // Texture scroll over time, in opposite directions for the two sides.
                double us = c.t * (side == 1 ? 0.05 : 0.035) * sg;
                float pu = 0, pv = 0, pr = 0;
                double pLx = 0, pLy = 0, pLz = 0, pRx = 0, pRy = 0, pRz = 0;
                for (int j = 0; j <= segs; j++) {
                    // th sweeps from -14 to 194 degrees. The sign sg mirrors the lower arc
                    // downward, and the outer radius grows only where sin is positive.
                    double th = -14 + 208.0 * j / segs;
                    double tr = Math.toRadians(th), ca = Math.cos(tr), sa2 = Math.sin(tr) * sg;
                    double ir = bl + bw * Math.pow(Math.max(0.0, Math.sin(tr)), 0.75) + 3 * c.sLente;
                    // Alpha is 0 at both ends of the sweep and full between 30 and 150 degrees.
                    float al = (float) (ba * ss(-14, 30, th) * ss(194, 150, th));
                    float fa2 = (float) (0.8 + 0.2 * ca * fg);
                    float v = (float) (us + tr / Math.PI * 0.75);
                    double dx = rt[0] * ca + up[0] * sa2, dy = rt[1] * ca + up[1] * sa2, dz = rt[2] * ca + up[2] * sa2;
                    double iLx = ux + dx * bl, iLy = uy + dy * bl, iLz = uz + dz * bl;
                    double oRx = ux + dx * ir, oRy = uy + dy * ir, oRz = uz + dz * ir;
                    // Builds a strip: the first step only stores its edge, and each later step
                    // closes one quad against the stored edge, so segs steps give segs quads.
                    if (j > 0) {
                        s.v(pLx, pLy, pLz, pu, ARCO[1], pr, pr, pr, pv);
                        s.v(pRx, pRy, pRz, pu, ARCO[3], pr, pr, pr, pv);
                        s.v(oRx, oRy, oRz, v, ARCO[3], fa2, fa2, fa2, al);
                        s.v(iLx, iLy, iLz, v, ARCO[1], fa2, fa2, fa2, al);
                    }
                    pu = v; pv = al; pr = fa2;
                    pLx = iLx; pLy = iLy; pLz = iLz; pRx = oRx; pRy = oRy; pRz = oRz;
                }
            }
        }

        // 4b) anel de fotons da lente
        if (c.sLente > 1e-5) {
            // Photon ring, moved toward the camera by 0.9 at sLente 0.08.
            double bc = 0.9 * c.sLente / 0.08;
            cartaz(s, c, C[0] + vw[0] * bc, C[1] + vw[1] * bc, C[2] + vw[2] * bc,
                    ANEL_PX * c.sLente / R0, ANEL, 1, 1, 1, 1.0);
        }

        // 5) brilho da lente visto de longe
        if (camSpec > 0.003 && c.sLente > 1e-5 && c.bandas > 0.2) {
            // deslocado em direcao a camera e encolhido para manter o tamanho aparente
            double dOff = Math.min(dist * 0.6, 48 * c.sLente / 0.08), rk = (dist - dOff) / dist;
            double lx = C[0] + vw[0] * dOff, ly = C[1] + vw[1] * dOff, lz = C[2] + vw[2] * dOff;
            cartaz(s, c, lx, ly, lz, ANEL_PX * c.sLente / RAURA * rk, AURA, 1, 0.80f, 0.46f, 0.6 * camSpec);
            cartaz(s, c, lx, ly, lz, ANEL_PX * c.sLente / R0 * rk, ANEL, 1, 1, 1, 0.9 * camSpec);
        }

        // 6) jatos relativistas
        for (Jato j : c.jatos) {
            if (j.k <= 0.003) continue;
            double[] eix = j.eixo;
            // Width runs along eix x vw. A jet pointing straight at the camera has no width
            // direction and is skipped.
            cross(lp, eix, vw);
            if (norm(lp) < 1e-4) continue;
            for (int side = 0; side < 2; side++) {
                // Two layers: a wide tinted sheath of 84 and a narrow white core of 26, times s.
                double w = (side == 1 ? 26 : 84) * j.s;
                double uo = -c.t * (side == 1 ? 0.5 : 0.3);
                double e0 = 96 * j.s, ab = side == 1 ? 0.95 : 0.7;
                for (int sl = 0; sl < 3; sl++) {
                    double w0 = JW0[sl] * w, w1 = JW1[sl] * w;
                    // Slices start 96 * s from the center and end at comp.
                    double c0 = e0 + (j.comp - e0) * JF0[sl];
                    double c1 = e0 + (j.comp - e0) * JF1[sl];
                    float a0 = (float) (JA0[sl] * j.k * ab), a1 = (float) (JA1[sl] * j.k * ab);
                    // u advances with distance along the jet and scrolls over time.
                    float u0 = (float) (uo + c0 / (j.s * 1500)), u1 = (float) (uo + c1 / (j.s * 1500));
                    float rr0 = side == 1 ? 1 : (float) lerp(0.80, 0.5, JF0[sl]);
                    float gg0 = side == 1 ? 1 : (float) lerp(0.86, 0.6, JF0[sl]);
                    float rr1 = side == 1 ? 1 : (float) lerp(0.80, 0.5, JF1[sl]);
                    float gg1 = side == 1 ? 1 : (float) lerp(0.86, 0.6, JF1[sl]);
                    s.v(C[0] + eix[0] * c0 - lp[0] * w0, C[1] + eix[1] * c0 - lp[1] * w0, C[2] + eix[2] * c0 - lp[2] * w0,
                            u0, JATO[1], rr0, gg0, 1, a0);
                    s.v(C[0] + eix[0] * c0 + lp[0] * w0, C[1] + eix[1] * c0 + lp[1] * w0, C[2] + eix[2] * c0 + lp[2] * w0,
                            u0, JATO[3], rr0, gg0, 1, a0);
                    s.v(C[0] + eix[0] * c1 + lp[0] * w1, C[1] + eix[1] * c1 + lp[1] * w1, C[2] + eix[2] * c1 + lp[2] * w1,
                            u1, JATO[3], rr1, gg1, 1, a1);
                    s.v(C[0] + eix[0] * c1 - lp[0] * w1, C[1] + eix[1] * c1 - lp[1] * w1, C[2] + eix[2] * c1 - lp[2] * w1,
                            u1, JATO[1], rr1, gg1, 1, a1);
                }
            }
        }

        // 7) aneis presos e coroa (as duas faces) + 8) arco da coroa
        for (Anel r : c.presos) {
            // Each trapped ring uses its own alpha k; only the tint depends on azul.
            if (r.azul) anelPlano(s, c, r, 0.62f, 0.8f, 1.0f, r.k, false);
            else anelPlano(s, c, r, 1.0f, 0.94f, 0.8f, r.k, false);
        }
        // The crown is drawn twice, once turned by invert and with a paler tint.
        anelPlano(s, c, c.coroa, 1.0f, 0.86f, 0.5f, 0.95, false);
        anelPlano(s, c, c.coroa, 1.0f, 0.95f, 0.8f, 0.8, true);
        if (c.arcoS > 1e-5) {
            int segs = ARCO_COROA[nivel];
            // The crown arc sweeps 14 to 166 degrees in the arcoX/arcoY plane. Its width grows
            // from 30 to 114 times arcoS as sin^1.5, and its alpha fades in over 14 to 46 degrees
            // and out over 134 to 166.
            double r0 = 432.0 * c.arcoS, uo = c.t * 0.03;
            float pv = 0;
            double pLx = 0, pLy = 0, pLz = 0, pRx = 0, pRy = 0, pRz = 0;
            float pu = 0;
            for (int j = 0; j <= segs; j++) {
                double th = 14 + 152.0 * j / segs, tr = Math.toRadians(th), ca = Math.cos(tr), sa = Math.sin(tr);
                double rr = r0 + (30 + 84 * Math.pow(sa, 1.5)) * c.arcoS;
                float v = (float) (0.95 * ss(14, 46, th) * ss(166, 134, th));
                float uu = (float) (uo + tr / Math.PI * 0.6);
                double dx = c.arcoX[0] * ca + c.arcoY[0] * sa, dy = c.arcoX[1] * ca + c.arcoY[1] * sa, dz = c.arcoX[2] * ca + c.arcoY[2] * sa;
                double iLx = c.arcoC[0] + dx * r0, iLy = c.arcoC[1] + dy * r0, iLz = c.arcoC[2] + dz * r0;
                double oRx = c.arcoC[0] + dx * rr, oRy = c.arcoC[1] + dy * rr, oRz = c.arcoC[2] + dz * rr;
                if (j > 0) {
                    s.v(pLx, pLy, pLz, pu, ARCO[1], 1, 1, 1, pv);
                    s.v(pRx, pRy, pRz, pu, ARCO[3], 1, 1, 1, pv);
                    s.v(oRx, oRy, oRz, uu, ARCO[3], 1, 1, 1, v);
                    s.v(iLx, iLy, iLz, uu, ARCO[1], 1, 1, 1, v);
                }
                pu = uu; pv = v; pLx = iLx; pLy = iLy; pLz = iLz; pRx = oRx; pRy = oRy; pRz = oRz;
            }
        }

        // 9) olhos
        for (int o = 0; o < 2; o++) {
            // Each eye is a dim wide glow under a bright small core, both from HALO.
            if (c.olhoS[o] <= 1e-5) continue;
            double[] O = c.olhoC[o];
            cartaz(s, c, O[0], O[1], O[2], 62.0 * c.olhoS[o], HALO, 1.0f, 0.80f, 0.45f, 0.42);
            cartaz(s, c, O[0], O[1], O[2], 24.0 * c.olhoS[o], HALO, 1.0f, 0.97f, 0.88f, 1.0);
        }

        // 10) faiscas espiralando para dentro do disco
        if (c.sDisco > 1e-5 && c.bandas > 0.2) {
            int f = FAISCAS[nivel];
            for (int i = 0; i < f; i++) {
                double[] fa = FA[i];
                // ph wraps into [0, 1) while t is non-negative. The tail sits at an earlier phase
                // clamped at 0, e.g. ph 0.5 puts the tail at 0.43.
                double ph = (fa[1] + t * fa[3]) % 1.0;
                faisca(c, fa, ph, lp);
                faisca(c, fa, Math.max(0, ph - 0.045 - 0.05 * ph), lv);
                c.p[0][0] = lp[0] - lv[0]; c.p[0][1] = lp[1] - lv[1]; c.p[0][2] = lp[2] - lv[2];
                // Width direction = streak direction x view. A streak seen end-on is skipped.
                cross(c.p[1], c.p[0], vw);
                if (norm(c.p[1]) < 1e-5) continue;
                // Half-width grows from 5 to 10 times sDisco as the spark falls inward.
                double lw = (5 + 5 * ph) * c.sDisco;
                double ux = c.p[1][0] * lw, uy = c.p[1][1] * lw, uz = c.p[1][2] * lw;
                double ph2 = ph * ph;
                // Fades in over phase 0 to 0.12 and out over 0.9 to 1.
                float al = (float) (0.9 * ss(0.0, 0.12, ph) * ss(1.0, 0.9, ph) * c.bandas);
                float cc = (float) lerp(0.5, 0.93, ph2);
                float hot = (float) (lerp(0.75, 0.7, ph2) * (1 - 0.5 * Math.sin(Math.PI * ph)));
                s.v(lv[0] - ux, lv[1] - uy, lv[2] - uz, RISCO[0], RISCO[1], 1, cc, hot, al);
                s.v(lv[0] + ux, lv[1] + uy, lv[2] + uz, RISCO[0], RISCO[3], 1, cc, hot, al);
                s.v(lp[0] + ux, lp[1] + uy, lp[2] + uz, RISCO[2], RISCO[3], 1, cc, hot, al);
                s.v(lp[0] - ux, lp[1] - uy, lp[2] - uz, RISCO[2], RISCO[1], 1, cc, hot, al);
            }
        }
    }

    /** Nivel de simplificacao pela distancia; {@code frente} sobe um nivel (maximo NIVEIS - 1). */
    public static int nivel(double dist, boolean frente) {
        // Beyond 190 the level is 2 and beyond 110 it is 1. E.g. dist 150 with frente gives min(2,
        // 2) = 2.
        int n = dist > 190 ? 2 : (dist > 110 ? 1 : 0);
        return Math.min(NIVEIS - 1, frente ? n + 1 : n);
    }
}
