package com.dragonminez.champions.ranqueada.nucleo;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static checks for the ranked queue: address filtering, flight penalties, group spread and
 * queue-aura vetoes. Not instantiable.
 */
public final class Guarda {

    private Guarda() {}

    // -------- IP --------

    public static String ip(String enderecoBruto, int ipsDaContaAtuais, int maxPorIp) {
        // An empty string is the "no usable address" result for every rejection below.
        if (enderecoBruto == null) return "";
        String a = enderecoBruto.trim().toLowerCase(java.util.Locale.ROOT);
        int barra = a.indexOf('/');
        if (barra >= 0) a = a.substring(barra + 1); // tira prefixo "/", se houver
        int dp = a.lastIndexOf(':');
        // Drops a port only when there is exactly one colon, so an IPv6 address keeps its colons.
        if (dp > 0 && a.indexOf(':') == dp && a.matches(".*:[0-9]{1,5}$")) a = a.substring(0, dp);
        if (a.isEmpty() || local(a)) return "";
        // Strictly greater: an account exactly at maxPorIp still gets its address.
        if (ipsDaContaAtuais > maxPorIp) return "";
        return a;
    }

    static boolean local(String a) {
        if (a.equals("localhost") || a.startsWith("127.") || a.startsWith("10.")
                || a.startsWith("192.168.") || a.startsWith("0:0:0:0") || a.equals("::1")
                || a.equals("0.0.0.0")) return true;
        if (a.startsWith("172.")) {
            String[] p = a.split("\\.");
            // Accepts 172.16 through 172.31. A missing or non-numeric second octet lands in the
            // catch and counts as not local.
            try { int s = Integer.parseInt(p[1]); return s >= 16 && s <= 31; } catch (RuntimeException e) { return false; }
        }
        return false;
    }

    public static String subRede(String endereco) {
        if (endereco == null || endereco.isEmpty()) return "";
        if (endereco.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}"))
            return endereco.substring(0, endereco.lastIndexOf('.'));
        if (endereco.contains(":")) {
            String[] p = endereco.split(":");
            if (p.length >= 4) return p[0] + ":" + p[1] + ":" + p[2] + ":" + p[3];
        }
        return "";
    }

    // -------- Fuga --------

    public static long fugir(RanqRegras regras, ContaRanq conta, long agora, long diaUtc) {
        // The daily counter restarts on the first flight of a new UTC day.
        if (conta.diaFuga != diaUtc) {
            conta.diaFuga = diaUtc;
            conta.fugasDia = 0;
        }
        conta.fugasDia += 1;
        long pena = agora + regras.minutosFuga(conta.fugasDia) * 60_000L;
        // A new penalty only extends a ban that is already running. It never shortens it.
        conta.semFilaAte = Math.max(conta.semFilaAte, pena);
        return conta.semFilaAte;
    }

    // -------- Grupo válido (gate de formação de grupo): nenhum par distante além da tolerância --------

