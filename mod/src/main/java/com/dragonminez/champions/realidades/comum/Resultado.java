/*
 * Lists the outcomes of a run by ordinal.
 */
package com.dragonminez.champions.realidades.comum;

import java.util.Locale;

public enum Resultado {
    VITORIA,
    SEM_VIDAS,
    DESISTIU,
    DESISTIU_ANTES,
    FALHA_SERVIDOR,
    DESCONECTOU,
    MODO_DESLIGADO;

    private static final Resultado[] TODOS = values();

    public int id() {
        return ordinal();
    }

    public static Resultado de(int id) {
        // An unknown id decodes as VITORIA.
        return id >= 0 && id < TODOS.length ? TODOS[id] : VITORIA;
    }

    /**
     * True only for outcomes where the run is refunded: quitting before starting, a server
     * failure, or the mode being off.
     */
    public boolean estorna() {
        return this == DESISTIU_ANTES || this == FALHA_SERVIDOR || this == MODO_DESLIGADO;
    }

    public String chave() {
        return name().toLowerCase(Locale.ROOT);
    }
}
