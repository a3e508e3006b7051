/*
 * Fixes the 21 regions of the leviathan, each with the id used in the region table and an
 * anatomical type. A region's ordinal is its slot in the arrays that hold six values per region,
 * so LeviataTabela.ler rejects a table whose region order differs.
 */
package com.dragonminez.champions.bosses.leviata;

/**
 * As 21 regiões do leviatã, cada uma com seu tipo anatômico. A ordem deve bater com a da tabela.
 */
public enum LeviataRegiao {

    GARGANTA("garganta", Tipo.GARGANTA), // 0
    OLHOS("olhos", Tipo.OLHOS),          // 1

    CRANIO("cranio", Tipo.CABECA),       // 2
    COROA("coroa", Tipo.CABECA),         // 3
    MAND_SUP_R("mand_sup_r", Tipo.CABECA), // 4
    MAND_SUP_L("mand_sup_l", Tipo.CABECA), // 5
    MAND_INF_L("mand_inf_l", Tipo.CABECA), // 6
    MAND_INF_R("mand_inf_r", Tipo.CABECA), // 7

    PESCOCO("pescoco", Tipo.CORPO),      // 8
    PEITO_A("peito_a", Tipo.CORPO),      // 9
    PEITO_B("peito_b", Tipo.CORPO),      // 10
    DORSO_A("dorso_a", Tipo.CORPO),      // 11
    DORSO_B("dorso_b", Tipo.CORPO),      // 12
    CAUDA_A("cauda_a", Tipo.CORPO),      // 13
    CAUDA_B("cauda_b", Tipo.CORPO),      // 14
    CAUDA_C("cauda_c", Tipo.CORPO),      // 15

    MAO_CAUDA("mao_cauda", Tipo.MAO),    // 16

    MAO_1_L("mao_1_l", Tipo.MAO),        // 17
    MAO_1_R("mao_1_r", Tipo.MAO),        // 18
    MAO_2_L("mao_2_l", Tipo.MAO),        // 19
    MAO_2_R("mao_2_r", Tipo.MAO);        // 20

    /**
     * Cached so that N and lookups don't copy values() each time; N is 21 and sizes the per-region
     * arrays.
     */
    public static final LeviataRegiao[] TODAS = values();
    public static final int N = TODAS.length;

    /** O tipo anatômico da região. */
    public enum Tipo {GARGANTA, OLHOS, CABECA, CORPO, MAO}

    public final String id;
    public final Tipo tipo;

    LeviataRegiao(String id, Tipo tipo) {
        this.id = id;
        this.tipo = tipo;
    }

    /**
     * Linear, case-sensitive match on id; an unknown id gives null.
     */
    public static LeviataRegiao porId(String id) {
        for (LeviataRegiao r : TODAS) if (r.id.equals(id)) return r;
        return null;
    }
}
