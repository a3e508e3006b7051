package com.dragonminez.champions.invasao;

public interface AtoLogica {

    default void comecar(InvasaoSala s) {}

    default void segundo(InvasaoSala s) {}

    default void tique(InvasaoSala s) {}

    /**
     * The only required method; every other hook defaults to doing nothing.
     */
    boolean terminou(InvasaoSala s);

    default void parar(InvasaoSala s) {}

    /**
     * By default an act never runs out, so prorrogaMs is not needed.
     */
    default boolean esgotou(InvasaoSala s) {
        return false;
    }

    /**
     * Tempo extra pedido pelo ato quando {@link #esgotou} devolve true. 0 = sem prorroga.
     */
    default long prorrogaMs(InvasaoSala s) {
        return 0L;
    }
}
