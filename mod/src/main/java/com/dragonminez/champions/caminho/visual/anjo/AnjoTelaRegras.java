/*
 * Timing curves for AnjoTela. Each takes an event's age in seconds and returns an opacity or a
 * pixel offset. The band helpers hash the band index so each of the nine bands keeps its own
 * stable height, speed and sway.
 */
package com.dragonminez.champions.caminho.visual.anjo;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;

public final class AnjoTelaRegras {

    public static final int FAIXAS = 9;

    private AnjoTelaRegras() {
    }

    public static double instinto(double t) {
        // The trailing factor forces 0 once the age passes 0.6 s.
        return 0.45 * FxMat.soco(t, 0.0, 0.04, 0.14) * (t <= 0.6 ? 1 : 0);
    }

    public static double rebobinar(double t) {
        // Returns 0 outright before 0 s and after 0.75 s.
        if (t < 0 || t > 0.75) return 0;
        return FxMat.ss(0.0, 0.05, t) * (1.0 - FxMat.ss(0.45, 0.75, t));
    }

    public static double faixaY(int i, double t, int h) {
        // % 1.0 wraps the sum for non-negative ages, so each band loops. y = h(1 − v) moves the
        // band upward as v grows.
        double v = (FxMat.hash1(i, 3) + t * (1.4 + FxMat.hash1(i, 9))) % 1.0;
        return h * (1.0 - v);
    }

    public static double faixaAlt(int i, int h) {
        return h * (0.012 + 0.030 * FxMat.hash1(i, 5));
    }

    public static double faixaDx(int i, double t, int w) {
        return w * 0.03 * Math.sin(t * 40.0 + i * 1.7) * (0.5 + FxMat.hash1(i, 7));
    }

    public static double promocao(double t) {
        // Returns 0 outright before 0 s and after 3.2 s.
        if (t < 0 || t > 3.2) return 0;
        return FxMat.ss(0.80, 1.05, t) * (1.0 - FxMat.ss(2.60, 3.20, t));
    }

    public static double entra(double t) {
        return FxMat.eout(FxMat.ss(0.80, 1.20, t));
    }
}
