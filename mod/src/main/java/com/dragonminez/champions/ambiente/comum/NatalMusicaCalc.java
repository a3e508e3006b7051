/*
 * Timing helpers for replaying a music track, which decide when a play has ended and compute the
 * next start instant in milliseconds, either after a natural end or after a cut.
 */
package com.dragonminez.champions.ambiente.comum;

public final class NatalMusicaCalc {

    private NatalMusicaCalc() {}

    public static final double GRACA_S = 1.0;
    public static final double REPETIR_S = 3.0;

    public static boolean colado(double graca) {
        // A pause of 0.01 s or less counts as no pause.
        return graca <= 0.01;
    }

    public static boolean acabou(boolean terminou, boolean tocando, double decorridoS) {
        // && binds tighter, so a sound that is not playing counts as ended only after more than
        // GRACA_S seconds, unless it already reported finishing.
        return terminou || decorridoS > GRACA_S && !tocando;
    }

    // Instante da próxima volta: sorteio em [0, 1] escolhe a pausa entre o mínimo e o máximo.
    public static long depoisDoFim(long agora, double pausaMin, double pausaMax, double sorteio) {
        if (colado(pausaMax)) {
            // With no real maximum pause, the next play waits a fixed REPETIR_S, which is agora +
            // 3000.
            return agora + Math.round(REPETIR_S * 1000.0);
        }
        double minimo = Math.max(0.0, pausaMin);
        double maximo = Math.max(minimo, pausaMax);
        // The draw is clamped to [0, 1]; for example, pauses of 2 to 6 s with a draw of 0.5 give
        // agora + 4000.
        return agora + Math.round((minimo + Math.max(0.0, Math.min(1.0, sorteio)) * (maximo - minimo)) * 1000.0);
    }

    public static long depoisDoCorte(long agora, double esperaS) {
        // The wait is floored at 0.05 s, so 0 or a negative value gives agora + 50.
        return agora + Math.round(Math.max(0.05, esperaS) * 1000.0);
    }

    // Reconhece a pausa de configurações antigas (20 a 45 segundos).
    public static boolean pausaAntiga(double[] pausa) {
        return pausa != null && pausa.length >= 2 && pausa[0] == 20.0 && pausa[1] == 45.0;
    }
}
