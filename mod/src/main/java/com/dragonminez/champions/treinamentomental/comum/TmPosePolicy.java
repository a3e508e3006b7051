package com.dragonminez.champions.treinamentomental.comum;

/**
 * Regra pura que decide qual ator representa o jogador.
 */
public final class TmPosePolicy {

    private TmPosePolicy() {}

    /**
     * Sem sessão, o ator do jogador é o "corpo"; com sessão, é o "jogador" apenas nas fases
     * ENTRANDO, REVELACAO e TRANSICAO.
     */
    public static boolean atorDoJogador(String papel, boolean comSessao, TmFase fase) {
        // Literals on the left so a null papel gives false. Without a session the phase is
        // ignored.
        if (!comSessao) return "corpo".equals(papel);
        return "jogador".equals(papel)
                && (fase == TmFase.ENTRANDO || fase == TmFase.REVELACAO || fase == TmFase.TRANSICAO);
    }
}
