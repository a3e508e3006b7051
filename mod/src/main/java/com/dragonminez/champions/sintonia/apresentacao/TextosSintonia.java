package com.dragonminez.champions.sintonia.apresentacao;

/** Fonte de textos traduzidos por chave, com argumentos de formatação. */
@FunctionalInterface
public interface TextosSintonia {
    /**
     * This is the single abstract method, so a lambda can supply the texts. args fill the
     * placeholders of the text chosen by chave.
     */
    String t(String chave, Object... args);
}
