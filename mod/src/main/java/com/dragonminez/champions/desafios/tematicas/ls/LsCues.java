package com.dragonminez.champions.desafios.tematicas.ls;

/**
 * Catálogo único de cues do LS — um tipo só ({@code tematica_ls}) e chave fixa por
 * MECÂNICA, não por boss.
 */
public final class LsCues {

    /**
     * Every LS cue shares this one type, so mechanics are told apart only by key, and keys must
     * stay unique across all groups below.
     */
    public static final String TIPO = "tematica_ls";

    /* ---- Sete Estrelas / Dragões Malignos ---- */
    public static final String ESTRELAS = "estrelas";
    public static final String PORTADOR = "portador";
    public static final String ESFERA_CAI = "esfera_cai";
    public static final String ESFERA_PEGA = "esfera_pega";
    public static final String ESFERA_FOGE = "esfera_foge";
    public static final String OMEGA = "omega";
    public static final String GENKI = "genki";

    /* ---- Hospedeiro (Troca de Corpos) ---- */
    public static final String HOSPEDEIRO = "hospedeiro";
    public static final String GOSMA = "gosma";
    public static final String EXPULSO = "expulso";

    /* ---- Paladar de Whis ---- */
    public static final String PRATOS = "pratos";
    public static final String PROVA = "prova";
    public static final String COMEU = "comeu";
    public static final String ESCAPOU = "escapou";
    public static final String RINGUE = "ringue";
    public static final String PIPAROTE = "piparote";
    public static final String TESTE_FIM = "teste_fim";

    /** Prefixo dos ids de perigo das estrelas ({@code estrela_veneno}…{@code estrela_sombra}). */
    public static final String PREFIXO_PERIGO = "estrela_";

    /* Cores dos sinistros. */
    public static final int COR_ESFERA = 0xF39A1E;
    public static final int COR_ESFERA_ESCURA = 0x7A3A1A;
    public static final int COR_ESTRELA = 0xC81E1E;
    public static final int COR_TUFFLE = 0xB9A6E8;
    public static final int COR_PRATA = 0xC9D3DE;
    public static final int COR_BILLS = 0xB07CFF;
    public static final int COR_GENKI = 0x8FD8FF;

    private LsCues() {
    }
}
