/*
 * Declares seventeen action constants; reordering them changes each constant's ordinal value.
 */
package com.dragonminez.champions.regras;

public enum Acao {
    ULTIMATE, TECNICA, TECNICA_KI, TRANSFORMAR, KAIOKEN, VOAR,
    VOO_RAPIDO, TRANSMISSAO, ZANZOKEN, SUPER_DASH, AGARRAO, FUSAO,
    CONSUMIVEL, ARMA, FURIA, QUALQUER,
    CURA
}
