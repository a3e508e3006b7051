/*
 * Pure functions of time that give small sine-based offsets for an idle breathing motion, with
 * phase delays by index so the motion travels along a chain.
 */
package com.dragonminez.champions.bosses.leviata;

public final class LeviataVida {

    private LeviataVida() {}

    public static double respira(double t) {
        return Math.sin(t * 0.62);
    }

    public static double cabecaX(double t, double escala) {
        return respira(t - 0.5) * 0.010 * escala;
    }

    public static double vertebraY(int indice, double t, double amp, double fator) {
        // Each later vertebra lags by 0.42 radians of phase and swings a little wider.
        return Math.sin(t * 0.50 - indice * 0.42) * (0.004 + 0.0011 * indice) * amp * fator;
    }

    public static double vertebraX(int indice, double t, double amp, double fator) {
        double base = Math.sin(t * 0.37 - indice * 0.31 + 1.3) * (0.002 + 0.0006 * indice) * amp * fator;
        double torce = 0;
        if (indice <= 6) {
            // Extra sway applies only for indices up to 6, scaled from 1 at index 1 down to 1/6 at
            // index 6.
            torce = respira(t - indice * 0.12) * 0.0045 * (1.0 - (indice - 1) / 6.0) * amp;
        }
        return base + torce;
    }

    public static double ombroZ(int indice, double t, double escala) {
        // Even indices swing one way and odd ones the other; indices 2 and up lag by 0.7.
        double lado = (indice & 1) == 0 ? 1.0 : -1.0;
        return respira(t - (indice >= 2 ? 0.7 : 0.0)) * 0.022 * escala * lado;
    }

    public static double antebracoX(int indice, double t, double escala) {
        return respira(t - 0.6 - (indice >= 2 ? 0.7 : 0.0)) * 0.018 * escala;
    }

    public static double dedoCaudaX(int indice, int sub, double t, double escala) {
        return Math.sin(t * 0.70 - indice * 0.90 - sub * 0.50) * (0.020 + 0.012 * sub) * escala;
    }
}
