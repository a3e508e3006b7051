/*
 * Lists the routes, each carrying a colour packed into an int.
 */
package com.dragonminez.champions.realidades.comum;

import java.util.Locale;

public enum Rota {
    MAQUINA(0x5FB7E8),
    MAGIA(0xE07CFF),
    PODER(0xF2B035),
    VERDADEIRO(0xB8FFF2);

    private static final Rota[] TODOS = values();
    /**
     * Only the three routes for which temRealidades() is true, leaving out VERDADEIRO.
     */
    public static final Rota[] TRES = {MAQUINA, MAGIA, PODER};

    public final int cor;

    Rota(int cor) {
        this.cor = cor;
    }

    public int id() {
        return ordinal();
    }

    public String chave() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Rota de(int id) {
        // An out-of-range id falls back to MAQUINA, whereas porChave returns null for an unknown
        // key.
        return id >= 0 && id < TODOS.length ? TODOS[id] : MAQUINA;
    }

    public static Rota porChave(String chave) {
        if (chave == null) return null;
        // Keys are trimmed and lowercased before matching, so " Magia" gives MAGIA.
        String norm = chave.trim().toLowerCase(Locale.ROOT);
        for (Rota rota : TODOS) {
            if (rota.chave().equals(norm)) return rota;
        }
        return null;
    }

    public boolean temRealidades() {
        return this != VERDADEIRO;
    }
}
