package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Contrato de um movimentador: algo que sabe fazer um corpo andar um tick e
 * diz qual é esse corpo.
 */
public interface Movimento {

    /** Avança um tick. */
    void passo(Contexto ctx);

    /** O corpo que este movimentador move. */
    Corpo corpo();

    /**
     * O grupo ao qual este movimentador pertence, se houver. {@code null} ⇒ criatura livre.
     */
    default Grupo grupo() {
        return null;
    }

    /** Um passo de grupo. */
    interface Grupo {
        /**
         * Steps the whole group once per tick, rather than each body's own movimentador.
         */
        void passo(Contexto ctx);
    }
}
