/*
 * Non-instantiable holder of shared int and double constants used by the armas package, with the
 * names kept as they are written.
 */
package com.dragonminez.champions.armas;

public final class ArmasIds {

    public static final int CENA_FINAL = 13;
    public static final int CENA_TRAVA = 14;
    public static final int CENA_FLUXO = 15;
    public static final int CENA_AGARRAO = 16;

    public static final int CENA_ABRE = 0;
    public static final int CENA_EVENTO = 1;
    public static final int CENA_SOLTA = 2;
    public static final int CENA_FIM = 3;
    public static final int CENA_CANCELA = 4;

    public static final int CAMADA = 5;
    public static final int CAMADA_CENA = 45;

    public static final double RAIO_PASSIVO = 8.0;
    public static final int PASSIVO_TICKS = 60;

    public static final int MAX_LUTADORES = 64;

    private ArmasIds() {}
}
