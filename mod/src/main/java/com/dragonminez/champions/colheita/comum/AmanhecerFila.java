package com.dragonminez.champions.colheita.comum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Fila de movimentos dos jogadores entre lugares, sem Minecraft: um pedido por
 * jogador, processado em lotes na ordem devido → ordem → sequência, com
 * registro por janela dos já atendidos e contadores para diagnóstico.
 */
public final class AmanhecerFila {

    /** O resultado de uma tentativa de atender um pedido. */
    public enum Res {
        /** Deu: sai da fila e entra nos feitos da janela. */
        FEITO,
        /** Pulado: sai da fila e também entra nos feitos da janela. */
        PULAR,
        /** Recusado: conta uma tentativa; ao chegar no máximo, o pedido é abandonado. */
        DEPOIS,
        /** Ainda não dá: reagenda 1s à frente sem contar tentativa. */
        ESPERAR
    }

    /** A ponte com o mundo que executa um pedido. */
    public interface Mover {
        Res mover(UUID alvo, AmanhecerCalc.Lugar destino, String janela, int vaga);
    }

    /** Um pedido pendente: o jogador, o destino, o instante devido (ms), a ordem de
     *  desempate, a janela onde registra e a vaga. */
    public static final class Pedido {
        public final UUID id;
        public final AmanhecerCalc.Lugar destino;
        public final long devido;
        public final int ordem;
        public final String janela;
        public final int vaga;
        /**
         * Counts only DEPOIS results; the pedido is dropped when this reaches maxTentativas.
         */
        int tentativas;
        /**
         * Insertion order, used as the last tie-break; ESPERAR keeps it, so a retried pedido keeps
         * its rank.
         */
        final long seq;

        Pedido(UUID id, AmanhecerCalc.Lugar destino, long devido, int ordem, String janela,
               int vaga, long seq) {
            this.id = id;
            this.destino = destino;
            this.devido = devido;
            this.ordem = ordem;
            this.janela = janela;
            this.vaga = vaga;
            this.seq = seq;
        }
    }

    /**
     * Earlier devido first, then lower ordem, then the one scheduled first.
     */
    static final Comparator<Pedido> ORDEM = Comparator
            .comparingLong((Pedido p) -> p.devido)
            .thenComparingInt(p -> p.ordem)
            .thenComparingLong(p -> p.seq);

    private final Map<UUID, Pedido> pendentes = new HashMap<>();
    private final Map<String, Set<UUID>> feitos = new HashMap<>();
    /**
     * limpar never resets this, so tie-break order stays increasing for the life of the fila.
     */
    private long seq;
    public long feitosTotal;
    public long pulados;
    public long recusados;
    public long desistidos;
    public long adiados;
    public long atrasados;
    public long substituidos;
    public long esperas;
    public int maxNoTique;
    public int ultimoTique;

    /**
     * Coloca o pedido na fila, substituindo o pendente do mesmo jogador. Devolve
     * {@code false} se os dados são inválidos ou o jogador já foi atendido nessa janela.
     */
    public boolean agendar(UUID id, AmanhecerCalc.Lugar destino, long devido, int ordem,
                            String janela, int vaga) {
        if (id == null || destino == null || destino == AmanhecerCalc.Lugar.NENHUM) return false;
        // A player already done in this janela cannot be queued again until esquecerJanelas or
        // limpar drops the record.
        if (feito(janela, id)) return false;
        // A replacement starts with zero tentativas and a new seq, so it ranks after same-instant
        // pedidos already queued.
        Pedido antes = pendentes.put(id, new Pedido(id, destino, devido, ordem, janela, vaga, seq++));
        if (antes != null) substituidos++; // o último pedido do jogador é o que vale
        return true;
    }

    public boolean feito(String janela, UUID id) {
        Set<UUID> s = feitos.get(janela);
        return s != null && s.contains(id);
    }

    /** Quantos já foram registrados como feitos na janela. */
    public int feitosNa(String janela) {
        Set<UUID> s = feitos.get(janela);
        return s == null ? 0 : s.size();
    }

    public Pedido pedido(UUID id) {
        return pendentes.get(id);
    }

    /** Remove o pedido pendente do jogador, se houver. */
    public void cancelar(UUID id) {
        pendentes.remove(id);
    }

    public int pendentes() {
        return pendentes.size();
    }

