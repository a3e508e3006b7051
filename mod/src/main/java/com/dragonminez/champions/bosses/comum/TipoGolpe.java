package com.dragonminez.champions.bosses.comum;

/**
 * Classificação do tipo de golpe usado.
 */
public enum TipoGolpe {
    /** Golpe normal. */
    NORMAL,
    /** Ultimate. */
    ULTIMATE,
    /** Habilidade passiva. */
    PASSIVA,
    /** Ataque de alma. */
    ALMA
}
