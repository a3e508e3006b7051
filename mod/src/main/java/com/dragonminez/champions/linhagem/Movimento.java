package com.dragonminez.champions.linhagem;

/** Movimentos de fuga e aproximação que as passivas veem e taxam. */
public enum Movimento {
    DASH(true),
    DASH_PARA_LONGE(true),
    ZANZOKEN(true),
    VANISH(true),
    /** Preparo do Teletransporte Instantâneo. */
    IT_PREPARO(true),
    /** Chegada do Teletransporte Instantâneo. */
    IT_CHEGADA(false),
    BOOST(true),
    PERSEGUICAO(false),
    PERSEGUICAO_CHEGADA(false);

    private final boolean fuga;

    Movimento(boolean fuga) {
        this.fuga = fuga;
    }

    /** Um movimento que afasta quem o faz (dash, sumiço, preparo do IT, boost); perseguir e chegar não são fuga. */
    public boolean fuga() {
        return fuga;
    }
}
