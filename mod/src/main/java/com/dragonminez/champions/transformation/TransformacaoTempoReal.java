package com.dragonminez.champions.transformation;

/** Mede o tempo real médio por tick a partir das últimas amostras. */
public final class TransformacaoTempoReal {
    /** Duração nominal de um tick do motor (50ms). */
    public static final long UNIDADE_NS = 50_000_000L;

    /**
     * Ring buffer of the last 20 timestamps, which gives at most 19 intervals to average.
     */
    static final int JANELA = 20;
    static final double FOLGA_SAUDAVEL = 0.05D;
    static final double MAX_MS = 1_000.0D;
    private final long[] marcas = new long[JANELA];
    private int n;
    private int proxima;

    public void amostrar(long ns) {
        marcas[proxima] = ns;
        proxima = (proxima + 1) % JANELA;
        if (n < JANELA) {
            n++;
        }
    }

    /** Tempo médio real por tick na janela de amostras, normalizado. */
    public double nsPorTick() {
        // With fewer than two marks there is no interval yet, so the nominal tick is assumed.
        if (n < 2) {
            return 50_000_000.0D;
        }
        int ultima = (proxima - 1 + JANELA) % JANELA;
        // Until the buffer fills, the oldest mark is at index 0; after that it is the slot about
        // to be overwritten.
        int primeira = n < JANELA ? 0 : proxima;
        // n marks span n-1 intervals, e.g. 20 marks 1.9s apart give 100ms per tick.
        double media = (double) (marcas[ultima] - marcas[primeira]) / (n - 1);
        return normalizar(media);
    }

    /** Até 5% acima do nominal conta como tick nominal; o teto é de 1s. */
    static double normalizar(double nsMedia) {
        // The negated comparison also sends NaN to the nominal value.
        if (!(nsMedia > 0.0D)) {
            return 50_000_000.0D;
        }
        // Up to 52.5ms counts as nominal, so small jitter does not stretch timings.
        if (nsMedia <= 50_000_000.0D * (1.0D + FOLGA_SAUDAVEL)) {
            return 50_000_000.0D;
        }
        return Math.min(nsMedia, MAX_MS * 1_000_000.0D);
    }

    /**
     * Old timestamps stay in the array, but with n at 0 every slot is rewritten before it is read
     * again.
     */
    public void limpar() {
        n = 0;
        proxima = 0;
    }

    /** Converte nanossegundos em unidades de tick, arredondadas e limitadas a int. */
    public static int unidades(long ns) {
        // 75ms gives 1.5, which rounds to 2; negative input yields 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, Math.round(ns / 50_000_000.0D)));
    }

    /** Unidades previstas: tempo já decorrido mais os ticks restantes no ritmo medido. */
    public static int revelaPrevista(long decorridoNs, long ticksFaltando, double nsPorTick) {
        // Negative inputs are clamped to 0. Example: 100ms elapsed plus 3 ticks at 60ms is 280ms,
        // or 5.6, which rounds to 6 units.
        return unidades(Math.max(0L, decorridoNs)
                + Math.round(Math.max(0L, ticksFaltando) * nsPorTick));
    }
}
