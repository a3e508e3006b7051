/*
 * Lists the menu tabs, each identified on the wire by its ordinal.
 */
package com.dragonminez.champions.realidades.comum;

public enum Aba {
    MAPA,
    OFICINA,
    LABORATORIO,
    ARQUIVO,
    RESULTADO_ULTIMO;

    private static final Aba[] TODOS = values();

    public int id() {
        return ordinal();
    }

    public static Aba de(int id) {
        // An id outside 0..4 falls back to MAPA rather than failing.
        return id >= 0 && id < TODOS.length ? TODOS[id] : MAPA;
    }
}
