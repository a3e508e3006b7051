package com.dragonminez.champions.armas.logica;

/** Variante de um passo: clipe e valores numéricos. */
public final class Tabela {
    /** Clipe da variante. */
    public final String clipe;
    /** Quantos valores valem. */
    public final int n;
    /** Valores da tabela. */
    public final double[] v;

    public Tabela(String clipe, int n, double[] v) {
        this.clipe = clipe;
        // Only v[0..n-1] are meaningful. v is stored by reference, not copied.
        this.n = n;
        this.v = v;
    }
}
