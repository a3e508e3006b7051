/*
 * Records one redemption, from a code or a prize, with its player, its context and the rewards to
 * deliver. Each Item keeps its own delivery state, so rewards are delivered and retried one by
 * one.
 */
package com.dragonminez.champions.codigos.comum;

import java.util.ArrayList;
import java.util.List;

public final class Resgate {

    public static final String PENDENTE = "PENDENTE";
    public static final String ENTREGUE = "ENTREGUE";

    public static final String DE_CODIGO = "codigo";
    public static final String DE_PREMIO = "premio";

    public String id = "";
    public String origem = DE_CODIGO;
    public String codigo = "";
    public int entrada;
    public String uuid = "";
    public String nome = "";
    public long quando;
    public String ip = "";
    public String campanha = "";
    public String mascara = "";
    public String tipo = "";
    public String ator = "";
    public String pedido = "";
    public boolean suspeito;
    public boolean anunciar;
    public List<Item> itens = new ArrayList<>();

    public static final class Item {
        public Recompensa r = new Recompensa();
        public String estado = PENDENTE;
        /**
         * Marked transient, so serializers that honour the modifier do not store these retry
         * fields.
         */
        public transient int tentativas;
        public transient String ultimoMotivo = "";
    }

    /**
     * Counts every state other than ENTREGUE as pending.
     */
    public int pendentes() {
        int n = 0;
        for (Item i : itens) {
            if (!ENTREGUE.equals(i.estado)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Builds the key for one item. For example, id "r1" and index 2 give "r1:2".
     */
    public String chave(int indice) {
        return id + ":" + indice;
    }
}
