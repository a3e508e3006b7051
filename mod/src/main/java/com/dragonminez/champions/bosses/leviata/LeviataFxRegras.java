/*
 * Timing windows and parameters for the boss's visual effects, keyed by program number and
 * evaluated from the current time tc and the program start t0. Programs without a rule get false,
 * -1 or null.
 */
package com.dragonminez.champions.bosses.leviata;

public final class LeviataFxRegras {
    public static final double RESTO_FEIXE = 2.6;
    public static final double RESTO_SOPRO = 2.84;

    public static final double[][] NOS_MAO = {
            {0.0,  -55.0, -46.0},
            {-20.0, -60.0, -30.0},
            { 20.0, -60.0, -30.0},
            { 0.0,  -40.0,   6.0},
    };

    public static final double[][] NOS_CAUDA = {
            {0.0,   0.0,  40.0},
            {-20.0, 0.0,  60.0},
            { 20.0, 0.0,  60.0},
    };

    public static final double[] FAISCA_MAO   = {8.0, -40.0, 26.0};

    public static final double[] FAISCA_CAUDA = {0.0, 0.0, 40.0};

    private LeviataFxRegras() {}

    /**
     * Only programs 1 and 10 leave a remnant: with program 1 and t0 = 5, it holds for tc in [5,
     * 7.6).
     */
    public static boolean restoVivo(int programa, double tc, double t0) {
        if (tc < t0) return false;
        if (programa == 1) return tc < t0 + RESTO_FEIXE;
        if (programa == 10) return tc < t0 + RESTO_SOPRO;
        return false;
    }

    public static boolean explodePeca(int estadoNoInicio) {
        return estadoNoInicio == 0;
    }

    /**
     * No lower bound, so this is also true before t0.
     */
    public static boolean brilhoMaoCauda(double tc, double t0) {
        return tc < t0 + 0.88;
    }

    /**
     * Half-open window: with t0 = 1, true for tc in [1.20, 1.72).
     */
    public static boolean estilhacoMaoCauda(double tc, double t0) {
        return tc >= t0 + 0.20 && tc < t0 + 0.72;
    }

    /**
     * The zone case wins over the program: `zona` gives 1.55 even for program 10 with `sopro` of 2
     * or more.
     */
    public static double kPF(int programa, int sopro, boolean zona) {
        if (zona) return 1.55;
        if (programa == 10 && sopro >= 2) return 1.10;
        return 0.55;
    }

    /**
     * True for one fifteenth of a second from `instantePB`: program 10 with t0 = 3 gives [3,
     * 3.0667). Programs without an instant never fire.
     */
    public static boolean impactoPB(int programa, double tc, double t0) {
        double inst = instantePB(programa, t0);
        if (inst < 0) return false;
        return tc >= inst && tc < inst + 0.06666666666666667;
    }

    /**
     * Program 5 uses a fixed 2.2 regardless of t0; -1 marks programs without an instant.
     */
    public static double instantePB(int programa, double t0) {
        if (programa == 5) return 2.2;
        if (programa == 10) return t0;

        return -1;
    }

    /**
     * Returns a three-value array whose first value is a start time. Programs 5 and 12 use fixed
     * starts, and program 6 starts 0.34 after t0.
     */
    public static double[] tranco(int programa, double t0) {
        return switch (programa) {
            case 1 -> new double[]{t0, 0.9, 0.05};
            case 3 -> new double[]{t0, 1.6, 0.035};
            case 5 -> new double[]{2.2, 1.9, 0.04};
            case 6 -> new double[]{t0 + 0.34, 1.5, 0.055};
            case 10 -> new double[]{t0, 1.2, 0.045};
            case 12 -> new double[]{0.0, 0.8, 0.04};
            default -> null;
        };
    }
}
