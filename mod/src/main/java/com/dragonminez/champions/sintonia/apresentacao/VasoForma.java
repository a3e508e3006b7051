package com.dragonminez.champions.sintonia.apresentacao;

/** Geometria compartilhada do vaso. */
public final class VasoForma {

    /**
     * Holds only static data and helpers; it is never instantiated.
     */
    private VasoForma() {}

    /* Perfil do vaso: posições na altura (0 topo, 1 base) e a meia-largura
       relativa em cada uma delas. */
    private static final float[] POS = {
            0.00f, 0.035f, 0.10f, 0.185f, 0.27f, 0.37f, 0.48f, 0.57f, 0.67f, 0.78f, 0.89f, 1.00f
    };
    /**
     * Must match POS in length: each entry is the half-width at the matching height in POS.
     */
    private static final float[] LARG = {
            0.375f, 0.335f, 0.30f, 0.318f, 0.47f, 0.80f, 0.965f, 1.00f, 0.95f, 0.78f, 0.53f, 0.38f
    };

    /** Meia-largura relativa do vaso numa altura p (0 topo, 1 base). */
    public static float meia(float p) {
        float t = Math.max(0f, Math.min(1f, p));
        int i = 0;
        while (i < POS.length - 2 && t > POS[i + 1]) i++;
        // Position inside the segment, 0 to 1. Example: p = 0.5 gives i = 6 and u = (0.5 - 0.48) /
        // 0.09 ≈ 0.22.
        float u = (t - POS[i]) / (POS[i + 1] - POS[i]);
        // Catmull-Rom pelos vértices vizinhos mantém a curva suave.
        float l0 = LARG[Math.max(0, i - 1)], l1 = LARG[i], l2 = LARG[i + 1], l3 = LARG[Math.min(LARG.length - 1, i + 2)];
        // At u = 0 this gives l1, and at u = 1 it gives l2. The end knots are repeated so the
        // first and last segments need no extra points.
        float v = 0.5f * ((2f * l1) + (-l0 + l2) * u + (2f * l0 - 5f * l1 + 4f * l2 - l3) * u * u
                + (-l0 + 3f * l1 - 3f * l2 + l3) * u * u * u);
        // The spline can overshoot between knots. Clamping keeps the width between 0.05 and 1, so
        // the silhouette never closes up or goes wider than the frame.
        return Math.max(0.05f, Math.min(1f, v));
    }

    /** Limites verticais das três faixas de enchimento. */
    public static final float[] FAIXA_TOPO = {0.665f, 0.435f, 0.215f};
    /**
     * Each base equals the top of the previous band. Band 0 sits lowest and band 2 highest, so the
     * three bands stack with no gap.
     */
    public static final float[] FAIXA_BASE = {0.972f, 0.665f, 0.435f};

    /** Altura da superfície de uma faixa para a fração de enchimento dada. */
    public static float superficie(int faixa, float fracao) {
        float f = Math.max(0f, Math.min(1f, fracao));
        // Fraction 0 gives the band base and 1 its top. Example: band 1 at 0.5 gives 0.665 - 0.23
        // × 0.5 = 0.55. A band outside 0 to 2 throws.
        return FAIXA_BASE[faixa] - (FAIXA_BASE[faixa] - FAIXA_TOPO[faixa]) * f;
    }

    // ── Rachaduras fixas ──

    /** Sete rachaduras, em pares (x relativo à meia-largura, altura). */
    public static final float[][] RACHADURAS = {
            {+0.66f, 0.335f, +0.40f, 0.385f, +0.54f, 0.430f, +0.22f, 0.475f, +0.42f, 0.525f, +0.28f, 0.585f}, // garganta direita
            {-0.68f, 0.665f, -0.40f, 0.715f, -0.56f, 0.765f, -0.26f, 0.815f, -0.44f, 0.860f, -0.22f, 0.905f}, // pescoço esquerdo
            {-0.34f, 0.125f, +0.30f, 0.175f, -0.20f, 0.225f, +0.26f, 0.275f, -0.10f, 0.325f, +0.06f, 0.370f}, // base, em zigue-zague
            {+0.66f, 0.685f, +0.38f, 0.735f, +0.56f, 0.785f, +0.28f, 0.835f, +0.44f, 0.885f, +0.18f, 0.930f}, // terço superior direito
            {-0.76f, 0.415f, -0.50f, 0.460f, -0.66f, 0.510f, -0.38f, 0.555f, -0.54f, 0.605f, -0.40f, 0.640f}, // flanco esquerdo alto
            {-0.08f, 0.470f, +0.12f, 0.520f, -0.06f, 0.570f, +0.14f, 0.620f, -0.02f, 0.670f, +0.10f, 0.715f}, // meio em três toques
            {+0.26f, 0.155f, +0.62f, 0.215f, +0.40f, 0.265f, +0.72f, 0.310f},                                 // base direita, curta
    };

    /** Ramo de cada rachadura, na mesma ordem: início e fim. */
    public static final float[][] RAMOS = {
            {+0.22f, 0.475f, +0.04f, 0.495f},
            {-0.26f, 0.815f, -0.08f, 0.830f},
            {+0.26f, 0.275f, +0.50f, 0.290f},
            {+0.28f, 0.835f, +0.10f, 0.850f},
            {-0.38f, 0.555f, -0.20f, 0.570f},
            {+0.14f, 0.620f, +0.30f, 0.635f},
            {+0.40f, 0.265f, +0.22f, 0.285f},
    };

    /** Rachadura fatal, que atravessa o corpo inteiro. */
    public static final float[] FATAL = {0.10f, 0.02f, -0.34f, 0.12f, +0.30f, 0.20f, -0.22f, 0.30f, +0.26f, 0.41f, -0.30f, 0.52f, +0.18f, 0.62f, -0.26f, 0.73f, +0.14f, 0.84f, -0.10f, 0.97f};
}
