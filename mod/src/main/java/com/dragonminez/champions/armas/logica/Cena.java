package com.dragonminez.champions.armas.logica;

import com.google.gson.JsonObject;

/** CENA -- dados de uma cena cinematica e seus eventos. */
public final class Cena {
    public String id, estilo, atkClipe, vitClipe;
    public int atkN, vitN;
    public double[] atk, vit;
    public double dur, solta, origemAte;
    /**
     * Default to empty arrays rather than null.
     */
    public double[] saltos = new double[0];
    public Evento[] eventos = new Evento[0];
    public double[][] tempos = new double[0][];
    /** Reacao aplicada ao alvo quando a cena o solta. */
    public String soltaReacao = "combat.rea_lancado_costas";
    /** Vetor de lancamento do alvo ao ser solto. */
    public double[] soltaVel = new double[] { -0.6, 0.5, 0.0 };
    public JsonObject json;

    public static final class Evento {
        public String id, tipo, parada;
        /**
         * A cena event does 0.10 damage unless it is set otherwise.
         */
        public double ms, dano = 0.10;
        public boolean fim;
        public double[] ponto, dir;
        public JsonObject json;
        /** Indice no array eventos da cena e indice original. */
        public int indice, original;
    }
}
