/*
 * Turns a two-int state into a swelling level from 0 to 2. It maps a possibly fractional level to
 * five scale factors by interpolating rows of a table. It also eases a current value toward a
 * target with a 110 ms half-life.
 */
package com.dragonminez.champions.divino.visual.logica;

public final class InchaMajin {

    public static final int TRONCO_X = 0;

    public static final int TRONCO_Z = 1;

    public static final int BRACO_X = 2;

    public static final int BRACO_Z = 3;

    public static final int BRACO_AFASTA = 4;

    public static final int N = 5;

    public static final float MEIA_VIDA_MS = 110f;

    private InchaMajin() {
    }

    /**
     * One row per level, with columns in the order of the index constants above; row 0 is all ones
     * with zero spread.
     */
    private static final float[][] DEGRAUS = {
            {1.00f, 1.00f, 1.00f, 1.00f, 0.00f},
            {1.16f, 1.34f, 1.06f, 1.06f, 0.64f},
            {1.30f, 1.62f, 1.10f, 1.10f, 1.20f},
    };

    /**
     * Bit 2 of estado[1] forces level 0; otherwise estado[0] of 2 or more gives 2, and bit 1 of
     * estado[1] or estado[0] of 1 gives 1; null or too-short input gives 0.
     */
    public static int degrau(int[] estado) {
        if (estado == null || estado.length < 2) return 0;
        int expl = estado[1];
        if ((expl & 2) != 0) return 0;
        if (estado[0] >= 2) return 2;
        return ((expl & 1) != 0 || estado[0] >= 1) ? 1 : 0;
    }

    /**
     * Fills and returns saida, which needs at least N slots; level 0.5 gives TRONCO_Z 1.17, and
     * level 2 uses the step from row 1 with f = 1, so the table is never overrun.
     */
    public static float[] escalas(float degrau, float[] saida) {
        float t = Math.max(0f, Math.min(2f, degrau));
        int a = t >= 1f ? 1 : 0;
        float f = t - a;
        for (int i = 0; i < N; i++) {
            saida[i] = DEGRAUS[a][i] + (DEGRAUS[a + 1][i] - DEGRAUS[a][i]) * f;
        }
        return saida;
    }

    /**
     * dt ≤ 0 leaves the value as it is, dt over 2000 ms jumps to the target, and any result within
     * 0.001 of the target snaps to it; each 110 ms halves the remaining gap.
     */
    public static float suavizar(float atual, float alvo, long dtMs) {
        if (dtMs <= 0) return atual;
        if (dtMs > 2000) return alvo;
        float k = (float) (1.0 - Math.pow(0.5, dtMs / (double) MEIA_VIDA_MS));
        float v = atual + (alvo - atual) * k;
        return Math.abs(alvo - v) < 0.001f ? alvo : v;
    }
}
