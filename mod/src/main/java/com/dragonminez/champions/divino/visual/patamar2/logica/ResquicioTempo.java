package com.dragonminez.champions.divino.visual.patamar2.logica;

/**
 * As contas do resquício: a fração pelo tempo, o peso sobre a bolha e o pisca.
 */
public final class ResquicioTempo {

    private ResquicioTempo() {
    }

    /**
     * Fração do resquício: 1 por todo o seu cheio, e daí cai até 0 em {@code deslizeMs}. Tempo
     * negativo vale o resquício inteiro.
     */
    public static float fracao(long decorridoMs, int cheioMs, int deslizeMs) {
        if (decorridoMs < 0L) {
            return 1F;
        }
        // A negative cheio counts as zero.
        long aposCheio = decorridoMs - Math.max(0, cheioMs);
        if (aposCheio <= 0L) {
            /* sem cheio nem deslize não há resquício */
            return cheioMs <= 0 && deslizeMs <= 0 ? 0F : 1F;
        }
        // For example, cheio 1500 and deslize 1000 at 2000 ms is 500 ms into the slide, giving
        // 0.5.
        return deslizeMs <= 0 ? 0F : Math.max(0F, 1F - aposCheio / (float) deslizeMs);
    }

    /**
     * O peso do resquício sobre a bolha: entra suave nos primeiros 180 ms e vai de 18% a 100%
     * conforme a fração.
     */
    public static float peso(float fracao, long decorridoMs) {
        if (fracao <= 0F) {
            return 0F;
        }
        float cresce = TrocaTempo.suave(0F, 180F, decorridoMs);
        // Any positive fraction keeps at least 18% of the weight once the entry has grown in.
        return cresce * (0.18F + 0.82F * TrocaTempo.suave(0F, 1F, fracao));
    }

    /**
     * Intensidade da pulsação: 1 com {@code magia} ou brilho cheio; fora disso oscila num ciclo de
     * 400 ms, defasado pelo {@code offset}, descendo mais quanto menor o brilho.
     */
    public static float pisca(float brilhoAgora, long decorridoMs, int offset, boolean magia) {
        if (magia || brilhoAgora >= 0.995F) {
            return 1F;
        }
        // The offset shifts the phase, so different offsets do not pulse in step.
        double fase = decorridoMs / 400D + offset * 0.618034;
        fase -= Math.floor(fase);
        double onda = 0.5 + 0.5 * Math.cos(2.0 * Math.PI * fase);
        // The lowest value is at brilho 0 at the trough: 1 - 0.85 = 0.15.
        return 1F - (1F - Math.max(0F, brilhoAgora)) * (float) (1.0 - onda) * 0.85F;
    }
}
