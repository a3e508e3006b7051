/*
 * Refusal reasons. id is the lower-case constant name and chaveTexto prefixes it into a text key.
 */
package com.dragonminez.champions.divino.troca;

import java.util.Locale;

public enum TrocaRecusa {
    RECARGA,
    PRECO,
    CENA,
    FUSAO,
    TRAVA,
    SEM_FORMA_II,
    PVP_DESLIGADO,
    DESLIGADA,
    ULTIMATE,
    AGARRAO,
    CARGA,
    CHOQUE,
    EXAUSTO,
    MALDICAO,
    MODO,
    SALA,
    PORTAO,
    SEM_KI,
    FORA_DA_FORMA;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String chaveTexto() {
        return "patamar2.troca.recusa." + id();
    }

    /**
     * Trims and lower-cases before matching, so " Sem_Ki " gives SEM_KI; null or unknown input
     * gives null.
     */
    public static TrocaRecusa porId(String id) {
        if (id == null) return null;
        String pedido = id.trim().toLowerCase(Locale.ROOT);
        for (TrocaRecusa r : values()) {
            if (r.id().equals(pedido)) return r;
        }
        return null;
    }
}
