/*
 * Lists visual effect kinds, sent as ordinals; adding constants anywhere but the end shifts the
 * ids of the later ones.
 */
package com.dragonminez.champions.realidades.comum;

public enum FxTipo {
    CENA_ENTRADA,
    ESTILHACO,
    CARTAO_REALIDADE,
    CHEFE_ENTRADA,
    CHEFE_QUEDA_LENTA,
    FINAL_ENTRADA,
    FINAL_VITORIA,
    REGRA_AVISO,
    REGRA_VISUAL,
    QUEDA,
    PROTEGIDO,
    CORTINA_SEGURAR,
    CORTINA_SOLTAR,
    VERDADEIRO_BULMAS,
    SALA_AVISO,
    PROTOTIPO;

    private static final FxTipo[] TODOS = values();

    public int id() {
        return ordinal();
    }

    /**
     * An unknown id plays as CENA_ENTRADA.
     */
    public static FxTipo de(int id) {
        return id >= 0 && id < TODOS.length ? TODOS[id] : CENA_ENTRADA;
    }
}
