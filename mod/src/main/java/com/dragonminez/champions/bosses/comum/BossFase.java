package com.dragonminez.champions.bosses.comum;

import java.util.Locale;

/** Ciclo de vida de cada evento de boss. */
public enum BossFase {
    INATIVO,
    PRESSAGIO,
    QUEDA,
    LUTA,
    GOLPE_CONJUNTO,
    RASTRO,
    RACHADURA,
    PREPARO,
    ABERTURA,
    SELANDO,
    COLAPSO,
    FUGA,
    ENCERRADO;

    /** Fases em que ha combate com o boss. */
    public boolean combate() {
        return this == LUTA || this == SELANDO || this == GOLPE_CONJUNTO;
    }

    /**
     * Only LUTA accepts entry. SELANDO and GOLPE_CONJUNTO count as combat but are closed to entry.
     */
    public boolean entradaAberta() {
        return this == LUTA;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
