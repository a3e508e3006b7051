/*
 * Constants for the saiyan Deus Verdadeiro form: a fixed receipt key, the config path of its
 * switch, a visibility slot and its on value, and three origin labels.
 */
package com.dragonminez.champions.divino.patamar2;

/** Constantes da Forma Deus Verdadeiro. */
public final class DeusVerdadeiro {

    public static final String RECIBO = "champions:divino_deus_verdadeiro/saiyan";
    public static final String CHAVE_CONFIG = "racas.saiyan.deusVerdadeiro.ativo";
    public static final int VISIVEL_INDICE = 3;
    public static final int VISIVEL_LIGADO = 1;

    public static final String ORIGEM_RITO = "rito";
    public static final String ORIGEM_STAFF = "staff";
    public static final String ORIGEM_API = "api";

    private DeusVerdadeiro() {
    }
}
