/*
 * Mutable snapshot of one participant in a boss event. It holds hit count, rank out of total, the
 * next threshold, medal id, lives, front and downed state. Top and group ranking rows are kept as
 * lists.
 */
package com.dragonminez.champions.bosses.comum;

import java.util.ArrayList;
import java.util.List;

public final class BossParteVisao {

    public String eventoId = "";
    public int golpes;
    public int posicao;
    public int total;
    public int proximaRegua;
    /**
     * Starts as the lower-case id of Medalha.NENHUMA.
     */
    public String medalha = Medalha.NENHUMA.id();
    /**
     * Lives start at -1, as they do in Linha.
     */
    public int vidas = -1;
    public int frente = -1;
    public int naFrente;
    public boolean caido;
    public long caidoFimMs;
    public boolean ativoNoEvento;
    public int ameaca;
    public float fator;
    public long fracoFimMs;
    public boolean eco;
    public int reguaBronze;
    public int reguaPrata;
    public int reguaOuro;
    public int vidasMax;
    public List<Linha> top = new ArrayList<>();
    public List<Linha> grupo = new ArrayList<>();

    /**
     * One ranking row: name, hits, lives, downed flag and life as a fraction of max.
     */
    public static final class Linha {
        public String nome = "";
        public int golpes;
        public int vidas = -1;
        public boolean caido;
        // Vida como fracao da max.
        public float vida = 1f;
        public int vidasMax;
    }
}
