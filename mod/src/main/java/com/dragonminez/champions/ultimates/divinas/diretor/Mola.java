package com.dragonminez.champions.ultimates.divinas.diretor;

import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Suaviza uma trajetória como uma mola amortecida: média ponderada de {@link #N} amostras do
 * passado, com pesos tirados da resposta ao impulso de um sistema de segunda ordem.
 */
final class Mola {
    /** Número de amostras do passado. */
    static final int N = 12;
    /** Atraso de cada amostra, em ticks, e o peso dela. */
    private final double[] atras = new double[N], peso = new double[N];

    /** freq em Hz (20 ticks por segundo) e zeta o amortecimento. */
    Mola(double freq, double zeta) {
        // Angular frequency in radians per tick. Example: 2 Hz gives 2π·2/20 ≈ 0.628.
        double w = 2 * Math.PI * lim(freq, 0.2, 8) / 20;
        zeta = lim(zeta, 0.25, 1);
        // janela até a resposta praticamente morrer, limitada a 40 ticks
        double e = zeta >= 1 ? 6.5 : 4 / zeta;
        // Example: zeta 1 at 2 Hz gives 6.5/0.628 ≈ 10.3 ticks. At 0.2 Hz it would be about 103
        // ticks, so it is capped at 40.
        double j = Math.min(40, e / w);
        double s = 0; // soma
        for (int i = 0; i < N; i++) {
            // Each sample sits at the midpoint of one of N equal slices of the window.
            double t = (i + .5) / N * j;
            // resposta ao impulso: criticamente amortecida ou subamortecida
            double g = zeta >= .999 ? w * w * t * Math.exp(-w * t)
                    : w / Math.sqrt(1 - zeta * zeta) * Math.exp(-zeta * w * t) * Math.sin(w * Math.sqrt(1 - zeta * zeta) * t);
            atras[i] = t; peso[i] = g; s += g;
        }
        // Weights sum to 1, so a trajectory that stays still comes back unchanged.
        for (int i = 0; i < N; i++) peso[i] /= s;
    }

    Vec3 em(double t, double ancora, DoubleFunction<Vec3> onde) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < N; i++) {
            // Samples are never taken before ancora. Times earlier than that reuse the position at
            // ancora.
            Vec3 p = onde.apply(Math.max(ancora, t - atras[i]));
            x += p.f_82479_ * peso[i]; y += p.f_82480_ * peso[i]; z += p.f_82481_ * peso[i];
        }
        return new Vec3(x, y, z);
    }

    /**
     * Non-finite input falls back to the lower bound.
     */
    private static double lim(double v, double a, double b) { return Double.isFinite(v) ? Math.max(a, Math.min(b, v)) : a; }
}
