package com.dragonminez.champions.ultimates.divinas.diretor;

/** Curvas de easing: função {@code PROGRESSO(t)} com 0 em t ≤ 0 e 1 em t ≥ 1. */
public enum Curva {
    LINEAR,
    /** Smoothstep (3t²−2t³). */
    SUAVE,
    /** Cúbica de entrada. */
    ENTRA,
    /** Cúbica de saída. */
    SAI,
    /** Exponencial de saída. */
    SAI_FORTE,
    /** Fica em 0 até chegar a 1 no fim. */
    DEGRAU,
    /** Smootherstep quíntico (6t⁵−15t⁴+10t³): velocidade zero nas pontas. */
    MACIA,
    /** Quíntica de entrada e saída. */
    CHICOTE,
    /** Passa do alvo antes de assentar. */
    SOBREPASSO,
    /** Recua antes de avançar. */
    ANTECIPA,
    /** Oscilação amortecida até 1. */
    MOLA;

    /** Avalia em {@code t}, limitado a [0,1]. */
    public double em(double t) {
        // The test is negated so that NaN also gives 0.
        if (!(t > 0)) return 0;
        if (t >= 1) return 1;
        return switch (this) {
            case LINEAR -> t;
            case SUAVE -> t * t * (3 - 2 * t);
            case ENTRA -> t * t * t;
            case SAI -> 1 - (1 - t) * (1 - t) * (1 - t);
            // Dividing by the raw value at 1 makes the curve end exactly at 1 instead of about
            // 0.999.
            case SAI_FORTE -> (1 - Math.pow(2.0, -10.0 * t)) / (1 - Math.pow(2.0, -10.0));
            case DEGRAU -> 0;   // clamp acima garante 0 em t=0 e 1 em t=1
            case MACIA -> t * t * t * (t * (6 * t - 15) + 10);
            // The two halves meet at t = 0.5, where both give 0.5.
            case CHICOTE -> t < 0.5 ? 16 * t * t * t * t * t : 1 - 16 * Math.pow(1 - t, 5);
            case SOBREPASSO -> 1 - volta(1 - t);
            case ANTECIPA -> volta(t);
            // The (1 − t³) factor brings the oscillation to 0 at t = 1, so the curve meets the
            // clamp without a jump.
            case MOLA -> 1 - Math.exp(-5.2 * t) * (Math.cos(11 * t) + 0.47 * Math.sin(11 * t)) * (1 - t * t * t);
        };
    }

    /** Cúbica que fica negativa no começo e chega a 1 em t=1. */
    private static double volta(double t) {
        double a = 2.4, b = 1.4;
        // volta(1) = 2.4 − 1.4 = 1, and the value stays negative until t = 1.4 / 2.4 ≈ 0.58.
        return a * t * t * t - b * t * t;
    }
}
