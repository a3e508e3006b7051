package com.dragonminez.champions.armas.logica;

/** Um evento da simulacao (tipo em EV.*), executado pelo mundo. */
public final class Evento {
    /**
     * de and para start at -1 until they are set.
     */
    public int tipo, de = -1, para = -1, classe;
    public double x, y, z, dx, dy, dz, valor, t, cleave;
    public boolean ponta;
    public Passo passo;
    public int janela;
    public Cena cena;
    public Cena.Evento json;

    /** Copia todos os campos de outro evento. */
    public void copiar(Evento o) {
        // This is a shallow copy: passo, cena and json end up shared with o, not cloned.
        tipo = o.tipo; de = o.de; para = o.para;
        x = o.x; y = o.y; z = o.z; dx = o.dx; dy = o.dy; dz = o.dz;
        classe = o.classe; ponta = o.ponta; valor = o.valor; t = o.t;
        passo = o.passo; janela = o.janela; cena = o.cena; json = o.json;
        cleave = o.cleave;
    }
}
