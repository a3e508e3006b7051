package com.dragonminez.champions.eventoaovivo.servidor;

/**
 * Relógio monotônico do servidor. {@link System#currentTimeMillis()} pode saltar; aqui a base é
 * amostrada contra o relógio de parede e o agora do servidor é {@code baseMs + delta(nanoTime)}.
 * O relógio também pode ser fixado num instante.
 */
public final class EvRelogioServidor {

    private EvRelogioServidor() {
    }

    /**
     * The base is sampled once at class load. Afterwards only realinhar and fixar move it.
     */
    private static long baseMs = System.currentTimeMillis();
    private static long baseNs = System.nanoTime();

    /** Enquanto não é nulo, o agora do servidor é exatamente este momento, imóvel. */
    private static Long fixo;

    /** Agora do servidor em ms. */
    public static synchronized long agoraMs() {
        if (fixo != null) {
            return fixo;
        }
        // With baseMs = 1,000,000 and 2.5 s of nanoTime elapsed, this returns 1,002,500.
        // Wall-clock jumps do not affect it.
        return baseMs + (System.nanoTime() - baseNs) / 1_000_000L;
    }

    /** Segundos do servidor decorridos desde {@code epoch} (em ms). */
    public static synchronized double t(long epoch) {
        if (fixo != null) {
            return (fixo - epoch) / 1000.0;
        }
        // Milliseconds and nanoseconds are converted separately so the fraction of a second is
        // kept. A base 90,000 ms before epoch plus 1.5 s elapsed gives -88.5.
        return (baseMs - epoch) / 1000.0 + (System.nanoTime() - baseNs) / 1_000_000_000.0;
    }

    /** Re-amostra a base contra o relógio de parede, exceto enquanto o relógio está fixado. */
    public static synchronized void realinhar() {
        if (fixo == null) {
            // Realigning makes the server clock jump by the current drift. Callers should expect
            // t() to move by that amount.
            baseMs = System.currentTimeMillis();
            baseNs = System.nanoTime();
        }
    }

    /** Fixa o relógio em {@code ms}; com {@code null} volta a andar a partir de uma base realinhada. */
    public static synchronized void fixar(Long ms) {
        // On unfreeze the clock resumes from the current wall time, not from the frozen instant.
        fixo = ms;
        if (ms == null) {
            realinhar();
        }
    }

    /** {@code true} enquanto o relógio está fixado. */
    public static boolean fixado() {
        return fixo != null;
    }

    /** Distância do relógio do servidor para o de parede, em ms. */
    public static long derivaMs() {
        // A positive result means the server clock is ahead. While the clock is fixed, the value
        // shrinks as wall time moves on.
        return agoraMs() - System.currentTimeMillis();
    }
}
