package com.dragonminez.champions.desafios.comum;

import java.util.Locale;

/**
 * As três castas de baú. O código de cada uma cabe num byte.
 */
public enum DsBau {
    BRONZE("bronze"), PRATA("prata"), OURO("ouro");

    private final String id;

    DsBau(String id) { this.id = id; }

    public String id() { return id; }

    /** Código da casta (a posição no enum). */
    public byte codigo() { return (byte) ordinal(); }

    /** Um degrau abaixo; bronze fica bronze. */
    public DsBau abaixo() { return this == OURO ? PRATA : BRONZE; }

    /** Um degrau acima; ouro fica ouro. */
    public DsBau acima() { return this == BRONZE ? PRATA : OURO; }

    /**
     * Below 0 gives bronze and 2 or above gives ouro, so de(codigo()) round-trips. Reordering the
     * constants changes the stored codes.
     */
    public static DsBau de(int codigo) {
        return codigo <= 0 ? BRONZE : codigo == 1 ? PRATA : OURO;
    }

    /** A nota da corrida decide a casta: S dá ouro, A/B prata, o resto bronze. */
    public static DsBau daNota(String nota) {
        if (nota == null) return BRONZE;
        // Trimmed and upper-cased, so " s " counts as S.
        return switch (nota.trim().toUpperCase(Locale.ROOT)) {
            case "S" -> OURO;
            case "A", "B" -> PRATA;
            default -> BRONZE;
        };
    }
}
