/*
 * Mutable values kept between panel frames. limpar restores the same defaults as the field
 * initialisers, 0 or −1, and returns this so calls can be chained.
 */
package com.dragonminez.champions.divino.visual.patamar2.painel;

/**
 * Estado que o painel guarda entre quadros.
 */
public final class NosPainel {
    public float ponto;
    public float guarda;
    public float mente;

    /**
     * Starts at −1 rather than 0, like recompor, diapasao and golpes3, and limpar restores it to
     * −1.
     */
    public float tom = -1f;
    public float recompor = -1f;
    public float diapasao = -1f;

    public int seguidas;
    public double giro;

    public int golpes3 = -1;
    public long ms3;

    public NosPainel limpar() {
        // Volta tudo aos valores iniciais.
        ponto = 0f;
        guarda = 0f;
        mente = 0f;
        diapasao = -1f;

        recompor = -1f;
        tom = -1f;
        seguidas = 0;
        giro = 0d;

        golpes3 = -1;
        ms3 = 0L;
        return this;
    }

    /** Instância compartilhada, vazia. */
    public static final NosPainel NADA = new NosPainel();
}
