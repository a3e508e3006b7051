/*
 * Lists the phases of a climb by ordinal, with two classifications over them: whether the clock is
 * stopped and whether the climb has ended.
 */
package com.dragonminez.champions.realidades.comum;

public enum FaseSubida {
    NENHUMA,
    FILA,
    LABORATORIO,
    CARTAO,
    SALA,
    NEXO,
    CHEFE_ENTRADA,
    CHEFE,
    QUEDA,
    TROCA,
    FINAL_CENA,
    VITORIA,
    DERROTA,
    SAIDA,
    RECONECTANDO;

    private static final FaseSubida[] TODOS = values();

    public int id() {
        return ordinal();
    }

    /**
     * An unknown id decodes as NENHUMA.
     */
    public static FaseSubida de(int id) {
        return id >= 0 && id < TODOS.length ? TODOS[id] : NENHUMA;
    }

    /**
     * True for every phase except SALA, CHEFE, QUEDA and RECONECTANDO, so the clock only runs in
     * those four.
     */
    public boolean relogioParado() {
        return this == NENHUMA
                || this == FILA
                || this == LABORATORIO
                || this == CARTAO
                || this == NEXO
                || this == CHEFE_ENTRADA
                || this == TROCA
                || this == FINAL_CENA
                || this == VITORIA
                || this == DERROTA
                || this == SAIDA;
    }

    /**
     * All three end phases also count as clock-stopped.
     */
    public boolean fim() {
        return this == VITORIA || this == DERROTA || this == SAIDA;
    }
}
