/*
 * Lists the room types by ordinal, with lowercase text keys such as "teste_campo" for content
 * files.
 */
package com.dragonminez.champions.realidades.comum;

import java.util.Locale;

public enum TipoSala {
    CONFRONTO,
    CERCO,
    CACADA,
    ENCRUZILHADA,
    COFRE,
    CHEFE,
    TESTE_CAMPO;

    private static final TipoSala[] TODOS = values();

    public int id() {
        return ordinal();
    }

    public static TipoSala de(int id) {
        // An unknown id decodes as CONFRONTO.
        return id >= 0 && id < TODOS.length ? TODOS[id] : CONFRONTO;
    }

    public String chave() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * A null key gives null; any other key is trimmed and lowercased before comparing, and no
     * match also gives null.
     */
    public static TipoSala porChave(String chave) {
        if (chave == null) return null;
        for (TipoSala tipo : TODOS) {
            if (tipo.chave().equals(chave.trim().toLowerCase(Locale.ROOT))) return tipo;
        }
        return null;
    }
}
