package com.dragonminez.champions.realidades.regras;

/** Relógio das regras: acumula o tempo passado enquanto não está parado. */
public final class Relogio {

    /** Passo máximo por chamada: um salto de relógio não avança mais que isso de uma vez. */
    public static final long PASSO_MAX = 1000L;

    private long t;
    private long ultimo = Long.MIN_VALUE;
    /**
     * Starts paused, so no time accrues until pausa(false, ...) is called.
     */
    private boolean parado = true;

    public long passo(long agora) {
        // The first call only records the time. Paused time is never counted.
        if (ultimo != Long.MIN_VALUE && !parado) {
            // Each step is clamped to 0..PASSO_MAX. A 5000 ms jump adds 1000, and a backwards jump
            // adds 0.
            t += Math.max(0, Math.min(PASSO_MAX, agora - ultimo));
        }
        // Updated even while paused, so resuming does not count the paused gap.
        ultimo = agora;
        return t;
    }

    public void pausa(boolean pausado, long agora) {
        // Accrues time up to now under the old state before switching.
        passo(agora);
        this.parado = pausado;
    }

    public boolean parado() {
        return parado;
    }

    public long t() {
        return t;
    }
}
