package com.dragonminez.champions.divino.visual.patamar2.logica;

import java.util.List;

/**
 * As seções do Patamar 2 no arquivo {@code divino_patamar2.json}, juntas num lugar só.
 */
public final class SecoesII {

    private SecoesII() {
    }

    public static final String PASTA = "patamar2/";

    /**
     * Each section id is PASTA plus a name, such as "patamar2/aura". A new section also needs an
     * entry in TODAS.
     */
    public static final String AURA = PASTA + "aura";
    public static final String APARENCIA = PASTA + "aparencia";
    public static final String CENA = PASTA + "cena";
    public static final String TROCA = PASTA + "troca";
    public static final String PECAS = PASTA + "pecas";
    public static final String DEUS_VERDADEIRO = PASTA + "deus_verdadeiro";
    public static final String NOS = PASTA + "nos";

    /** Todas as seções do Patamar 2. */
    public static final List<String> TODAS = List.of(
            AURA,
            APARENCIA, CENA, TROCA, PECAS, DEUS_VERDADEIRO, NOS);
}
