package com.dragonminez.champions.bosses.leviata.cliente;

/**
 * Os 21 centros de origem dos grupos do estouro, em px, na mesma ordem de {@code LeviataQuebra.NOMES}.
 */
final class LeviataQuebraCentros {
    private LeviataQuebraCentros() {}

    /**
     * Row i belongs to group i of LeviataQuebra.NOMES, and the trailing labels are only a reminder
     * of that. The values are px, which matriz divides by 16, so v9's z of 1831.35 px is about
     * 114.5 blocks.
     */
    static final float[][] CENTROS = new float[][]{
            {0.000f, 11.230f, -8.360f}, // cranio
            {21.210f, 25.320f, -92.350f}, // msr
            {-21.210f, 25.320f, -92.350f}, // msl
            {-21.210f, -14.270f, -93.420f}, // mil
            {21.210f, -14.270f, -93.420f}, // mir
            {0.000f, 5.920f, -107.350f}, // gar
            {-58.670f, -3.840f, 22.490f}, // ant_l
            {55.270f, -2.100f, 22.940f}, // ant_r
            {-0.750f, -0.430f, 97.990f}, // v1
            {-3.740f, 0.210f, 292.970f}, // v2
            {-6.860f, -1.270f, 448.920f}, // v3
            {-117.810f, -140.510f, 293.230f}, // b1l
            {108.090f, -134.170f, 291.470f}, // b1r
            {-11.130f, -7.980f, 643.730f}, // v4
            {-148.280f, -164.550f, 605.330f}, // b2l
            {121.660f, -163.440f, 590.870f}, // b2r
            {-44.350f, -16.400f, 874.210f}, // v5
            {-142.780f, -12.000f, 1084.340f}, // v6
            {-285.440f, 12.710f, 1267.710f}, // v7
            {-385.960f, 42.900f, 1430.720f}, // v8
            {-322.680f, 69.130f, 1831.350f}, // v9
    };
}
