/*
 * Holds the Coro's effect identifiers as constant strings and has no behaviour of its own.
 */
package com.dragonminez.champions.bosses.coro;

/**
 * Identificadores dos efeitos do Coro.
 */
public final class CoroFxIds {
    private CoroFxIds() {
    }

    /**
     * Effect ids in this group join the coro prefix with an underscore.
     */
    static public final String TEMPO = "coro_tempo";
    static public final String OUVIDO = "coro_ouvido";
    static public final String NOTA = "coro_nota";
    static public final String CASCA = "coro_casca";
    static public final String CASCA_AVISO = "coro_casca_aviso";
    static public final String TUBO = "coro_tubo";
    static public final String DEDO = "coro_dedo";
    static public final String INSPIRA = "coro_inspira";
    static public final String ENGASGO = "coro_engasgo";
    static public final String ABERTO = "coro_aberto";
    static public final String CORPO = "coro_corpo";

    /**
     * Piece ids, and the ambient ids below, use a dotted coro prefix instead.
     */
    static public final String PECA_TRINCA = "coro.trinca";
    static public final String PECA_TORRES = "coro.torres";

    /**
     * Four ambient ids, one for each named ambience.
     */
    static public final String AMB_VESPERAS = "coro.vesperas";
    static public final String AMB_MATINAS = "coro.matinas";
    static public final String AMB_REQUIEM = "coro.requiem";
    static public final String AMB_SILENCIO = "coro.silencio";
}
