package com.dragonminez.champions.divino.visual.logica;

/** Fonte dos textos do painel: traduz uma chave com seus argumentos. */
@FunctionalInterface
public interface PainelTextos {

    /** Texto traduzido da chave, formatado com os argumentos. */
    String T(String chave, Object... args);

    /** Texto traduzido da chave, sem argumentos (usado como argumento de outro texto). */
    default String t(String chave) {
        return T(chave);
    }
}
