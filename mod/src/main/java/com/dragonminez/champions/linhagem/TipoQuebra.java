package com.dragonminez.champions.linhagem;

/** Tipos de quebra. */
public enum TipoQuebra {
    /**
     * Passed to quebraCausada and quebraSofrida.
     */
    POSTURA,
    GUARDA,
    BARREIRA
}
