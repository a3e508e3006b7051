package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.TextosSintonia;

/**
 * Amplia os textos da Sintonia com a consulta de existência de uma chave.
 */
public interface TextosSaga extends TextosSintonia {

    boolean tem(String chave);

    default String ou(String chave, String alternativa) {
        // Null or empty keys never reach `tem` and fall back to the alternative.
        return chave != null && !chave.isEmpty() && tem(chave) ? t(chave) : alternativa;
    }

    /** A tradução da primeira chave que existe; vazio se nenhuma existir. */
    default String primeira(String... chaves) {
        // Keys are tried in the given order. Null or empty entries are skipped.
        for (String c : chaves) if (c != null && !c.isEmpty() && tem(c)) return t(c);
        return "";
    }
}
