package com.dragonminez.champions.npc;

/**
 * O relógio das animações de uma entidade: no mundo do cliente, os tiques dela mais a fração do
 * tique pelo relógio de parede; fora do mundo (numa tela, onde os tiques não andam) ou no servidor,
 * só o relógio de parede, a 20 tiques por segundo.
 */
public final class RelogioDeTela {

    private static final double NANOS_POR_TIQUE = 50_000_000.0;

    private int ultimoTique = Integer.MIN_VALUE;
    private long tiqueVistoEm;
    private long inicio = Long.MIN_VALUE;

    /** O tempo de animação, em tiques, para este quadro. */
    public double tique(boolean cliente, boolean noMundo, int tiques, long agoraNanos) {
        if (cliente && noMundo) {
            if (tiques != ultimoTique) {
                ultimoTique = tiques;
                tiqueVistoEm = agoraNanos;
            }
            // The fraction is capped at one tick, so a stalled world never runs ahead.
            return tiques + Math.min(1.0, Math.max(0.0, (agoraNanos - tiqueVistoEm) / NANOS_POR_TIQUE));
        }
        if (inicio == Long.MIN_VALUE) inicio = agoraNanos;
        return (agoraNanos - inicio) / NANOS_POR_TIQUE;
    }
}
