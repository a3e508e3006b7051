package com.dragonminez.champions.ultimates.divinas.diretor;

public enum Impacto {

    PRETO_NO_BRANCO,
    BRANCO_NO_PRETO,
    INVERTIDO,
    LINHAS;

    /** 1-based mode number of this style. */
    public int modo() {
        // Depends on declaration order: inserting or reordering constants renumbers modes
        // (INVERTIDO is 3).
        return ordinal() + 1;
    }
}
