/*
 * Lists the four kit entries PAINEL, GRACA, DOM and PRECO; they carry no data or behavior of their
 * own.
 */
package com.dragonminez.champions.divino;

public enum ItemKit {
    PAINEL,

    GRACA,

    DOM,

    PRECO
}
