/*
 * Pure math with no shared state beyond constant colour arrays. It picks a light source, either
 * the stage one from solPalco or the sky one from ceu, and eases a direction with dirSol and norm.
 * ndc projects a direction onto a camera basis, and raios turns the projection into a strength, a
 * screen position and a colour. A gold source can override the result when it is brighter.
 */
package com.dragonminez.champions.colheita.amanhecer;

public final class AmRaiosCalc {

    private AmRaiosCalc() {}

    public static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /**
     * Smoothstep 3u²−2u³ on u clamped to [0,1], e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static double ss(double u) {
        u = clamp(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    public record Fonte(double[] dir, double k, float[] cor) {}

    public static final float[] COR_SOL = {1.0f, 0.62f, 0.30f};
    public static final float[] COR_ECLIPSE = {0.6f, 0.25f, 1.0f};
    public static final float[] COR_OURO = {1.0f, 0.68f, 0.26f};

    static final double[] PALCO_OURO = {1.0, 0.62, 0.30};
    static final double[] PALCO_AZUL = {0.32, 0.55, 1.0};

    /**
     * Strength is zero from t = 16 on and scales by 1 − inverno, e.g. forca 1, inverno 0.5, t 10
     * gives 0.8·0.5 = 0.4. Colour blends PALCO_OURO toward PALCO_AZUL by azul, so azul 0.5 gives
     * (0.66, 0.585, 0.65).
     */
    public static Fonte solPalco(double[] dir, double forca, double azul,
                                 double inverno, double t) {
        double ativo = (t < 16.0 ? 1.0 : 0.0) * (1.0 - inverno);
        double k = clamp(forca * 0.8, 0, 1) * ativo;
        float[] cor = new float[3];
        for (int i = 0; i < 3; i++) {
            cor[i] = (float) (PALCO_OURO[i] + (PALCO_AZUL[i] - PALCO_OURO[i]) * azul);
        }
        return new Fonte(dir, k, cor);
    }

    /**
     * Above sol 0.05 the sun direction and colour are used at strength sol; otherwise the
     * solEscuro direction is used at 0.55 of eclipse.
     */
    public static Fonte ceu(double sol, double[] dirSol, double eclipse, double[] solEscuro) {
        return sol > 0.05
                ? new Fonte(dirSol, sol, COR_SOL)
                : new Fonte(solEscuro, eclipse * 0.55, COR_ECLIPSE);
    }

    /**
     * Blends sol0 toward sol1 with smoothstep easing and then normalizes, so sol 0 gives sol0 as a
     * unit vector.
     */
    public static double[] dirSol(double[] sol0, double[] sol1, double sol) {
        double w = ss(sol);
        return norm(new double[]{
                sol0[0] + (sol1[0] - sol0[0]) * w,
                sol0[1] + (sol1[1] - sol0[1]) * w,
                sol0[2] + (sol1[2] - sol0[2]) * w
        });
    }

    public static double[] norm(double[] d) {
        double m = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        // A near-zero vector cannot be divided by its length, so a fixed unit vector is returned
        // instead.
        if (m < 1e-12) return new double[]{0, 0, -1};
        return new double[]{d[0] / m, d[1] / m, d[2] / m};
    }

    public static final class Raios {
        public double k;

        public double[] pos = {0.5, 0.5};

        public double[] solTela = {0.5, 0.6};

        public float[] cor = {1.0f, 0.7f, 0.4f};
    }

    /**
     * Strength fades in as dirDotFrente rises from 0.1 to 0.5 and fades out as max(|ndcX|,|ndcY|)
     * goes from 0.6 to 1.6. E.g. k 1, dot 0.3 and ndc (0.8, 0) give 0.5·0.8 = 0.4. pos maps NDC
     * [-1,1] to [0,1].
     */
    public static Raios raios(Fonte f, double ndcX, double ndcY, double dirDotFrente,
                              double ouro, double[] ouroPos) {
        Raios out = new Raios();
        if (f != null) {
            double k = f.k();
            out.k = dirDotFrente > 0.1
                    ? k * ss((dirDotFrente - 0.1) / 0.4) * clamp(1.6 - Math.max(Math.abs(ndcX), Math.abs(ndcY)), 0.0, 1.0)
                    : 0.0;
            // Valor não finito vira fonte apagada (k=0).
            if (!Double.isFinite(out.k)) out.k = 0.0;
            out.pos = new double[]{fin(ndcX * 0.5 + 0.5), fin(ndcY * 0.5 + 0.5)};
            // The colour is cloned so that callers editing Raios.cor do not change the source or
            // the shared constants.
            out.cor = f.cor().clone();

            out.solTela = new double[]{
                    clamp(fin(ndcX * 0.5 + 0.5), -0.5, 1.5),
                    clamp(fin(ndcY * 0.5 + 0.5), -0.5, 1.5)};
        }
        // Applies even when f is null, and takes over whenever 0.45·ouro exceeds the computed
        // strength. ouroPos is copied as given.
        if (ouro > 0.001 && ouro * 0.45 > out.k && ouroPos != null) {
            out.k = ouro * 0.45;
            out.pos = new double[]{ouroPos[0], ouroPos[1]};
            out.cor = COR_OURO.clone();
        }
        return out;
    }

    /**
     * Divides camera-space x and y by depth and by tanYdois, and x also by aspecto. A depth near
     * zero becomes ±1e-9 with its sign kept, and exactly zero becomes +1e-9. Negative depth flips
     * the signs, which raios offsets through dirDotFrente.
     */
    public static double[] ndc(double[] d, double[] right, double[] up, double[] fwd,
                               double tanYdois, double aspecto) {
        double dx = dot(d, right), dy = dot(d, up), dz = dot(d, fwd);
        if (Math.abs(dz) < 1e-9) dz = dz < 0 ? -1e-9 : 1e-9;
        return new double[]{dx / dz / (tanYdois * aspecto), dy / dz / tanYdois};
    }

    static double dot(double[] p, double[] q) {
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
    }

    /**
     * NaN becomes 0, and infinities and huge values are clamped to ±1e6.
     */
    static double fin(double v) {
        return Double.isNaN(v) ? 0.0 : clamp(v, -1e6, 1e6);
    }
}
