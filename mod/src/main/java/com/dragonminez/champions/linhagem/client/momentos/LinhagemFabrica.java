package com.dragonminez.champions.linhagem.client.momentos;

/** Cria a instância de uma peça a partir do contexto, ou null se a peça não
 * cabe neste contexto. */
@FunctionalInterface
public interface LinhagemFabrica {

    /**
     * Null means skip this piece. Exceptions are logged and skipped.
     */
    LinhagemPeca criar(MomentoCtx ctx);
}
