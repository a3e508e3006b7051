package com.dragonminez.champions.linhagem;

/**
 * ESQUIVA and VANISH are not counted as defensive.
 */
public enum AcaoChampions {
    PERSEGUICAO,
    VANISH,
    ZANZOKEN,
    VANISH_DEFENSIVO,
    ESQUIVA,
    OUTRA;

    /** ZANZOKEN e VANISH_DEFENSIVO sao as acoes defensivas. */
    public boolean defensiva() {
        // No other constant, including ESQUIVA and VANISH, counts as defensive.
        return this == ZANZOKEN || this == VANISH_DEFENSIVO;
    }
}
