/*
 * Timing and geometry helpers for the executor_queda fall scene. They turn ticks into
 * milliseconds, elapsed time into 0..1 progress, and progress into the height of a rising cut.
 */
package com.dragonminez.champions.bosses.executor;

/** Tempos e corte da cena de queda do Executor. */
public final class ExecutorQueda {

    public static final String CENA = "executor_queda";
    public static final int TIQUES_PADRAO = 120;
    public static final double ALTURA_PX = 128d;
    public static final double SEGURA = 0.15;

    private ExecutorQueda() {}

    /**
     * Ticks are clamped to at least 1 at 50 ms each, so 120 ticks give 6000 ms.
     */
    public static long duracaoMs(int tiques) { return Math.max(1, tiques) * 50L; }

    public static boolean temQueda(boolean vitoria) { return vitoria; }

    public static double progresso(long inicioMs, long duracaoMs, long agoraMs) {
        if (duracaoMs <= 0) return 1.0;
        double u = (double) (agoraMs - inicioMs) / duracaoMs;
        return u < 0 ? 0 : (u > 1 ? 1 : u);
    }

    public static boolean acabou(long inicioMs, long duracaoMs, long agoraMs) {
        return agoraMs - inicioMs >= duracaoMs;
    }

    /** Altura do corte (px com origem no pivô) por progresso, com ease após a espera inicial. */
    public static double corte(double u) {
        // The first SEGURA of progress holds the cut still, and the rest is rescaled, clamped and
        // smoothstepped. Example: u=0.575 gives eu=0.5, which easing leaves at 0.5, so the cut is
        // at -4+69=65.
        double eu = u <= SEGURA ? 0.0 : (u - SEGURA) / (1.0 - SEGURA);
        eu = eu < 0 ? 0 : (eu > 1 ? 1 : eu);
        eu = eu * eu * (3.0 - 2.0 * eu);
        return -4.0 + eu * 138.0;
    }

    public static boolean apagada(double baixoPx, double altoPx, double u) {
        return corte(u) >= ((baixoPx + altoPx) / 2.0);
    }

    public static boolean visivel(boolean chaveViva, boolean corpoNoMundo, double u) {
        return chaveViva && corpoNoMundo && u >= 0.0 && u < 1.0;
    }
}
