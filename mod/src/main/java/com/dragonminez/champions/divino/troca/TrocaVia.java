package com.dragonminez.champions.divino.troca;

import java.util.Locale;

/**
 * Por onde o pedido de troca entrou.
 */
public enum TrocaVia {

    TOQUE_DUPLO, TECLA, SUBIR_CENA, DESCER, RADIAL,
    COMANDO, API, CENA;

    /** A etiqueta da via: a mesma que a API entrega em {@code DivinoTrocaEvent.Trocando}. */
    public String id() {
        // The root locale keeps the label the same whatever the server's default locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Do texto da etiqueta. {@code null} se não existir. */
    public static TrocaVia porId(String id) {
        if (id == null) return null;
        for (TrocaVia via : values()) {
            // The input is trimmed and lower-cased first, so " TECLA " still matches.
            if (via.id().equals(id.trim().toLowerCase(Locale.ROOT))) return via;
        }
        return null;
    }
}
