/*
 * Turns raw game tick counts into bounded step counts and keeps a smoothed rate, from 1 to 10,
 * used to shrink contracted durations into game ticks. An instance holds the last tick seen, so
 * passo must be called with a tick value that rises over time.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

public final class RiftRelogio {

    public static final int SALTO_MAX = 12;

    /**
     * Long.MIN_VALUE marks that no tick has been seen yet.
     */
    private long ultimo = Long.MIN_VALUE;

    private double taxa = 1.0;

    // Ticks elapsed since the previous call; jumps larger than SALTO_MAX count as a single step.
    public int passo(long tiqueAtual) {
        // The first call only records the tick and reports no progress.
        if (this.ultimo == Long.MIN_VALUE) {
            this.ultimo = tiqueAtual;
            return 0;
        }
        long delta = tiqueAtual - this.ultimo;
        this.ultimo = tiqueAtual;
        // A tick that repeats or goes backwards yields 0 and resets the baseline to it.
        if (delta <= 0) {
            return 0;
        }
        // After 100, a call with 105 returns 5, but one with 200 returns 1.
        if (delta > SALTO_MAX) {
            return 1;
        }
        return (int) delta;
    }

    public void amostrar(int saltosMedidos) {
        int m = Math.max(0, Math.min(10, saltosMedidos));
        // Exponential average with weight 0.1 on the new sample, which is clamped to 0..10 and
        // then raised to at least 1. From 1.0 a sample of 5 gives 0.9 + 0.5 = 1.4.
        this.taxa = Math.max(1.0, Math.min(10.0, this.taxa * 0.9 + Math.max(1, m) * 0.1));
    }

    public double taxa() {
        return this.taxa;
    }

    public int tiquesDoJogo(int tiquesContratados) {
        return tiquesDoJogo(tiquesContratados, this.taxa);
    }

    public static int tiquesDoJogo(int tiquesContratados, double taxa) {
        if (tiquesContratados <= 0) {
            return 0;
        }
        // Divides by the rate, rounds up and keeps at least one tick for positive input: 40 at
        // rate 1.4 gives ceil(28.57) = 29.
        return Math.max(1, (int) Math.ceil(tiquesContratados / Math.max(1.0, taxa)));
    }

    public static int passos(double segundosContratados) {
        // Twenty steps per second, rounded, with negatives as 0: 1.5 gives 30.
        return (int) Math.round(Math.max(0, segundosContratados) * 20.0);
    }
}
