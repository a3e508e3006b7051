/*
 * One swap from de to para with its cost, loss and timing. Instant swaps use inicio equal to fim,
 * and progressoMs clamps elapsed time to 0..fim-inicio.
 */
package com.dragonminez.champions.divino.troca;

public record Troca(int de, int para, TrocaVia via, int degrau, boolean deixa, boolean bonus,
                    boolean pvp, boolean semCusto, boolean guardar, double kiPago,
                    double perda, long inicio, long fim) {

    public boolean sobe() {
        return para == 2;
    }

    public boolean resquicio() {
        return de == 2 && para == 1 && via != TrocaVia.DESCER;
    }

    public int progressoMs(long agora) {
        return (int) Math.max(0L, Math.min(fim - inicio, agora - inicio));
    }
}
