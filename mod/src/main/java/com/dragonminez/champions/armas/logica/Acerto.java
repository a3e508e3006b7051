package com.dragonminez.champions.armas.logica;

/** Um acerto pendente de resolucao entre atacante {@code a} e defensor {@code d}. */
public final class Acerto {
    public Lutador a, d;
    public Passo passo;
    public double t, x, y, z, dx, dy, dz, u;
    public boolean ponta, projetil, arco;
    public double cleave;
    public int janela;
    /**
     * Starts at -1, outside every DEF.* value, so it can hold a defense fixed before resolution
     * apart from none.
     */
    public int defPre = -1;
    public Projetil proj;
    public boolean ativo, pingComp;
    public double tResolve;
    /** A defesa (DEF.*) que caiu na resolucao. */
    public int def;
}
