package com.dragonminez.champions.bosses.comum;

import java.util.Locale;

/** Medalha de um participante no evento de boss. */
public enum Medalha {
    NENHUMA,
    BRONZE,
    PRATA,
    OURO;

    /**
     * Lowercase id, e.g. "ouro", as stored in the string fields of the views.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
