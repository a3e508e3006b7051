package com.dragonminez.champions.torneio.servidor.comunidade;

import java.util.ArrayDeque;
import java.util.function.IntPredicate;

/**
 * Fila global de início dos torneios comunitários, em ordem de chegada e com um intervalo
 * mínimo entre inícios.
 */
final class FilaGlobal {
    /** Item da fila: qual torneio começa e se é de divulgação. */
    record Item(int torneioId, boolean divulgacao) {
    }

    /** Ordem de chegada. */
    private final ArrayDeque<Item> fila = new ArrayDeque<>();
    /** Instante (ms) do próximo início permitido. */
    private long proximoMs;

    boolean contem(int torneioId) {
        for (Item i : fila) {
            if (i.torneioId() == torneioId) {
                return true;
            }
        }
        return false;
    }

    boolean divulgacao(int torneioId) {
        for (Item i : fila) {
            if (i.torneioId() == torneioId && i.divulgacao()) {
                return true;
            }
        }
        return false;
    }

    /** Entra na fila (idempotente: se já está na fila, nada muda). */
    void por(int torneioId, boolean divulgacao) {
        // A repeated entry keeps its original position and divulgacao flag.
        if (!contem(torneioId)) {
            fila.add(new Item(torneioId, divulgacao));
        }
    }

    /** Sai da fila. */
    void remover(int torneioId) {
        fila.removeIf(i -> i.torneioId() == torneioId);
    }

    /**
     * Tira o próximo da fila quando o intervalo permite. Itens da frente que deixaram de valer
     * são descartados antes de decidir.
     *
     * @return o item a iniciar, ou {@code null} se não há início agora
     */
    Item tirar(long agora, long intervaloMs, IntPredicate vale) {
        // Invalid items are dropped only from the front, even when the interval has not elapsed. A
        // null predicate keeps everything.
        while (!fila.isEmpty() && vale != null && !vale.test(fila.peek().torneioId())) {
            fila.poll();
        }
        if (fila.isEmpty() || agora < proximoMs) {
            return null;
        }
        Item i = fila.poll();
        // The next allowed start counts from this actual start, and a negative interval is treated
        // as zero.
        proximoMs = agora + Math.max(0L, intervaloMs);
        return i;
    }

    long proximoMs() {
        return proximoMs;
    }

    int tamanho() {
        return fila.size();
    }

    /** Esvazia a fila e zera o intervalo. */
    void limpar() {
        fila.clear();
        // Resetting proximoMs to zero lets the next tirar start immediately.
        proximoMs = 0L;
    }
}
