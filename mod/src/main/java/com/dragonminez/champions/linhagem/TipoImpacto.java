package com.dragonminez.champions.linhagem;

/** Onde o corpo bateu ao ser arremessado. */
public enum TipoImpacto {
    /**
     * Passed to impactoSofrido and impactoCausado.
     */
    PAREDE,
    CHAO
}
