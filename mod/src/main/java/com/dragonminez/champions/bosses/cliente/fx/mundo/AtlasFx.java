/*
 * Builds procedural RGBA byte textures from sine-hash value noise. It makes three: a 512×512 atlas
 * of sixteen 128-pixel smoke puffs, a 64×64 opaque stone tile, and a 64×64 white mask whose veins
 * exist only in alpha. Pixels are four bytes each, stored row by row. Each builder returns a new
 * array, and the builders share no state.
 */
package com.dragonminez.champions.bosses.cliente.fx.mundo;

public final class AtlasFx {

    public static final int LADO = 512;
    public static final int CEL = 128;
    public static final int PEDRA = 64;

    private AtlasFx() {}

    /**
     * Value noise: the four lattice hashes, each in [0,1), are blended with the cubic fade
     * a²(3−2a), so the result stays within [0,1).
     */
    private static double rr(double x, double y) {
        double i = Math.floor(x), j = Math.floor(y), a = x - i, b = y - j;
        double A = a * a * (3 - 2 * a), B = b * b * (3 - 2 * b);
        return (h(i, j) * (1 - A) + h(i + 1, j) * A) * (1 - B) + (h(i, j + 1) * (1 - A) + h(i + 1, j + 1) * A) * B;
    }

    private static double h(double p, double q) {
        double v = Math.sin(p * 127.1 + q * 311.7) * 43758.5453;
        return v - Math.floor(v);
    }

    /**
     * Four octaves whose weights sum to 1.0, so the result keeps the range of rr.
     */
    private static double fb(double x, double y) {
        return rr(x, y) * 0.5 + rr(x * 2.1 + 3.7, y * 2.1 + 1.3) * 0.28
                + rr(x * 4.3 + 9.1, y * 4.3 + 5.2) * 0.15 + rr(x * 8.7 + 2.2, y * 8.7 + 7.7) * 0.07;
    }

    public static byte[] fumaca() {
        int n = CEL, w = LADO;
        byte[] d = new byte[w * w * 4];
        // Cell c sits at column c%4 and row c/4 of the atlas, so c=5 starts at (128,128); sx and
        // sy shift the noise so each puff differs.
        for (int c = 0; c < 16; c++) {
            int ox = (c % 4) * n, oy = (c / 4) * n;
            double sx = c * 7.31, sy = c * 3.17;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                double u = ((x + 0.5) / n * 2 - 1), v = ((y + 0.5) / n * 2 - 1);
                double d0 = den(u, v, sx, sy);
                double dn = d0 * d0 * (3 - 2 * d0);
                double up = den(u, v - 0.14, sx, sy), dw = den(u, v + 0.14, sx, sy);
                // Lighting for red: density 0.14 lower in v minus density 0.14 higher, plus 0.55;
                // equal samples give 0.55, and the result is clamped to [0,1].
                double luz = Math.max(0, Math.min(1, 0.55 + (dw - up) * 1.1));
                int o = ((oy + y) * w + ox + x) * 4;
                d[o] = (byte) (luz * 255);
                d[o + 1] = (byte) (fb(u * 6.3 + sx + 3.1, v * 6.3 + sy + 8.7) * 255);
                d[o + 2] = (byte) (dn * dn * 255);
                d[o + 3] = (byte) (dn * 255);
            }
        }
        return d;
    }

    /**
     * At the centre with noise 0.5, t is 1 and t/0.55 clamps to 1; at radius 1 it is 0, so each
     * puff fades out by the cell edge with a noisy border.
     */
    private static double den(double u, double v, double sx, double sy) {
        double r = Math.hypot(u, v);
        double f = fb(u * 2.2 + sx, v * 2.2 + sy);
        double t = (1.0 - r) + (f - 0.5) * 1.15;
        return Math.max(0, Math.min(1, t / 0.55));
    }

    private static double v3(double x, double y, double z) {
        double i = Math.floor(x), j = Math.floor(y), k = Math.floor(z);
        double a = x - i, b = y - j, c = z - k;
        a = a * a * (3 - 2 * a); b = b * b * (3 - 2 * b); c = c * c * (3 - 2 * c);
        return FxMat.lerp(
                FxMat.lerp(FxMat.lerp(h3(i, j, k), h3(i + 1, j, k), a),
                        FxMat.lerp(h3(i, j + 1, k), h3(i + 1, j + 1, k), a), b),
                FxMat.lerp(FxMat.lerp(h3(i, j, k + 1), h3(i + 1, j, k + 1), a),
                        FxMat.lerp(h3(i, j + 1, k + 1), h3(i + 1, j + 1, k + 1), a), b), c);
    }
    private static double h3(double x, double y, double z) {
        double v = Math.sin(x * 127.1 + y * 311.7 + z * 74.7) * 43758.5453;
        return v - Math.floor(v);
    }

    public static byte[] pedra() {
        int n = PEDRA;
        byte[] d = new byte[n * n * 4];
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            double g = v3(x * 0.32, y * 0.32, 1.7);
            double det = v3(x * 1.02, y * 1.02, 5.1);
            double rampa = g * 0.65 + det * 0.35;
            double k = FxMat.ss(0.25, 0.8, rampa);
            int o = (y * n + x) * 4;
            // Each channel is scaled by 3.2 before the cast; the brightest, 0.30·255·3.2 ≈ 245,
            // stays below 256.
            d[o] = (byte) (FxMat.lerp(0.075, 0.30, k) * 255 * 3.2);
            d[o + 1] = (byte) (FxMat.lerp(0.060, 0.24, k) * 255 * 3.2);
            d[o + 2] = (byte) (FxMat.lerp(0.055, 0.20, k) * 255 * 3.2);
            d[o + 3] = (byte) 255;
        }
        return d;
    }

    public static byte[] veias() {
        int n = PEDRA;
        byte[] d = new byte[n * n * 4];
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            // 1−|2n−1| peaks where the noise equals 0.5, and the 34th power keeps only that ridge:
            // 0.9 becomes about 0.028, which leaves thin lines.
            double vei = Math.pow(1.0 - Math.abs(2.0 * v3(x * 0.16, y * 0.16, 9.3) - 1.0), 34.0);
            int o = (y * n + x) * 4;
            d[o] = d[o + 1] = d[o + 2] = (byte) 255;
            d[o + 3] = (byte) (Math.min(1.0, vei) * 255);
        }
        return d;
    }
}
