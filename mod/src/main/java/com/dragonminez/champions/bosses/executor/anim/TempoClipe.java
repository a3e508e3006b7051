/*
 * Maps real elapsed time onto clip time so that real time ocioso lands on clip time alvo. The last
 * janela seconds before that point play at normal speed, the earlier stretch is scaled by ritmo
 * (held between RITMO_MIN and RITMO_MAX), and time after ocioso runs 1:1.
 */
package com.dragonminez.champions.bosses.executor.anim;

public final class TempoClipe {

    public static final double RITMO_MIN = 0.55;
    public static final double RITMO_MAX = 1.6;
    public static final double JANELA_S = 0.35;

    private TempoClipe() {
    }

    public static double janela(double ocioso, double alvo) {
        return Math.min(JANELA_S, Math.min(ocioso, alvo) * 0.5);
    }

    public static double ritmo(double ocioso, double alvo) {
        if (!(ocioso > 0.001 && alvo > 0.001)) return 1.0;
        double janela = janela(ocioso, alvo);
        double taxa = (alvo - janela) / (ocioso - janela);
        return taxa < RITMO_MIN ? RITMO_MIN : taxa > RITMO_MAX ? RITMO_MAX : taxa;
    }

    public static double em(double tempoReal, double ocioso, double alvo) {
        if (!(tempoReal > 0.0)) return 0.0;
        if (!(ocioso > 0.001 && alvo > 0.001)) return tempoReal;

        if (tempoReal >= ocioso) return alvo + (tempoReal - ocioso);

        double restoOcioso = ocioso - tempoReal;
        double janela = janela(ocioso, alvo);
        if (restoOcioso <= janela) return alvo - restoOcioso;

        // Example with ocioso 2.0 and alvo 1.0: janela is 0.35, and taxa 0.65/1.65 ≈ 0.39 is
        // raised to 0.55. em(0.5) then gives 0.65 − 1.15×0.55 ≈ 0.0175, em(1.8) gives 0.8, and
        // em(2.5) gives 1.5.
        double restante = alvo - janela - (restoOcioso - janela) * ritmo(ocioso, alvo);
        return restante < 0.0 ? 0.0 : restante;
    }

    /**
     * Example: alvo 1.0, ocioso 2.0 and parada 0.4 give 2.0 + 0.6 = 2.6.
     */
    public static double duracaoReal(double alvo, double ocioso, double parada) {
        if (!(ocioso > 0.001 && parada > 0.001)) return alvo;
        return ocioso + Math.max(0.0, alvo - parada);
    }
}
