package com.dragonminez.champions.fight.defesa;

/**
 * Matemática pura da contra-defesa, sem Minecraft nem config.
 */
public final class ContraRegras {
    private ContraRegras() {}

    /** Duração de um tick, em milissegundos. */
    public static final int TICK_MS = 50;

    /** Janela (contra ou parry, no mínimo 1 ms) mais a folga contada em ticks. */
    public static long janelaMs(boolean contra, int parryMs, int contraMs, int folgaTicks) {
        // Each tick of slack adds 50 ms, and negative slack counts as zero. Example: parryMs 200
        // with 2 ticks gives 200 + 100 = 300.
        return Math.max(1, contra ? contraMs : parryMs) + Math.max(0, folgaTicks) * 50L;
    }

    /** Janela em ticks de tela, arredondada para cima; no mínimo 1 tick. */
    public static int ticksDeTela(long janelaMs) {
        // Rounds up, so 301 ms gives (301 + 49) / 50 = 7 ticks. A zero or negative window still
        // gives 1 tick, and the result is capped at Integer.MAX_VALUE.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, (Math.max(0, janelaMs) + TICK_MS - 1) / TICK_MS));
    }

    /** O tempo decorrido ainda cabe na janela mais a folga? */
    public static boolean aceita(long msDecorridosDeJogo, long janelaMs, long folgaMs) {
        // Exact complement of removivel for the same inputs. At exactly window plus slack it is
        // still accepted.
        return msDecorridosDeJogo <= janelaMs + Math.max(0L, folgaMs);
    }

    /** O tempo desde o registro já passou da janela mais a folga? */
    public static boolean removivel(long msDesdeRegistro, long janelaMs, long folgaMs) {
        return msDesdeRegistro > janelaMs + Math.max(0L, folgaMs);
    }

    /** Fator limitado a [1, 2]; fator não-finito vale 1. */
    public static double escala(double base, boolean temPing, double fatorPing) {
        // A NaN or infinite factor counts as 1, 0.5 is raised to 1 and 3 is cut to 2. Example:
        // base 100 with factor 1.5 gives 150.
        double f = Double.isFinite(fatorPing) ? Math.max(1.0, Math.min(2.0, fatorPing)) : 1.0;
        return temPing ? base * f : base;
    }
}
