package com.dragonminez.champions.bosses.comum;

public interface BossDistanciaAoCorpo {

    /**
     * Returns the squared distance, so compare it against a squared radius, for example one built
     * with quadrado.
     */
    double dist2AoCorpo(double x, double y, double z);

    /** Quadrado seguro: NaN segue NaN, valores enormes viram infinito e negativos viram zero. */
    static double quadrado(double d) {
        if (Double.isNaN(d)) {
            return Double.NaN;
        }
        if (d >= Double.MAX_VALUE) {
            return Double.POSITIVE_INFINITY;
        }
        return d <= 0d ? 0d : d * d;
    }
}
