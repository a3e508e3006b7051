package com.dragonminez.champions.natal.show.cliente.hud;

import com.dragonminez.champions.natal.show.comum.NsFases;

/** Matemática PURA das HUDs do show: envelopes, cores e o tipo de acerto da mecânica. Sem Minecraft. */
public final class NsHudCalc {

    private NsHudCalc() {}

    /** Trava v no intervalo [a,b]. */
    public static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /** Smoothstep 0→1. */
    public static double ss(double t) {
        double k = clamp(t, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /** Ease-out cúbico 0→1. */
    public static double eout(double t) {
        double k = 1 - clamp(t, 0, 1);
        return 1 - k * k * k;
    }

    /** A cor RGB {@code cor} clareada em direção ao branco pela fração {@code k} (0..1). */
    public static int clara(int cor, double k) {
        double f = clamp(k, 0, 1);
        int r = (cor >> 16) & 0xFF, g = (cor >> 8) & 0xFF, b = cor & 0xFF;
        r = (int) Math.round(r + (255 - r) * f);
        g = (int) Math.round(g + (255 - g) * f);
        b = (int) Math.round(b + (255 - b) * f);
        return (r << 16) | (g << 8) | b;
    }

    /** O tipo de acerto que a mecânica dá ao ataque: a própria, se for um tipo de combate; senão null. */
    public static String acertoDe(String mecanica) {
        return NsFases.tipoDeLuta(mecanica) ? mecanica : null;
    }
}
