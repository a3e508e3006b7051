/*
 * Builds an immutable view model of ultimate cards from a tree view, with no world or network
 * access. montar walks the tree's nodes: every non-ultimate node goes to outros, and up to ten
 * ultimate nodes that are not emBreve become Cartao entries. Each card pairs its node with a
 * Tecnica and a Regra from the supplied lookup functions. The cards are then sorted by ordem, and
 * de, sugestao and daRaca all read that sorted list.
 */
package com.dragonminez.champions.sagarof.cliente.ultimates;

import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista;
import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista.No;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/** Modelo puro da aba de Ultimates: o destravamento vem da arvore; a tecnica e a regra de cada cartao vem das funcoes passadas a montar. Sem mundo, sem rede. */
public record UltimatesVista(boolean ativa, List<Cartao> cartoes, List<No> outros) {

    public static final UltimatesVista VAZIA = new UltimatesVista(false, List.of(), List.of());

    private static final int MAX = 10;

    public enum Estado { DESLIGADA, EQUIPADA, PRONTA, CHEGANDO, DEMONSTRACAO, DISPONIVEL, TRANCADA }

    /** O que a tecnica ligada ao jogador e. */
    public record Tecnica(boolean tem, int slot, String familia, int barras, double recargaS) {
        public static final Tecnica NENHUMA = new Tecnica(false, -1, "", 0, 0);
    }

    /** A regra do jogador sobre a Ultimate: ligada/desligada e PvP. */
    public record Regra(int ligada, int pvp) {
        public static final Regra NAO_DISSE = new Regra(-1, -1);
    }

    public record Cartao(No no, Tecnica t, Regra regra) {
        public String id() { return no.id(); }
        public String tecnica() { return no.ult(); }
        public boolean comum(){ return no.comum(); }
        public boolean equipada() { return t.slot() >= 0; }
        /**
         * A Regra.ligada of -1 (NAO_DISSE) counts as on, and only an explicit 0 turns a card off;
         * an inactive node is off whatever the rule says.
         */
        public boolean ligada()   { return no.ativo() && regra.ligada() != 0; }

        /**
         * The checks run in priority order, so being off hides every other flag. For example, an
         * active node with rule -1 and a technique in slot 2 gives EQUIPADA, and the same card
         * with slot -1 gives PRONTA.
         */
        public Estado estado() {
            if (!ligada()) return Estado.DESLIGADA;
            if (t.tem()) return equipada() ? Estado.EQUIPADA : Estado.PRONTA;
            if (no.liberado()) return Estado.CHEGANDO;
            if (no.aprendendo()) return Estado.DEMONSTRACAO;
            if (no.disponivel()) return Estado.DISPONIVEL;
            return Estado.TRANCADA;
        }

        public boolean podeEquipar() { return t.tem() && ligada() && !tecnica().isEmpty(); }
        public boolean viva() { return ligada() && (no.comprado() || no.disponivel() || t.tem()); }
        public boolean semPvp() { return regra.pvp() == 0; }
        public String familia() { return t.familia(); }
    }

    public static UltimatesVista montar(ArvoreVista vista, Function<String, Tecnica> tecnicas, Function<String, Regra> regras) {
        if (vista == null) return VAZIA;
        List<Cartao> cartoes = new ArrayList<>();
        List<No> outros = new ArrayList<>();
        for (No n : vista.nos()) {
            if (!n.ultimate()) outros.add(n);
            // Once ten cards exist, further ultimate nodes are dropped and are not moved to
            // outros; emBreve ultimates never land in either list.
            if (n.ultimate() && !n.emBreve() && cartoes.size() < MAX) {
                Tecnica t;
                Regra regra;
                // A lookup that throws, or returns null, falls back to NENHUMA or NAO_DISSE at the
                // add below, so one bad entry cannot abort the whole build.
                try {
                    t = n.ult().isEmpty() || tecnicas == null ? Tecnica.NENHUMA : tecnicas.apply(n.ult());
                } catch (RuntimeException | LinkageError e) {
                    t = null;
                }
                try {
                    regra = regras == null ? Regra.NAO_DISSE : regras.apply(n.id());
                } catch (RuntimeException | LinkageError e) {
                    regra = null;
                }
                cartoes.add(new Cartao(n, t == null ? Tecnica.NENHUMA : t, regra == null ? Regra.NAO_DISSE : regra));
            }
        }
        // List.sort is stable. U1 gets 0 and U2 gets 1, and others get 10 plus their ring: ring 3
        // gives 13. Cards with equal keys keep tree order.
        cartoes.sort(Comparator.comparingInt(UltimatesVista::ordem));
        return new UltimatesVista(vista.ativa(), List.copyOf(cartoes), List.copyOf(outros));
    }

    private static int ordem(Cartao c) {
        return switch (c.no().pos()) {
            case "U1" -> 0;
            case "U2" -> 1;
            default   -> 10 + c.no().anel();
        };
    }

    /**
     * Matches by node id or technique name and returns the first hit in sorted order. Null or
     * empty keys return null, so cards with an empty technique are never matched by it.
     */
    public Cartao de(String chave) {
        if (chave == null || chave.isEmpty()) return null;
        for (Cartao c : cartoes) {
            if (c.id().equals(chave) || c.tecnica().equals(chave)) return c;
        }
        return null;
    }

    /** Melhor proxima acao: pronta pra equipar, senao pra demonstrar, senao a primeira. */
    public String sugestao() {
        for (Cartao c : cartoes) if (c.estado() == Estado.PRONTA) return c.id();
        for (Cartao c : cartoes) if (c.estado() == Estado.DEMONSTRACAO || c.estado() == Estado.DISPONIVEL) return c.id();
        return cartoes.isEmpty() ? "" : cartoes.get(0).id();
    }

    /**
     * Counts the cards whose node is not comum.
     */
    public int daRaca() {
        int n = 0;
        for (Cartao c : cartoes) if (!c.comum()) n++;
        return n;
    }
}
