package com.dragonminez.champions.fauna.espaco.entidade;

/**
 * Algoritmo que converte a {@link Intencao} em movimento do corpo.
 */
public interface Piloto {

    /**
     * Avança o voo do corpo conforme a intenção.
     *
     * @param passos quantidade de passos acumulados a integrar de uma vez.
     */
    void passo(FaunaEspacoEntity entidade, Intencao i, int passos);
}
