package com.dragonminez.champions.corposdivinos.logica;

import java.util.Locale;

/**
 * O peso de cada forma; o {@code id} e o nome aceito por {@link #porId}.
 */
public enum Peso {
    BRINCANDO("brincando"),
    IRRITADO("irritado"),
    SERIO("serio"),
    ANJO("anjo"),
    TREINO("treino");

    public final String id;

    Peso(String id) {
        this.id = id;
    }

    /** Se o peso e do Whis. */
    public boolean doWhis() {
        return this == ANJO || this == TREINO;
    }

    /**
     * The id is trimmed and lowercased with Locale.ROOT, then matched against the id or the
     * constant name. Null or no match returns fallback, which may itself be null.
     */
    public static Peso porId(String id, Peso fallback) {
        if (id == null) {
            return fallback;
        }
        String alvo = id.trim().toLowerCase(Locale.ROOT);
        for (Peso peso : values()) {
            if (peso.id.equals(alvo) || peso.name().equalsIgnoreCase(alvo)) {
                return peso;
            }
        }
        return fallback;
    }
}
