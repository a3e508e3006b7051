/*
 * Fixed 50 ms simulation steps, 20 per second, with conversions between steps, seconds and
 * per-step rates.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

public final class Tempo {
    public static final int PASSO_MS = 50;
    public static final int PASSOS_POR_SEGUNDO = 1000 / PASSO_MS;
    public static final int MAX_PASSOS_POR_TIQUE = 5;

    private Tempo() {}

    /**
     * Rounds to the nearest step, so 1.23 s gives 25.
     */
    public static int passos(double segundos) {
        return (int) Math.round(segundos * PASSOS_POR_SEGUNDO);
    }

    public static double segundos(long passos) {
        return passos / (double) PASSOS_POR_SEGUNDO;
    }

    public static double bps(double blocosPorPasso) {
        return blocosPorPasso * PASSOS_POR_SEGUNDO;
    }

    public static double radPorPasso(double grausPorSegundo) {
        return Math.toRadians(grausPorSegundo) / PASSOS_POR_SEGUNDO;
    }

    /**
     * Clamps a step count to the range 0..5 per tick.
     */
    public static int limitar(int passos) {
        return Math.max(0, Math.min(MAX_PASSOS_POR_TIQUE, passos));
    }
}
