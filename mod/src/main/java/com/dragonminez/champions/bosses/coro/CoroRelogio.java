/*
 * Maps between clock seconds and clip time, and picks the start of the tower fall in nanoseconds.
 */
package com.dragonminez.champions.bosses.coro;

public final class CoroRelogio {

    public static final long SINCRONIA_MS = 500L;

    public static final double TORRES_ATRASO_S = 1.2;

    private CoroRelogio() {}

    public static double inicioDoClipe(double agoraS, double animTime, double speed) {
        // A near-zero speed falls back to 1.0, avoiding division by zero; now 10, animTime 2,
        // speed 2 gives a start of 9.
        double velocidade = Math.abs(speed) < 1.0E-6 ? 1.0 : speed;
        return agoraS - animTime / velocidade;
    }

    public static double tempoDoClipe(double agoraS, double inicioS, double speed) {
        return Math.max(0.0, (agoraS - inicioS) * speed);
    }

    public static long inicioDaQueda(long agoraNs, double torresAtraso) {
        // Below 2.0 the start lies 60 s in the past; otherwise it is 1.2 s ahead.
        return torresAtraso < 2.0 ? agoraNs - 60_000_000_000L
                : agoraNs + 1_200_000_000L;
    }
}