    /** Quantos pedidos pendentes já estão devidos em {@code agora}. */
    public int devidos(long agora) {
        int n = 0;
        for (Pedido p : pendentes.values()) if (p.devido <= agora) n++;
        return n;
    }

    /** Esvazia a fila e os feitos. */
    public void limpar() {
        pendentes.clear();
        feitos.clear();
    }

    /** Zera os contadores de diagnóstico (os feitos ficam). */
    public void zerarContadores() {
        esperas = substituidos = atrasados = adiados = desistidos = recusados = pulados = feitosTotal = 0;
        ultimoTique = maxNoTique = 0;
    }

    /** Esquece os feitos das janelas que não começam com o prefixo ({@code null} esquece todas). */
    public void esquecerJanelas(String prefixoQueFica) {
        // With the prefix "a", "a1" is kept and "b1" is dropped.
        feitos.keySet().removeIf(k -> prefixoQueFica == null || !k.startsWith(prefixoQueFica));
    }

    /**
     * Um tique da fila: tenta atender os pedidos devidos em {@code agora}, na
     * ordem de {@link #ORDEM}, até {@code lote} tentativas (o resto conta como
     * adiado e espera o próximo tique). Uma exceção do {@code mover} vale como
     * {@link Res#DEPOIS}. Devolve quantos foram feitos.
     */
    public int processar(long agora, int lote, int maxTentativas, Mover mover) {
        // Reset before the early returns, so an idle tick reports 0.
        ultimoTique = 0;
        if (pendentes.isEmpty()) return 0;
        // Works on a copy, so pendentes can be changed inside the loop.
        List<Pedido> devidos = new ArrayList<>();
        for (Pedido p : pendentes.values()) if (p.devido <= agora) devidos.add(p);
        if (devidos.isEmpty()) return 0;
        devidos.sort(ORDEM);

        int feitosAgora = 0;
        int tentados = 0;
        for (Pedido p : devidos) {
            // A lote below 1 counts as 1. PULAR and ESPERAR don't add to tentados, so one tick can
            // handle more pedidos than lote.
            if (tentados >= Math.max(1, lote)) { // o resto do lote espera a virada
                adiados++;
                continue;
            }
            Res r;
            try {
                r = mover.mover(p.id, p.destino, p.janela, p.vaga);
            } catch (RuntimeException e) {
                // uma falha num pedido não derruba o lote
                r = Res.DEPOIS;
            }
            switch (r) {
                case FEITO -> {
                    pendentes.remove(p.id);
                    feitos.computeIfAbsent(p.janela, k -> new HashSet<>()).add(p.id);
                    feitosAgora++;
                    tentados++;
                    feitosTotal++;
                    // Lateness is counted only for FEITO, and only past 500 ms after devido.
                    if (agora - p.devido > 500) atrasados++;
                }
                case PULAR -> {
                    pendentes.remove(p.id);
                    pulados++;
                    feitos.computeIfAbsent(p.janela, k -> new HashSet<>()).add(p.id);
                }
                case DEPOIS -> {
                    recusados++;
                    tentados++;
                    // A maxTentativas below 1 counts as 1, so one refusal drops the pedido. A
                    // dropped pedido is not put in feitos, so it can be scheduled again.
                    if (++p.tentativas >= Math.max(1, maxTentativas)) {
                        pendentes.remove(p.id);
                        desistidos++;
                    }
                }
                case ESPERAR -> { // reagenda 1s à frente, mantendo as tentativas
                    // A new object replaces the old one, so a Pedido taken earlier from pedido()
                    // no longer reflects the fila.
                    Pedido q = new Pedido(p.id, p.destino, agora + 1000, p.ordem,
                            p.janela, p.vaga, p.seq);
                    q.tentativas = p.tentativas;
                    pendentes.put(p.id, q);
                    esperas++;
                }
            }
        }
        // Only FEITO and DEPOIS count here, matching the lote limit.
        ultimoTique = tentados;
        maxNoTique = Math.max(maxNoTique, tentados);
        return feitosAgora;
    }

    /** Resumo da fila e dos contadores. */
    public String resumo() {
        return String.format(Locale.ROOT,
                "fila %d (feitos %d, pulados %d, recusas %d, desistências %d, adiados %d, "
                        + "atrasados>0,5s %d, maior tique %d)",
                pendentes.size(), feitosTotal, pulados, recusados, desistidos, adiados,
                atrasados, maxNoTique);
    }
}