    public static boolean grupoValido(RanqRegras regras, int[] degraus) {
        if (degraus == null || degraus.length == 0) return false;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int d : degraus) {
            // Spread is measured in Elo tiers, not in raw degrau steps.
            int ord = Elo.doDegrau(d).ordinal();
            if (ord < min) min = ord;
            if (ord > max) max = ord;
        }
        return max - min <= regras.fila.grupoMaxElos;
    }

    // -------- Veto da aura da fila --------

    /** Por que o lobby está fora da fila: livre, decisão própria, combate ou sistema. */
    public enum Veto { LIVRE, PROPRIO, COMBATE, SISTEMA }

    /** A corrida da fila ainda é a da instância desativada. */
    public static boolean instanciaDaCorrida(String desativada, String atuaisDaCorrida) {
        // A null or empty id never matches, so a missing instance is never taken as the current
        // one.
        return desativada != null && !desativada.isEmpty() && desativada.equals(atuaisDaCorrida);
    }

    /** Classifica o core que desativou a aura. Core desconhecido cai em {@link Veto#SISTEMA}. */
    public static Veto vetoDoCore(String core) {
        // No core means nothing switched the aura off.
        if (core == null || core.isEmpty()) return Veto.LIVRE;
        return switch (core) {
            case "ui_session", "character_switch", "player_state",
                 "dragon_ball_carrier", "core_travel" -> Veto.PROPRIO;
            case "in_combat", "ghost" -> Veto.COMBATE;
            default -> Veto.SISTEMA;
        };
    }

    /**
     * Classifica o motivo do veto. SISTEMA tem prioridade, depois COMBATE, depois PROPRIO;
     * sem nenhum gatilho → {@link Veto#SISTEMA}.
     */
    public static Veto tipoVeto(boolean auraLigada, String core, boolean emCombatePvp,
                                boolean vetoSistema, boolean teveCombateNoVeto, boolean teveAcaoPropria) {
        if (!auraLigada) return Veto.LIVRE;
        Veto porCore = vetoDoCore(core);
        // Order matters: a system veto outranks combat, and combat outranks the player's own
        // action.
        if (vetoSistema || porCore == Veto.SISTEMA) return Veto.SISTEMA;
        if (teveCombateNoVeto || emCombatePvp || porCore == Veto.COMBATE) return Veto.COMBATE;
        if (teveAcaoPropria || porCore == Veto.PROPRIO) return Veto.PROPRIO;
        return Veto.SISTEMA;
    }

    /** Há algum veto que espera a carência ({@link Veto#COMBATE} ou {@link Veto#PROPRIO}). */
    public static boolean esperaVeto(java.util.Collection<Veto> vetos) {
        // SISTEMA alone never waits for the grace period.
        for (Veto v : vetos) if (v == Veto.COMBATE || v == Veto.PROPRIO) return true;
        return false;
    }

    /**
     * Decisão sobre a corrida-proposta olhando os vetos do grupo: {@code esperar} enquanto houver
     * carência, {@code fuga} para quem leva punição e {@code semPunicao} para quem sai sem ela.
     */
    public record Cartao<K>(boolean esperar, Set<K> fuga, Set<K> semPunicao) {
        /** Alguém saiu (com ou sem punição): a corrida é desfeita. */
        public boolean desfazer() { return !fuga.isEmpty() || !semPunicao.isEmpty(); }
        /**
         * Starts only when nobody left and nobody is still inside the grace period.
         */
        public boolean comecar()  { return !desfazer() && !esperar; }
    }

    /** Agrega o estado de cada um do grupo numa decisão; estado nulo conta como {@link Veto#SISTEMA}. */
    public static <K> Cartao<K> cartao(Map<K, Veto> estados, long agora, long fimDaEspera) {
        Set<K> fuga = new LinkedHashSet<>();
        Set<K> semPunicao = new LinkedHashSet<>();
        boolean esperar = false;
        for (Map.Entry<K, Veto> e : estados.entrySet()) {
            // LIVRE has no case and adds nothing. An empty map gives a card that starts at once.
            Veto v = e.getValue() == null ? Veto.SISTEMA : e.getValue();
            // The grace period is over from fimDaEspera itself. A member who is still waiting goes
            // into neither set.
            switch (v) {
                case SISTEMA -> semPunicao.add(e.getKey()); // sai sem punição
                case COMBATE, PROPRIO -> {
                    // Dentro da carência espera; esgotada, PROPRIO leva fuga e COMBATE sai sem punição.
                    if (agora < fimDaEspera) esperar = true;
                    else if (v == Veto.PROPRIO) fuga.add(e.getKey());
                    else semPunicao.add(e.getKey());
                }
            }
        }
        return new Cartao<>(esperar, fuga, semPunicao);
    }

    /** Quem leva a fuga: para cada conta, o substituto mapeado em {@code substitutos}, ou a própria conta. */
    public static <K> Set<K> quemLevaAFuga(java.util.Collection<K> contas, Map<K, K> substitutos) {
        Set<K> r = new LinkedHashSet<>();
        if (contas == null) return r;
        for (K k : contas) {
            K s = substitutos == null ? null : substitutos.get(k);
            // The set keeps first-seen order and merges two accounts mapped to the same substitute
            // into one entry.
            r.add(s != null ? s : k);
        }
        return r;
    }
}
