package com.dragonminez.champions.divino.patamar2;

/// Os quatro estados da lapidação.
public enum Lapidacao {

    CRUA,
    NIVEL_I,
    NIVEL_II,
    LAPIDADA;

    /// Nível numérico do estado (0 a 3).
    public int nivel() {
        // The level is the ordinal, so reordering or inserting constants changes every level and
        // every value picked by de(double[]).
        return ordinal();
    }

    /// Do nível pro estado; fora da faixa é preso entre CRUA e LAPIDADA.
    public static Lapidacao de(int nivel) {
        // de(7) gives LAPIDADA and de(-2) gives CRUA. The literal 3 must stay equal to the last
        // index.
        return values()[Math.max(0, Math.min(3, nivel))];
    }

    /// Valor do vetor para este estado. Vetor curto repete o último valor; vetor nulo ou vazio dá zero.
    public double de(double[] porEstado) {
        if (porEstado == null || porEstado.length == 0) return 0.0;
        // With {1.0, 2.0}, NIVEL_II and LAPIDADA both give 2.0 and CRUA gives 1.0.
        return porEstado[Math.min(ordinal(), porEstado.length - 1)];
    }
}
