/*
 * Lists the player actions by ordinal, plus the small integer option codes that travel with some
 * of them.
 */
package com.dragonminez.champions.realidades.comum;

public enum Acao {
    ABRIR,
    SUBIR,
    DESISTIR,
    ESCOLHER_PROTOTIPO,
    TROCAR_CARTAS,
    ESCOLHER_PORTA,
    PULAR_CENA,
    COMPRAR,
    MELHORAR,
    RANKING,
    PREF_CENA,
    PRONTO;

    private static final Acao[] TODOS = values();

    /**
     * The three groups of option codes reuse the same small numbers, so a code cannot be told
     * apart by its value alone.
     */
    public static final int SUBIR_DUPLA = 1;
    public static final int SUBIR_ATALHO = 2;

    public static final int PORTA_ESTAVEL = 0;
    public static final int PORTA_INSTAVEL = 1;

    public static final int CENA_COMPLETA = 0;
    public static final int CENA_CURTA = 1;
    public static final int CENA_DESLIGADA = 2;

    public int id() {
        return ordinal();
    }

    /**
     * Unlike the other enums here, an out-of-range id gives null, so callers must reject unknown
     * actions themselves.
     */
    public static Acao de(int id) {
        return id >= 0 && id < TODOS.length ? TODOS[id] : null;
    }
}
