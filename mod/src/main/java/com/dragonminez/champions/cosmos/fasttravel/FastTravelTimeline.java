/*
 * Fixed timing points in seconds and distances in blocks for the fast-travel sequence. ticks
 * converts seconds to ticks at 20 per second, and the curve helpers turn elapsed seconds into 0..1
 * weights or a distance.
 */
package com.dragonminez.champions.cosmos.fasttravel;

/** Tempos (em segundos) e distâncias (em blocos) da sequência do fast-travel. */
public final class FastTravelTimeline {
    private FastTravelTimeline() {}

    public static final double RASGO = 0.18, ABRE = 0.40, ABERTO = 1.00, CARGA = 1.02;
    public static final double ESTOURO = 1.42, ENTRA = 1.86, TELEPORTE = 1.95;
    public static final double TUNEL_MIN = 0.85, TUNEL_MAX = 6.00, SAI_GLIDE = 0.95;
    public static final double FREIO = 0.80, CARTAO = 0.90;
    public static final double PORTAL_FECHA = 0.72, BARRAS_SAEM = 2.10, FIM = 2.45;
    public static final double PORTAL_DIST = 30, PORTAL_R = 6.5, ALEM = 6.0;
    public static final double EXIT_OUT = 64.0;
    public static final double GLIDE_END = 10.0;
    public static final double ARRIVAL_MIN_Y = 0.0;
    public static final double LIMITE_CHEGADA = 14.0;
    public static final double ESPERA_CHUNKS = 12.0;

    /**
     * Example: TELEPORTE 1.95 s gives round(39.0) = 39 ticks.
     */
    public static long ticks(double segundos) { return Math.round(segundos * 20.0); }

    /**
     * Returns zero until ESTOURO. It then eases in as plano·((t−1.42)/0.44)^1.8, so t=1.64 gives
     * about 0.29·plano. After ENTRA it adds up to TUNEL_MAX linearly, reaching plano+6 at 1.95 s,
     * and holds there.
     */
    public static double dash(double t, double plano) {
        if (t <= ESTOURO) return 0.0;
        if (t <= ENTRA) return plano * Math.pow((t - ESTOURO) / (ENTRA - ESTOURO), 1.8);
        double u = Math.min(1.0, (t - ENTRA) / Math.max(1.0e-6, TELEPORTE - ENTRA));
        return plano + TUNEL_MAX * u;
    }

    /**
     * Quadratic ease-out over SAI_GLIDE: seg=0.475 gives u=0.5 and a result of 0.75.
     */
    public static double glide(double seg) {
        if (seg <= 0) return 0.0;
        if (seg >= SAI_GLIDE) return 1.0;
        double u = seg / SAI_GLIDE;
        return 1.0 - (1.0 - u) * (1.0 - u);
    }

    /**
     * Smoothstep clamped to 0..1. When a equals b it becomes a hard step at a, which avoids
     * dividing by zero.
     */
    public static double sm(double a, double b, double x) {
        if (b == a) return x < a ? 0.0 : 1.0;
        double u = Math.max(0.0, Math.min(1.0, (x - a) / (b - a))); return u * u * (3 - 2 * u);
    }
    /**
     * Rises linearly from 0 to 1 over tomada seconds after nasce, then decays as
     * exp(−elapsed/tau).
     */
    public static double soco(double t, double nasce, double tomada, double tau) {
        double d = t - nasce; if (d < 0) return 0; if (d < tomada) return d / tomada; return Math.exp(-(d - tomada) / tau);
    }
    public static double abertura(double t) { return sm(ABRE, ABERTO, t); }
    public static double engole(double t) { return 1.0 - sm(ENTRA, 2.18, t); }
    /**
     * Bars fade in over the first 0.35 s. A NaN chegadaSeg keeps them in; otherwise they fade out
     * between 2.10 and 2.45 s after arrival.
     */
    public static double barras(double t, double chegadaSeg) {
        double in = sm(0.0, 0.35, t);
        return Double.isNaN(chegadaSeg) ? in : in * (1.0 - sm(BARRAS_SAEM, FIM, chegadaSeg));
    }
}
