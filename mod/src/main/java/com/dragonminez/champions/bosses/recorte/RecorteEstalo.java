/*
 * Computes an eased snap turn. Given a total step in degrees and the seconds elapsed, it returns
 * how far the rotation has gone. The motion has three phases: a small wind-up against the turn, a
 * fast snap that overshoots, and a settle that swings the overshoot back to exactly the step. The
 * phase lengths 0.22 + 0.14 + 0.70 add to the 1.06 s that duracao returns.
 */
package com.dragonminez.champions.bosses.recorte;

public final class RecorteEstalo {

    private RecorteEstalo() {}

    public static final double ANTECIPA_S = 0.22;

    /**
     * Wind-up depth is 12% of the step, capped at 10 degrees. For a 90 degree step, 10.8 is capped
     * to 10.
     */
    private static final double RECUO_FRACAO = 0.12;
    private static final double RECUO_MAX = 10.0;

    public static final double ESTALO_S = 0.14;

    /**
     * Overshoot is 8% of the step, capped at 7 degrees. For a 90 degree step, 7.2 is capped to 7.
     */
    private static final double PASSA_FRACAO = 0.08;
    private static final double PASSA_MAX = 7.0;

    /**
     * Keyframes of the settle phase give times in seconds and overshoot multipliers. The full
     * overshoot swings to 45% under the step, then 15% over, then zero at 0.70.
     */
    private static final double[] ASSENTA_T = {0.0, 0.22, 0.46, 0.70};
    private static final double[] ASSENTA_K = {1.00, -0.45, 0.15, 0.00};

    public static final double ASSENTA_S = 0.70;

    public static final double MINIMO_GRAUS = 6.0;

    // Antecipa + estalo + assenta, in seconds.
    public static double duracao() {
        // This is a literal, so it must be kept equal to ANTECIPA_S + ESTALO_S + ASSENTA_S if any
        // of those change.
        return 1.06;
    }

    public static double somEm() {
        return ANTECIPA_S;
    }

    public static double curva(double passoGraus, double tSeg) {
        // The negated test also catches NaN times. A zero step or a time at or before zero yields
        // no rotation.
        if (!(tSeg > 0.0) || passoGraus == 0.0) return 0.0;
        if (tSeg >= duracao()) return passoGraus;

        double sinal = Math.signum(passoGraus);
        double passo = Math.abs(passoGraus);
        double recuo = Math.min(RECUO_MAX, passo * RECUO_FRACAO);
        double passa = Math.min(PASSA_MAX, passo * PASSA_FRACAO);

        if (tSeg < ANTECIPA_S) {
            double u = tSeg / ANTECIPA_S;
            // Eases from 0 to -recuo, moving the opposite way to the step.
            return -sinal * recuo * su(u);
        }

        double depois = tSeg - ANTECIPA_S;
        if (depois < ESTALO_S) {
            double u = 1.0 - depois / ESTALO_S;
            // Cubic ease-out from -recuo at the start of the snap to passo + passa at its end.
            // With a 90 degree step it runs from -10 to 97.
            return sinal * (-recuo + (passo + passa + recuo) * (1.0 - u * u * u));
        }

        double dentro = depois - ESTALO_S;

        // The loop stops at i = 2 at most, so ASSENTA_T[i + 1] is always in range. Since tSeg <
        // 1.06 here, dentro stays below 0.70.
        int i = 0;
        for (; i < ASSENTA_T.length - 2; i++) {
            if (dentro < ASSENTA_T[i + 1]) break;
        }

        double u = su((dentro - ASSENTA_T[i]) / (ASSENTA_T[i + 1] - ASSENTA_T[i]));
        // Interpolates the overshoot multiplier between keyframes. For passo 90, passa 7 and
        // dentro 0.22: i = 1 and u = 0, so the result is 90 + 7 × -0.45 = 86.85.
        return sinal * (passo + passa * (ASSENTA_K[i] + (ASSENTA_K[i + 1] - ASSENTA_K[i]) * u));
    }

    /**
     * Smoothstep on x clamped to [0, 1]. Its slope is zero at both ends, so each phase joins the
     * next without a jump in speed.
     */
    private static double su(double x) {
        double u = x < 0.0 ? 0.0 : (x > 1.0 ? 1.0 : x);
        return u * u * (3.0 - 2.0 * u);
    }
}
