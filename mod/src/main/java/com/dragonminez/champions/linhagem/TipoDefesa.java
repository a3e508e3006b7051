package com.dragonminez.champions.linhagem;

/**
 * Tipo de defesa executada.
 */
public enum TipoDefesa {

    /**
     * Passed to defesaPerfeita and janelaDefesaMs.
     */
    PARRY,

    ESQUIVA,

    ZANZOKEN
}
