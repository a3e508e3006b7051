package com.dragonminez.champions.invasao.chefes;

import java.util.ArrayDeque;
import java.util.Deque;

/** Regras puras do dano por fração vinculadas aos chefes da invasão. */
public final class InvasaoDanoRegra {
    public static final double FRACAO_MAX = 0.95D;

    private InvasaoDanoRegra() {}

    /** Converte o poder do golpe em fração e a limita pelo teto da categoria. */
    public static double fracaoGolpe(double poderEfetivo, double porPoder, double teto) {
        // Any non-finite or non-positive input gives 0, meaning no damage.
        if (!Double.isFinite(poderEfetivo) || !Double.isFinite(porPoder)
                || !Double.isFinite(teto) || poderEfetivo <= 0.0D
                || porPoder <= 0.0D || teto <= 0.0D) return 0.0D;
        // FRACAO_MAX keeps a single hit at or below 95% even if teto is higher.
        return Math.min(Math.min(poderEfetivo * porPoder, teto), FRACAO_MAX);
    }

    /** Fração fixa com a mesma barreira global. */
    public static double fracaoFixa(double fracao, double teto) {
        return fracaoGolpe(1.0D, fracao, teto);
    }

    /** Teto móvel numa janela de tempo real. */
    public static final class Janela {
        private final Deque<double[]> golpes = new ArrayDeque<>();

        /**
         * Entries are {timeMs, fraction}. Expired ones (age ≥ window) go first, then min(pedida,
         * max − used) is granted. With max 0.3, used 0.25 and a request of 0.1, the grant is 0.05.
         * Zero grants are not recorded, and a non-positive window or max disables the limit.
         */
        public double caber(long agoraMs, long janelaMs, double max, double pedida) {
            if (!Double.isFinite(pedida) || pedida <= 0.0D) return 0.0D;
            if (janelaMs <= 0L || !Double.isFinite(max) || max <= 0.0D) return pedida;
            while (!golpes.isEmpty() && agoraMs - (long) golpes.peekFirst()[0] >= janelaMs) {
                golpes.pollFirst();
            }
            double usado = 0.0D;
            for (double[] g : golpes) usado += g[1];
            double permitido = Math.max(0.0D, Math.min(pedida, max - usado));
            if (permitido > 0.0D) golpes.addLast(new double[]{agoraMs, permitido});
            return permitido;
        }

        public double usado(long agoraMs, long janelaMs) {
            double usado = 0.0D;
            // Nothing is pruned here; entries are only filtered by age.
            for (double[] g : golpes) if (agoraMs - (long) g[0] < janelaMs) usado += g[1];
            return usado;
        }
    }
}
