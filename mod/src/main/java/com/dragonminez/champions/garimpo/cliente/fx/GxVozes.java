package com.dragonminez.champions.garimpo.cliente.fx;

import java.util.Arrays;

/** Orçamento de vozes simultâneas. Sem slot livre, rouba o mais velho.
 * O relógio (ms) é passado por quem chama. */
public final class GxVozes {
    private final long[] inicio;
    private final int intervaloMs;
    private final int duracaoMs;
    /**
     * Starts far in the past so the first pedir always passes the interval check; halving keeps
     * agora - ultimo from overflowing.
     */
    private long ultimo = Long.MIN_VALUE / 2;
    /** Verdadeiro se o último {@link #pedir(long)} tomou um slot ainda tocando. */
    public boolean roubou;

    public GxVozes(int n, int intervaloMs, int duracaoMs) {
        // A count of zero or less still yields one slot.
        this.inicio = new long[Math.max(1, n)];
        // Every slot starts as finished, so the first n requests each get a free slot.
        Arrays.fill(this.inicio, Long.MIN_VALUE / 2);
        this.intervaloMs = intervaloMs;
        this.duracaoMs = duracaoMs;
    }

    /** Índice do slot que pode ser usado, ou -1 se o pedido veio antes de {@code intervaloMs}
     * desde o último aceito. */
    public int pedir(long agora) {
        roubou = false;
        // A rejected request changes neither ultimo nor any slot.
        if (agora - ultimo < intervaloMs) return -1;
        int livre = -1;
        int maisVelha = 0;
        for (int i = 0; i < inicio.length; i++) {
            // Takes the lowest-indexed finished slot; later finished slots do not replace it.
            if (agora - inicio[i] >= duracaoMs && livre < 0) livre = i;
            // Strict < keeps the lowest index when start times tie.
            if (inicio[i] < inicio[maisVelha]) maisVelha = i;
        }
        int slot = livre >= 0 ? livre : maisVelha;
        roubou = livre < 0;
        inicio[slot] = agora;
        ultimo = agora;
        return slot;
    }

    /** Vozes ainda tocando neste instante. */
    public int vivas(long agora) {
        int n = 0;
        for (long ini : inicio) if (agora - ini < duracaoMs) n++;
        return n;
    }

    public int max() { return inicio.length; }
}
