package com.dragonminez.champions.natal.show.comum;

/**
 * Balde de fichas que limita ações por segundo: enche {@code porSegundo} fichas por segundo até a
 * capacidade (padrão: o próprio ritmo, no mínimo 1) e cada ação gasta uma.
 */
public final class NsBalde {
    private final double porSegundo;
    private final double capacidade;
    private double fichas;
    private long ultimo = Long.MIN_VALUE;

    public NsBalde(double porSegundo) {
        this(porSegundo, Math.max(1.0, porSegundo));
    }

    public NsBalde(double porSegundo, double capacidade) {
        this.porSegundo = Math.max(0.0, porSegundo);
        this.capacidade = Math.max(1.0, capacidade);
        this.fichas = this.capacidade;
    }

    /** Tenta gastar uma ficha no instante {@code agora} (ms); falso se o balde está vazio. */
    public boolean gastar(long agora) {
        if (ultimo != Long.MIN_VALUE && agora > ultimo) {
            fichas = Math.min(capacidade, fichas + (agora - ultimo) / 1000.0 * porSegundo);
        }
        if (ultimo == Long.MIN_VALUE || agora > ultimo) ultimo = agora;
        if (fichas < 1.0) return false;
        fichas -= 1.0;
        return true;
    }
}
