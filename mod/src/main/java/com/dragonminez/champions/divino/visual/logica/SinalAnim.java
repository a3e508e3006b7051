package com.dragonminez.champions.divino.visual.logica;

/**
 * Anima a troca de estado de até 56 sinais guardados como bits: cada bit que muda interpola a
 * intensidade de onde estava até o novo alvo.
 */
public final class SinalAnim {

    public static final int ACENDE_MS = 250;   // duração do acender
    public static final int APAGA_MS = 200;    // duração do apagar

    private long ligadas;
    private boolean visto;
    /**
     * Only bits 0..55 of the long are tracked, and higher bits are ignored.
     */
    private final long[]  desde = new long[56];
    private final float[] de    = new float[56];
    /** Último instante passado a {@link #atualizar}. */
    public long ultimoUso;

    /** Registra o estado atual dos bits; cada bit que mudou começa uma nova transição. */
    public void atualizar(long ligadas, long ultimoUso) {
        if (!visto) {
            // Na primeira leitura os sinais já começam onde estão, sem animar.
            visto = true;
            this.ligadas = ligadas;
            for (int i = 0; i < desde.length; i++) {
                // This is placed 60 s in the past so aceso starts at its final value and animando
                // is false.
                desde[i] = ultimoUso - 60_000L;          // transição já encerrada
                de[i]    = ((ligadas >> i) & 1L) != 0 ? 1F : 0F;
            }
        } else if (ligadas != this.ligadas) {
            long mudou = ligadas ^ this.ligadas;
            for (int i = 0; i < desde.length; i++) {
                if (((mudou >> i) & 1L) != 0) {
                    // This is read before this.ligadas changes, so an interrupted transition
                    // resumes from its current intensity instead of jumping.
                    de[i]    = aceso(i, ultimoUso);      // intensidade de partida, ainda com o alvo anterior
                    desde[i] = ultimoUso;
                }
            }
            this.ligadas = ligadas;
        }
        this.ultimoUso = ultimoUso;
    }

    private boolean ligada(int bit) { return ((ligadas >> bit) & 1L) != 0; }

    /** Intensidade 0..1 do sinal no instante dado; 0 para bit fora do intervalo. */
    public float aceso(int bit, long agora) {
        if (bit < 0 || bit >= desde.length) return 0F;
        boolean sobe = ligada(bit);
        // For example, at 125 ms into a 250 ms lighting, t is 0.5 and eased is 0.875.
        float t = Math.max(0F, Math.min(1F, (agora - desde[bit]) / (float) (sobe ? ACENDE_MS : APAGA_MS)));
        float eased = sobe ? 1F - (1F - t) * (1F - t) * (1F - t) : t;   // ease-out cúbico ao acender, linear ao apagar
        float alvo = sobe ? 1F : 0F;
        return de[bit] + (alvo - de[bit]) * eased;
    }

    /** Escala do sinal durante o acender (back-out de 0.82 a 1); 1 fora disso. */
    public float escala(int bit, long agora) {
        // Only bits that are currently lit grow. A bit that is switching off keeps scale 1.
        if (bit < 0 || bit >= desde.length || !ligada(bit)) return 1F;
        float t = (agora - desde[bit]) / (float) ACENDE_MS;
        if (t >= 1F || t < 0F) return 1F;
        float c1 = 1.70158F, c3 = c1 + 1F;
        float u = t - 1F;
        // At t=0 the scale is 0.82. Near t=0.5 it overshoots to about 1.016 before settling at 1.
        float e = 1F + c3 * u * u * u + c1 * u * u;
        return 0.82F + 0.18F * e;
    }

    /** Se alguma transição ainda está dentro da maior das duas durações. */
    public boolean animando(long agora) {
        for (int i = 0; i < desde.length; i++)
            if (agora - desde[i] < Math.max(ACENDE_MS, APAGA_MS)) return true;
        return false;
    }
}
