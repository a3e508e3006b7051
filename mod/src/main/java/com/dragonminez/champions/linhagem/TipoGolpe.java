package com.dragonminez.champions.linhagem;

/**
 * Como um golpe chegou; o que não se encaixa cai em {@link #OUTRO}.
 */
public enum TipoGolpe {

    COMBO,
    FORTE,
    KI,
    STRIKE,
    AGARRAO,
    CONTRA,
    FINALIZACAO,
    AMBIENTE,
    OUTRO;

    /** Golpes corpo-a-corpo (não conta KI, AMBIENTE nem OUTRO). */
    public boolean corpoACorpo() {
        // A new constant is not melee unless it is added to this list.
        return this == COMBO || this == FORTE || this == STRIKE
                || this == AGARRAO || this == CONTRA || this == FINALIZACAO;
    }

    /** Causado por uma ação: tudo menos AMBIENTE e OUTRO. */
    public boolean acao() {
        // A new constant counts as an action unless it is excluded here.
        return this != AMBIENTE && this != OUTRO;
    }
}
