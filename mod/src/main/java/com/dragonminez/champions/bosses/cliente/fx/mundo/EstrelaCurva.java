/*
 * Builds a spline path that ends at an impact point, plus the timing that moves along it. Seven
 * keys give tau, azimuth, elevation and distance from a point V, set at a fixed offset from the
 * impact and rotated by yaw. em interpolates azimuth, elevation and log distance with Catmull-Rom
 * splines. Static helpers turn countdown or fall seconds into tau, and a yaw search turns the path
 * until sampled views stay high and angled away from the sun line.
 */
package com.dragonminez.champions.bosses.cliente.fx.mundo;

public final class EstrelaCurva {

    private static final double[][] CHAVES = {
            {-14.00, -1.30,  1.25, 16000},
            {-9.80,  -1.00,  1.08, 9000},
            {-4.65,  -0.20,  0.84, 3600},
            {-1.80,   0.20,  0.75, 1150},
            {-0.30,   0.72,  0.68, 230},
            {-0.07,   0.86,  0.68, 175},
            {0.00,    0.00,  0.00, 0},
    };

    private static final double REF_X = -71.5, REF_Y = -43.0, REF_Z = 90.0;

    public final double[] impacto;
    private final double vx, vy, vz;
    private final double[][] k;

    public static final double TAU_ACENDE = -5.25;
    public static final double TAU_JOGO = -4.65;

    public static final double FINAL_S = 2.85;

    /**
     * The final key is rebuilt as the direction and length from V to the impact, so em(0) lands
     * exactly on the impact for any yaw; with yaw 0, V is the impact plus (−71.5, −43, 90).
     * Distances are kept as logs floored at 0.001.
     */
    public EstrelaCurva(double ix, double iy, double iz, double yawGraus) {
        this.impacto = new double[]{ix, iy, iz};
        double a = Math.toRadians(yawGraus);
        double c = Math.cos(a), s = Math.sin(a);
        this.vx = ix + REF_X * c + REF_Z * s;
        this.vy = iy + REF_Y;
        this.vz = iz - REF_X * s + REF_Z * c;
        double r = FxMat.len(REF_X, REF_Y, REF_Z);
        this.k = new double[CHAVES.length][];
        for (int i = 0; i < CHAVES.length; i++) {
            double[] q = CHAVES[i];
            k[i] = new double[]{q[0], q[1] + a, q[2], Math.log(Math.max(0.001, q[3]))};
        }
        double[] fim = k[k.length - 1];
        fim[1] = Math.atan2(REF_Z, -REF_X) + a;
        fim[2] = Math.asin(-REF_Y / r);
        fim[3] = Math.log(r);
    }

    private static double catm(double a, double b, double c, double d, double u) {
        return 0.5 * (2 * b + (-a + c) * u
                + (2 * a - 5 * b + 4 * c - d) * u * u
                + (-a + 3 * b - 3 * c + d) * u * u * u);
    }

    public double[] ref() { return new double[]{vx, vy, vz}; }

    /**
     * tau is clamped to [−14, 0], and the segment is the first whose end key is not earlier, with
     * neighbour keys clamped at both ends; tau −3 falls between −4.65 and −1.8 with u ≈ 0.58.
     */
    public void em(double tau, double[] out) {
        double t = Math.min(0.0, Math.max(-14.0, tau));
        int i = 0, n = k.length;
        while (i < n - 2 && t > k[i + 1][0]) i++;
        double[] a = k[Math.max(0, i - 1)], b = k[i], c = k[i + 1], d = k[Math.min(n - 1, i + 2)];
        double u = (t - b[0]) / (c[0] - b[0]);
        double az = catm(a[1], b[1], c[1], d[1], u);
        double el = catm(a[2], b[2], c[2], d[2], u);
        double r = Math.exp(catm(a[3], b[3], c[3], d[3], u));
        out[0] = vx + Math.cos(az) * Math.cos(el) * r;
        out[1] = vy + Math.sin(el) * r;
        out[2] = vz - Math.sin(az) * Math.cos(el) * r;
    }
    public double[] em(double tau) { double[] o = new double[3]; em(tau, o); return o; }

