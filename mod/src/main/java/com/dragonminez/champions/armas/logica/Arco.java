package com.dragonminez.champions.armas.logica;

/** Um rastro de cleave, com o dono e o passo que o gerou. */
public final class Arco {
    public boolean ativo;
    public int n, dono = -1;
    public Passo passo;
    /**
     * Holds 24 points of four doubles each, 96 doubles in all.
     */
    public final double[] pts = new double[24 * 4];
    public double vidaAte;
    public long acertados;
}
