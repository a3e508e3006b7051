/*
 * Turns elapsed transition time into eased 0..1 curves. u converts milliseconds into a progress t,
 * and each phase curve reads t through the smoothstep helper suave or the clamp sat. Several
 * curves run past t = 1 up to fim, which adds the fixed tail CAUDA_MS to the duration.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

public final class TrocaTempo {

    public static final float RECOLHE = 0.40f;
    public static final float CLARAO = 0.60f;
    public static final int CAUDA_MS = 420;
    public static final int QUEBRA_MS = 260;
    public static final int CHEGADA_MS = 520;
    public static final float CHEGADA_U = 0.44f;
    public static final float FOV_GRAUS = 4f;

    private TrocaTempo() { }

    /**
     * Divides elapsed ms by the total, floored at 0 but not capped, so t can pass 1 during the
     * tail; a non-positive total counts as finished.
     */
    public static float u(long ms, int total) {
        return total <= 0 ? 1f : Math.max(0f, ms / (float) total);
    }

    /**
     * Gives the end of the tail in units of the duration: 1 + 420/duracao, so 1050 ms gives 1.4; a
     * duracao below 1 is treated as 1.
     */
    public static float fim(int duracao) {
        return 1f + CAUDA_MS / (float) Math.max(1, duracao);
    }

    public static float recolhe(float t) {
        float n = sat(t / RECOLHE);
        return n * n * (3f - 2f * n);
    }

    /**
     * Rises over t 0..0.08 and fades over 0.38..0.52, overlapping the flash window of clarao,
     * which rises over 0.36..0.48.
     */
    public static float pesoRecolhe(float t) {
        return suave(0f, 0.08f, t) * (1f - suave(0.38f, 0.52f, t));
    }

    public static float clarao(float t) {
        return suave(0.36f, 0.48f, t) * (1f - suave(0.52f, 0.80f, t));
    }

    public static float assenta(float t) {
        return suave(RECOLHE + 0.14f, 1f, t);
    }

    /**
     * Fades in over 0.52..0.68 and fades out from 0.96 to the end of the tail.
     */
    public static float pesoAssenta(float t, int duracao) {
        return suave(CLARAO - 0.08f, CLARAO + 0.08f, t)
                * (1f - suave(0.96f, fim(duracao), t));
    }

    public static float anel(float t, int duracao) {
        // Applies an ease-out cubic from t 0.42 to fim, with the divisor kept at least 0.05.
        float cai = sat((t - 0.42f) / Math.max(0.05f, fim(duracao) - 0.42f));
        return 1f - (1f - cai) * (1f - cai) * (1f - cai);
    }

    public static float pesoAnel(float t, int duracao) {
        float n = sat((t - 0.42f) / Math.max(0.05f, fim(duracao) - 0.42f));
        return suave(0f, 0.10f, n) * (1f - suave(0.45f, 1f, n));
    }

    public static float fov(float t, boolean bloqueado, float intensidade) {
        return bloqueado ? 0f : clarao(t) * Math.max(0f, intensidade);
    }

    public static float virada(float t, int duracao) {
        // Converts t back into ms past the end, so the weight rises over the last 70 ms and falls
        // over the 190 ms that follow.
        float desl = (t - 1f) * Math.max(1, duracao);
        return suave(-70f, 0f, desl) * (1f - suave(0f, 190f, desl));
    }

    public static float quebra(long ms) {
        return 1f - sat(ms / (float) QUEBRA_MS);
    }

    public static float sat(float x) { return Math.max(0f, Math.min(1f, x)); }

    public static float suave(float inicio, float fim, float x) {
        // An empty or reversed range acts as a step at fim.
        if (fim <= inicio) return x >= fim ? 1f : 0f;
        float t = sat((x - inicio) / (fim - inicio));
        return t * t * (3f - 2f * t);
    }
}
