/*
 * Lists six kinds of place source, each carrying a lowercase string id.
 */
package com.dragonminez.champions.fauna.espaco;

/** Tipos da fonte de lugares. */
public enum TipoLugar {
    LUTA("luta"),
    NAUFRAGIO("naufragio"),
    NINHO("ninho"),
    ROTA_MIGRACAO("rota_migracao"),
    LUGAR_CHEFE("lugar_chefe"),
    DORSO("dorso");

    /**
     * Each id is the constant's name in lowercase.
     */
    public final String id;

    TipoLugar(String id) {
        this.id = id;
    }
}
