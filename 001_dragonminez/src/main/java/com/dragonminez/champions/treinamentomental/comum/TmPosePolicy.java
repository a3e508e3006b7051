/*
 * Picks the player's actor: "corpo" outside the mind, and "jogador" inside it only in the
 * ENTRANDO, REVELACAO or TRANSICAO phases.
 */
package com.dragonminez.champions.treinamentomental.comum;

public final class TmPosePolicy {

    private TmPosePolicy() {}

    public static boolean atorDoJogador(String ator, boolean naMente, TmFase fase) {
        if (!naMente) return "corpo".equals(ator);
        return "jogador".equals(ator)
                && (fase == TmFase.ENTRANDO || fase == TmFase.REVELACAO || fase == TmFase.TRANSICAO);
    }
}
