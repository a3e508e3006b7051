/*
 * Mutable end-of-event result for one participant: outcome, reason, duration, medal, role, hit and
 * rank counts, and reward items. Its top rows reuse BossParteVisao.Linha.
 */
package com.dragonminez.champions.bosses.comum;

import java.util.ArrayList;
import java.util.List;

public final class BossResultadoVisao {

    public String eventoId = "";
    /**
     * These defaults equal the lower-case ids of BossCategoria.MUNDIAL and, further down,
     * Medalha.NENHUMA.
     */
    public String categoria = "mundial";
    public String bossId = "";
    public String nomeKey = "";
    public boolean vitoria;
    public String motivo = "";
    public long duracaoMs;
    public String medalha = "nenhuma";
    public String papel = "";
    public String tp = "";
    public String semPremio = "";
    public int golpes;
    public int posicao;
    public int total;
    public int quedas;
    public int levantou;
    public int ameaca;
    public boolean sobrevivente;
    public boolean eco;
    public List<Item> itens = new ArrayList<>();
    public List<BossParteVisao.Linha> top = new ArrayList<>();

    /**
     * One reward entry with text keys and a quantity.
     */
    public static final class Item {
        public String enc = "";
        public String nomeKey = "";
        public String tex = "";
        public int qtd;
    }
}
