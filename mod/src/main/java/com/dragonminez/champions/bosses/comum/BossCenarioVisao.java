/*
 * Mutable snapshot of a boss scene, holding event, piece, ambient name, state, intensity and
 * timing. An optional nested Ambiente block carries sky, light, tint, fog and crack values.
 */
package com.dragonminez.champions.bosses.comum;

public final class BossCenarioVisao {

    public static final class Ambiente {
        public float ceu = 1f;
        public float coroa = 1f;
        /**
         * Three-element per-channel arrays; tinta and luz start at 1 in every channel.
         */
        public float[] tinta = {1f, 1f, 1f};
        public float[] luz = {1f, 1f, 1f};
        public float[] nevoa = {0.022f, 0.0135f, 0.05f};
        public float nevoaPerto = 0.35f;
        public float nevoaLonge = 1f;
        /**
         * The second fog pair starts at 1024, unlike the first near/far pair at 0.35 and 1.
         */
        public float nevoaPertoB = 1024f;
        public float nevoaLongeB = 1024f;
        public float risco = 0f;
        public float riscoAng = 25f;
        public float trinca = 0f;
        public float meiaCoroa = 0f;
    }

    public String eventoId = "";
    public String peca = "";
    public String ambiente = "";
    public int frente = -1;
    public int estado;
    public float intensidade;
    public long inicioMs;
    public String fx = "";
    public int ms;

    public int[] foco;
    public int fadeMs;

    /**
     * Stays null unless a caller fills it; limpar is a separate flag beside it.
     */
    public Ambiente dados;
    public boolean limpar;
}
