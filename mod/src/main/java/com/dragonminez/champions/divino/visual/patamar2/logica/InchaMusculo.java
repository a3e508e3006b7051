package com.dragonminez.champions.divino.visual.patamar2.logica;

/**
 * Escalas de músculo entre o neutro e o cheio, conforme a intensidade.
 */
public final class InchaMusculo {

    private InchaMusculo() {
    }

    public static final int TRONCO_X = 0;
    public static final int TRONCO_Z = 1;
    public static final int BRACO_X = 2;
    public static final int BRACO_Z = 3;
    public static final int PERNA_X = 4;
    public static final int PERNA_Z = 5;
    public static final int AFASTA = 6;
    public static final int PERNA_AFASTA = 7;
    public static final int GERAL = 8;
    public static final int N = 9;

    /**
     * Indexed by the constants above. AFASTA and PERNA_AFASTA start from 0 (NEUTRO), so they act
     * as offsets rather than scales.
     */
    private static final float[] CHEIO = {1.48f, 1.56f, 1.66f, 1.62f, 1.26f, 1.24f, 2.45f, 0.35f, 1.06f};
    private static final float[] NEUTRO = {1f, 1f, 1f, 1f, 1f, 1f, 0f, 0f, 1f};

    /**
     * Escalas musculares do tempo. Intensidade 0 é exatamente o neutro e 1 o cheio;
     * fora de parado, as escalas pulsam de leve com o tempo (menos a GERAL).
     */
    public static float[] escalas(float intensidade, double tempo, boolean parado, float[] saida) {
        float i = Math.max(0f, Math.min(1f, Float.isFinite(intensidade) ? intensidade : 0f));
        // The wobble amplitude is 0.018*i and is multiplied by i again. At i=1 the factor swings
        // in 0.982..1.018; at i=0 the output is exactly NEUTRO.
        float viva = parado ? 0f
                : 0.018f * i * (float) Math.sin(tempo * 3.4);
        for (int j = 0; j < N; j++) {
            // GERAL ignores the wobble. When parado, TRONCO_X at i=0.5 is 1 + 0.48*0.5 = 1.24.
            saida[j] = NEUTRO[j] + (CHEIO[j] - NEUTRO[j]) * (j == GERAL ? i : Math.max(0f, i + viva * i));
        }
        return saida;
    }
}
