package com.dragonminez.champions.planetabills;

/**
 * Os nomes fixos do planeta, num lugar só.
 */
public final class PlanetaBillsIds {
    /**
     * Constants only. CONDICAO repeats the text of PlanetaBillsCondicao.ID. RECURSOS ends in a
     * slash because region names and planeta.json are appended to it directly.
     */
    private PlanetaBillsIds() {}

    /** O namespace do mod. */
    public static final String MOD = "dragonminez";

    /** A dimensão do planeta. */
    public static final String DIMENSAO = MOD + ":planeta_bills";

    /** O espaço. */
    public static final String ESPACO = MOD + ":space";

    /** A condição do datapack que liga/desliga a dimensão. */
    public static final String CONDICAO = MOD + ":planeta_bills_ligado";

    /** O arquivo de regras. */
    public static final String ARQUIVO = "planeta_bills.json";

    /** A pasta dos recursos do planeta dentro do jar. */
    public static final String RECURSOS = "data/" + MOD + "/planeta_bills/";

    /** O manifesto do cenário, no jar. */
    public static final String MANIFESTO = RECURSOS + "planeta.json";

    /** A marca da construção na pasta — sem ela, pasta existente não é tocada. */
    public static final String MARCA = "planeta_bills.versao";

    public static final String ANCORA = "DmzPlanetaBillsV15";

    /** O prefixo dos NPCs do planeta. */
    public static final String PREFIXO_NPC = "t9pb_";

    /** A saga do planeta. */
    public static final String SAGA = "beerus_saga";

    /** Prefixo dos logs. */
    public static final String LOG = "[PlanetaBills]";
}