    /**
     * Unit vector from the current point back toward where the path was 0.03 earlier.
     */
    public double[] direcaoAtras(double tau) {
        double[] a = em(tau - 0.03), b = em(tau);
        return FxMat.norm(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    /**
     * Over a long countdown, tau moves from −5.25 at the start to −4.65 when FINAL_S remain. In
     * the last 2.85 s it is −1.8 minus the time left, giving −4.65 at 2.85 and −1.8 at zero, so
     * the two pieces meet.
     */
    public static double tauPressagio(double restanteS, double totalS) {
        double r = Math.max(0.0, restanteS);
        if (r <= FINAL_S || totalS <= FINAL_S)
            return -1.8 - Math.min(r, FINAL_S);
        return TAU_JOGO - (TAU_JOGO - TAU_ACENDE) * FxMat.sat((r - FINAL_S) / (totalS - FINAL_S));
    }

    /**
     * Follows fall time one-to-one until 0.75 s before impact, then closes the last 0.30 linearly
     * to 0. With imp 2.25, t 0 gives −1.8, where tauPressagio ends, and t 1.875 gives −0.15.
     */
    public static double tauQueda(double t, double imp) {
        double corte = Math.max(0.0, imp - 0.75);
        if (t < corte) return t - corte - 0.30;
        if (t < imp) return -0.30 * (imp - t) / Math.max(1e-6, imp - corte);
        return 0.0;
    }

    public static double crescimento(double restanteS, double totalS) {
        if (totalS <= FINAL_S || restanteS <= FINAL_S) return 1.00;
        return FxMat.lerp(1.00, 0.85, FxMat.sat((restanteS - FINAL_S) / (totalS - FINAL_S)));
    }

    /**
     * Uses the same search and spline as em but needs no instance, since yaw leaves distance
     * unchanged; the last key uses the REF length.
     */
    public static double raioDeV(double tau) {
        double t = Math.min(0.0, Math.max(-14.0, tau));
        double r0 = FxMat.len(REF_X, REF_Y, REF_Z);
        int n = CHAVES.length, i = 0;
        double[] ls = new double[n];
        for (int j = 0; j < n; j++) ls[j] = Math.log(Math.max(0.001, j == n - 1 ? r0 : CHAVES[j][3]));
        while (i < n - 2 && t > CHAVES[i + 1][0]) i++;
        double u = (t - CHAVES[i][0]) / (CHAVES[i + 1][0] - CHAVES[i][0]);
        return Math.exp(catm(ls[Math.max(0, i - 1)], ls[i], ls[i + 1], ls[Math.min(n - 1, i + 2)], u));
    }

    /**
     * Shifts dayTime back a quarter day, wraps it to [0,1), and mixes two thirds linear with one
     * third cosine ease: 6000 gives 0 and 18000 gives 0.5.
     */
    public static double celeste(long dayTime) {
        double d = dayTime / 24000.0 - 0.25;
        d -= Math.floor(d);
        double c = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (d * 2.0 + c) / 3.0;
    }

    /**
     * 0 points straight up and 0.5 straight down, within the x-y plane.
     */
    public static double[] sol(double celeste) {
        double a = celeste * 2.0 * Math.PI;
        return new double[]{-Math.sin(a), Math.cos(a), 0.0};
    }

    static final double[] TAUS_CEU = {-5.25, -5.00, -4.65, -4.20, -3.60, -3.00, -2.50, -2.10, -1.80, -1.50};

    static final double[] TAUS_LONGE = {-5.25, -5.00, -4.65, -4.20, -3.60, -3.00, -2.50, -2.10, -1.80};

    public static final double ALTURA_MIN = 15.0;

    public static double[][] olhosDaZona(double ix, double iy, double iz, double raio) {
        double r = 0.7 * raio;
        return new double[][]{
                {ix, iy + 2.0, iz},
                {ix + r, iy + 2.0, iz},
                {ix - r, iy + 2.0, iz},
                {ix, iy + 2.0, iz + r},
                {ix, iy + 2.0, iz - r}};
    }

    public static double[][] olhosDeLonge(double ix, double iy, double iz) {
        double A = 1150.0, H = 85.0;
        return new double[][]{
                {ix + A, iy + H, iz}, {ix - A, iy + H, iz}, {ix, iy + H, iz + A}, {ix, iy + H, iz - A}};
    }

    public static double[] folga(EstrelaCurva c, double[][] olhos, double[][] sois) {
        return folga(c, olhos, sois, TAUS_CEU);
    }

    /**
     * Returns the smallest angle in degrees between any sampled direction and any sun line, then
     * the lowest elevation seen. The absolute cosine also counts the opposite direction, so the
     * angle is at most 90, and empty inputs leave 90.
     */
    public static double[] folga(EstrelaCurva c, double[][] olhos, double[][] sois, double[] taus) {
        double maxCos = 0.0, minEl = 90.0;
        double[] p = new double[3];
        for (double tau : taus) {
            c.em(tau, p);
            for (double[] o : olhos) {
                double[] d = FxMat.norm(p[0] - o[0], p[1] - o[1], p[2] - o[2]);
                minEl = Math.min(minEl, Math.toDegrees(Math.asin(FxMat.clamp(d[1], -1.0, 1.0))));
                for (double[] s : sois)
                    maxCos = Math.max(maxCos, Math.abs(d[0] * s[0] + d[1] * s[1] + d[2] * s[2]));
            }
        }
        return new double[]{Math.toDegrees(Math.acos(Math.min(1.0, maxCos))), minEl};
    }

    public static double[] folgaComSol(double ix, double iy, double iz,
                                       double yaw, double raioZona, double[] celestes) {
        double[][] sois = new double[celestes.length][];
        for (int i = 0; i < celestes.length; i++) sois[i] = sol(celestes[i]);
        EstrelaCurva c = new EstrelaCurva(ix, iy, iz, yaw);
        double[] z = folga(c, olhosDaZona(ix, iy, iz, raioZona), sois, TAUS_CEU);
        double[] f = folga(c, olhosDeLonge(ix, iy, iz), sois, TAUS_LONGE);
        return new double[]{z[0], z[1], f[0], f[1]};
    }

    /**
     * Tries offsets 0, +2.5, −2.5, … up to +180 and −177.5, skipping −180. Offsets that meet
     * minGraus near the zone and ALTURA_MIN from both eye sets score 1000 plus the far angle
     * capped at minGraus; others score their zone angle. Strict improvement keeps the smallest
     * offset on ties.
     */
    public static double giroLongeDoSol(double ix, double iy, double iz, double yaw,
                                        double raioZona, double[] celestes, double minGraus) {
        if (minGraus <= 0 || celestes == null || celestes.length == 0) return 0.0;
        double melhor = 0.0, nota = -1e9;
        for (int k = 0; k <= 144; k++) {
            double g = k == 0 ? 0.0 : ((k + 1) / 2) * 2.5 * (k % 2 == 1 ? 1 : -1); // 0, +2.5, -2.5, +5, -5, …
            if (g <= -180.0) continue;
            double[] f = folgaComSol(ix, iy, iz, yaw + g, raioZona, celestes);
            boolean serve = f[0] >= minGraus && f[1] >= ALTURA_MIN && f[3] >= ALTURA_MIN;
            double n = serve ? 1000.0 + Math.min(f[2], minGraus) : f[0];
            if (n > nota + 1e-9) { nota = n; melhor = g; }
        }
        return melhor;
    }

    /**
     * Gives yaw as atan2(−dx, dz) and pitch as positive above the horizontal, both in degrees,
     * from the eye to the path point at tau.
     */
    public double[] rumo(double tau, double[] olho) {
        double[] p = em(tau);
        double dx = p[0] - olho[0], dy = p[1] - olho[1], dz = p[2] - olho[2];
        return new double[]{
                Math.toDegrees(Math.atan2(-dx, dz)),
                Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)))};
    }
}
