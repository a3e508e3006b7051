package com.dragonminez.champions.regras;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vínculos de jogadores a contextos de combate, cada um com sua ficha de regras.
 * {@link #limpar()} descarta tudo de uma vez.
 *
 * <p>Chaveado pelo ID do contexto.
 */
public final class RegrasVinculos {

    /** Tamanho máximo aceito para o ID de contexto. */
    public static final int MAX_CONTEXTO = 128;

    /** Estado mutável de um contexto: as operações de escrita ficam sob {@code synchronized} no dono. */
    public static final class Contexto {
        final String id;
        /**
         * volatile because regrasDe and regrasEmComum read it without holding the lock.
         */
        volatile RegrasDeCombate regras;
        final Set<UUID> jogadores = new LinkedHashSet<>();
        /** Último sinal de vida do contexto. */
        long tocadoMs;

        Contexto(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public RegrasDeCombate regras() {
            return regras;
        }
    }

    /** Diff de um vínculo: quem entrou no mapa e quem teve o contexto ou a ficha trocados. */
    public record Mudanca(Set<UUID> entraram, Set<UUID> mudaram) {
    }

    /**
     * contextos is plain HashMap and is touched only inside synchronized methods. porJogador and
     * ultimates are concurrent maps because they are also read without the lock.
     */
    private final Map<String, Contexto> contextos = new HashMap<>();
    private final Map<UUID, Contexto> porJogador = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> ultimates = new ConcurrentHashMap<>();

    /** Nenhum jogador sob vínculo. */
    public boolean vazio() {
        return porJogador.isEmpty();
    }

    /** ID aceito: não nulo, não em branco e com no máximo {@link #MAX_CONTEXTO} caracteres. */
    public static boolean contextoValido(String contexto) {
        return contexto != null && !contexto.isBlank() && contexto.length() <= MAX_CONTEXTO;
    }

    /**
     * Vincula os jogadores ao contexto com a ficha dada ({@code null} vira LIVRE). Jogador já
     * vinculado em OUTRO contexto é movido e sai com a contagem de ultimates zerada. Se a ficha
     * mudou, quem já estava no contexto também conta como mudado.
     */
    public synchronized Mudanca vincular(String contexto, Collection<UUID> jogadores,
                                         RegrasDeCombate regras, long agoraMs) {
        Set<UUID> entraram = new LinkedHashSet<>();
        Set<UUID> mudaram = new LinkedHashSet<>();
        if (!contextoValido(contexto)) {
            return new Mudanca(entraram, mudaram);
        }
        var ficha = regras == null ? RegrasDeCombate.LIVRE : regras;
        var c = contextos.computeIfAbsent(contexto, Contexto::new);
        // A new Contexto has null regras, so its first vincular always counts as a ficha change.
        boolean fichaMudou = !ficha.equals(c.regras);
        c.regras = ficha;
        c.tocadoMs = agoraMs;
        if (fichaMudou) {
            mudaram.addAll(c.jogadores);
        }
        if (jogadores != null) {
            for (var j : jogadores) {
                if (j == null) continue;
                var antes = porJogador.get(j);
                // A player already in this context is neither entered nor moved. They appear in
                // mudaram only through the ficha change above.
                if (antes == c) {
                    continue;
                }
                if (antes != null) {
                    antes.jogadores.remove(j);
                    if (antes.jogadores.isEmpty()) {
                        // remove(key, value) drops the entry only if the ID still maps to this
                        // same instance.
                        contextos.remove(antes.id, antes);
                    }
                    ultimates.remove(j);
                    mudaram.add(j);
                } else {
                    entraram.add(j);
                }
                c.jogadores.add(j);
                porJogador.put(j, c);
            }
        }
        // When a new context gets a null or empty player list, it is removed again here, so
        // vincular never leaves an empty context behind.
        if (c.jogadores.isEmpty()) {
            // Contexto sem ninguém não fica no mapa.
            contextos.remove(contexto, c);
        }
        return new Mudanca(entraram, mudaram);
    }

    /** Derruba o contexto e devolve os jogadores que ficaram soltos. */
    public synchronized Set<UUID> desvincular(String contexto) {
        var c = contexto == null ? null : contextos.remove(contexto);
        if (c == null) return Set.of();
        Set<UUID> sairam = new LinkedHashSet<>(c.jogadores);
        for (var j : sairam) {
            // The player's mapping is removed only if it still points to this context.
            porJogador.remove(j, c);
            ultimates.remove(j);
        }
        // The removed Contexto is cleared so that any holder of the old reference sees it empty.
        c.jogadores.clear();
        return sairam;
    }

    /** Tira um jogador do contexto dado. Devolve se ele estava vinculado a esse contexto. */
    public synchronized boolean remover(String contexto, UUID jogador) {
        if (jogador == null || contexto == null) return false;
        var c = porJogador.get(jogador);
        if (c == null || !c.id.equals(contexto)) return false;
        c.jogadores.remove(jogador);
        porJogador.remove(jogador, c);
        ultimates.remove(jogador);
        if (c.jogadores.isEmpty()) {
            contextos.remove(c.id, c);
        }
        return true;
    }

    /** Ficha ativa do jogador. {@code null}: sem vínculo. */
    public RegrasDeCombate regrasDe(UUID jogador) {
        var c = jogador == null ? null : porJogador.get(jogador);
        return c == null ? null : c.regras;
    }

    public String contextoDe(UUID jogador) {
        var c = jogador == null ? null : porJogador.get(jogador);
        return c == null ? null : c.id;
    }

    /** Ficha entre dois UUIDs somente quando ambos estão no mesmo contexto; senão {@code null}. */
    public RegrasDeCombate regrasEmComum(UUID a, UUID b) {
        if (a == null || b == null) return null;
        var ca = porJogador.get(a);
        // Contexts are compared by identity, not by ID or ficha.
        return ca != null && ca == porJogador.get(b) ? ca.regras : null;
    }

    /** Cópia dos jogadores do contexto; nunca expõe o conjunto vivo. */
    public synchronized List<UUID> jogadores(String contexto) {
        var c = contexto == null ? null : contextos.get(contexto);
        return c == null ? List.of() : new ArrayList<>(c.jogadores);
    }

    /** A rodada virou: zera a contagem de ultimates e renova o contexto. O vínculo continua. */
    public synchronized void novoRound(String contexto, long agoraMs) {
        var c = contexto == null ? null : contextos.get(contexto);
        if (c == null) return;
        c.tocadoMs = agoraMs;
        // Only this context's players lose their counts, and their binding stays.
        for (var j : c.jogadores) ultimates.remove(j);
    }

    /** Renova o contexto do jogador. Só estica, nunca religa. */
    public synchronized void tocar(UUID jogador, long agoraMs) {
        var c = jogador == null ? null : porJogador.get(jogador);
        if (c != null) c.tocadoMs = agoraMs;
    }

    // ─── ultimate por ROUND ─────────────────────────────────────────────────────────────────────
    //
    // Contador só em memória: zerado na troca de round, ao sair do contexto e em limpar().

    /** Quantas ultimates o jogador usou NESTE round. Sem vínculo conta 0. */
    public int ultimatesUsadas(UUID jogador) {
        var n = jogador == null ? null : ultimates.get(jogador);
        return n == null ? 0 : n;
    }

    /** Conta um uso para jogador vinculado. Devolve o total já somado (0 sem vínculo). */
    public int contarUltimate(UUID jogador) {
        if (jogador == null || !porJogador.containsKey(jogador)) return 0;
        // merge returns the count after incrementing, so the first use in a round returns 1.
        return ultimates.merge(jogador, 1, Integer::sum);
    }

    /** IDs dos contextos parados há mais que o limite, para o dono derrubar. Não derruba aqui. */
    public synchronized List<String> expirados(long agoraMs, long idadeMs) {
        List<String> l = new ArrayList<>();
        for (var c : contextos.values()) {
            // The comparison is strict, so a context is expired only when its idle time exceeds
            // idadeMs.
            if (agoraMs - c.tocadoMs > idadeMs) l.add(c.id);
        }
        return l;
    }

    public synchronized int contextos() {
        return contextos.size();
    }

    /** Tira todo mundo do mapa e devolve quem estava nele. */
    public synchronized Set<UUID> limpar() {
        // The player set is copied before clearing, since the key view would empty with the map.
        Set<UUID> todos = new LinkedHashSet<>(porJogador.keySet());
        contextos.clear();
        porJogador.clear();
        ultimates.clear();
        return todos;
    }
}
