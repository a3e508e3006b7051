package com.dragonminez.champions.ceusala.comum;

/**
 * Constantes compartilhadas do céu das salas.
 */
public final class CeuSalaIds {
    /**
     * Holds only constants. CeuSalaPacote.ler accepts versions 1 through VERSAO.
     */
    private CeuSalaIds() {
    }

    /** Tipo do pacote do céu. */
    public static final byte TIPO = 20;

    /** Versão do formato do pacote; o receptor descarta versões que não conhece. */
    public static final int VERSAO = 1;

    /** Dimensão padrão das arenas. */
    public static final String DIMENSAO = "dragonminez:arenas";

    /** Nome do arquivo com os perfis de céu. */
    public static final String ARQUIVO = "ceu_salas.json";

    /** Prefixo das mensagens de log. */
    public static final String LOG = "[CeuSala]";
}
