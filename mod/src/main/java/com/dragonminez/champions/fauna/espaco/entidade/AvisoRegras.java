package com.dragonminez.champions.fauna.espaco.entidade;

/**
 * Regras PURAS do aviso antecipado (sem MC): duração mínima pela distância/TPS, quando trava/some,
 * e o cruzamento de marcos de um tick.
 */
public final class AvisoRegras {
    /** ms de um tick a 20 TPS. */
    public static final int TICK_MS = 50;
    /** Folga fixa do aviso antes do impacto (ticks) e o quanto ela cresce por bloco de fuga. */
    public static final double BASE_TICKS = 8.0;
    public static final double POR_BLOCO = 1.25;
    /** Abaixo desse TPS a folga ganha {@link #EXTRA_LENTO} ticks. */
    public static final double TPS_LENTO = 12.0;
    public static final double EXTRA_LENTO = 4.0;
    /** Fração da duração do aviso em que a mira TRAVA. */
    public static final double FRACAO_TRAVA = 0.60;
    /** Janela final com a borda branca: ticks antes do impacto. */
    public static final int JANELA_BRANCA_TICKS = 6;
    /** Máximo de avisos por corpo. */
    public static final int MAX_POR_CORPO = 3;

    private AvisoRegras() { }

    /** Ticks mínimos do aviso: base + folga por bloco de fuga + extra com TPS lento. */
    public static int ticksMinimos(double distanciaFuga, double tps) {
        // A NaN or infinite distance counts as 0, and a negative distance is clamped to 0.
        double d = Double.isFinite(distanciaFuga) ? Math.max(0, distanciaFuga) : 0;
        // A NaN TPS adds no extra time.
        double t = BASE_TICKS + POR_BLOCO * d + (Double.isFinite(tps) && tps < TPS_LENTO ? EXTRA_LENTO : 0);
        // The tolerance keeps float error just above a whole number from adding a tick. For
        // example, distance 1 gives 9.25, which becomes 10 ticks, and distance 4 gives exactly 13.
        return (int) Math.ceil(t - 1e-9);
    }

    /** Duração oficial do aviso: o clipe, mas nunca abaixo do mínimo em ticks. */
    public static long duracaoMs(long clipeMs, double distanciaFuga, double tps) {
        // For example, 10 ticks give 500 ms, so a 300 ms clip is raised to 500 ms.
        long minimoMs = (long) ticksMinimos(distanciaFuga, tps) * TICK_MS;
        return Math.max(Math.max(0L, clipeMs), minimoMs);
    }

    /** Distância de fuga de uma esfera: o raio. */
    public static double fugaEsfera(double raio) {
        return Math.max(0, raio);
    }

    /** Distância de fuga de uma linha: meia largura mais uma folga. */
    public static double fugaLinha(double largura) {
        // For example, width 2 gives 1.6.
        return Math.max(0, largura) / 2.0 + 0.6;
    }

    /** Instante (ms) em que a mira trava, dada a duração do aviso. */
    public static long travaMs(long duracaoMs) {
        // For example, 1000 ms gives 600, rounded to the nearest ms.
        return Math.round(Math.max(0, duracaoMs) * FRACAO_TRAVA);
    }

    /** Instante (ms) em que a borda vira branca ({@code duracao - 6 ticks}). */
    public static long brancaMs(long duracaoMs) {
        // Six ticks are 300 ms, so any duration of 300 ms or less turns white from the start.
        return Math.max(0, duracaoMs - JANELA_BRANCA_TICKS * TICK_MS);
    }

    /**
     * Cruzou o marco? Detecção por INTERVALO ({@code antes < marco <= agora}) e não por igualdade:
     * o intervalo entre dois ticks pode pular o instante exato do marco. Dispara UMA vez.
     */
    public static boolean cruzou(long antesMs, long agoraMs, long marcoMs) {
        // It fires when agora equals the mark, but never when antes is already at or past it.
        return antesMs < marcoMs && agoraMs >= marcoMs;
    }
}
