package com.dragonminez.champions.armas.logica;

/** Um projétil em voo. */
public final class Projetil {
    /**
     * The slot stays in the world's pool of 16; ativo says whether it is in flight.
     */
    public boolean ativo;
    public int dono = -1;
    public double x, y, z;
    public double vx, vy, vz;
    public double raio;
    public double vidaAte;
    /** Nível do disparo. */
    public int nivel;
    /** Passo de origem do disparo. */
    public Passo passo;
    /** Bits dos alvos já acertados. */
    public long acertados;
    /** Instante de retorno do disparo. */
    public double voltaEm = -1;
    public boolean voltou;
    /** Quantos alvos o tiro atravessa. */
    public int perfura;
    /** Velocidade. */
    public double vel;
    /** Índice na pool. */
    public int indice;
    public int geracao;
}
