package com.dragonminez.champions.fauna.espaco.movimento;

/** Diz se a posicao (x, z) esta numa area carregada. */
@FunctionalInterface
public interface AreaCarregada {

    /**
     * Default that reports every position as loaded.
     */
    AreaCarregada TUDO = (x, z) -> true;

    boolean carregada(double x, double z);
}
