/*
 * Lists the boss model's fifteen regions; each constant's ordinal is the row index into
 * CoroTabela's box tables and the slot index in CoroPose's world boxes, so reordering constants
 * shifts every lookup.
 */
package com.dragonminez.champions.bosses.coro;

/**
 * As regiões da modelagem do coro, na ordem das linhas de {@link CoroTabela}.
 */
public enum CoroRegiao {
    PORTA       ("porta", Tipo.PORTA),
    BOCAS_E     ("bocas_e", Tipo.BOCA),
    BOCAS_D     ("bocas_d", Tipo.BOCA),
    TORRE_E     ("torre_e", Tipo.BOCA),
    TORRE_D     ("torre_d", Tipo.BOCA),
    CABECA      ("cabeca", Tipo.BOCA),

    /**
     * CoroPose's ray test returns NAVE only when no other region is hit.
     */
    NAVE        ("nave", Tipo.CORPO),
    COSTELAS_E  ("costelas_e", Tipo.CORPO),
    COSTELAS_D  ("costelas_d", Tipo.CORPO),
    BRACO_E     ("braco_e", Tipo.CORPO),
    BRACO_D     ("braco_d", Tipo.CORPO),
    MAO_E       ("mao_e", Tipo.CORPO),
    MAO_D       ("mao_d", Tipo.CORPO),
    CAUDA       ("cauda", Tipo.CORPO),
    PERNAS      ("pernas", Tipo.CORPO);

    /** O tipo de cada região. */
    public enum Tipo {
        PORTA,
        BOCA,
        CORPO
    }

    /**
     * TODAS caches values() once, and N sizes CoroPose's box array.
     */
    public static final CoroRegiao[] TODAS = values();
    public static final int N = TODAS.length;

    public final String id;
    public final Tipo   tipo;
    CoroRegiao(String id, Tipo tipo) { this.id = id; this.tipo = tipo; }
}
