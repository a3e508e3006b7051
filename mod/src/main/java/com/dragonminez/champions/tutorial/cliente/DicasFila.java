package com.dragonminez.champions.tutorial.cliente;

import java.util.ArrayDeque;
import java.util.Deque;

/** Fila de dicas: uma na tela por vez; o tempo so corre enquanto ela aparece. */
final class DicasFila {
    /** Maximo de dicas esperando na fila. */
    static final int TETO = 32;
    record Dica(String id, String base, String[] args, long duracao) {}

    private final Deque<Dica> fila = new ArrayDeque<>();
    private Dica atual;
    private long decorrido;
    private long ultimo;

    boolean entrar(Dica d) {
        // Returns false when the tip is dropped.
        if (d == null || fila.size() >= TETO) return false; // fila cheia: a dica e descartada
        // A mesma id nao entra de novo enquanto estiver na tela ou na fila.
        if (atual != null && atual.id().equals(d.id())) return false;
        for (Dica f : fila) if (f.id().equals(d.id())) return false;
        fila.add(d);
        return true;
    }

    /** A dica na tela (ou null). */
    Dica atual() { return atual; }

    /** Quantas dicas esperam na fila. */
    int esperando() { return fila.size(); }

    /** Tempo de tela da atual, em nanossegundos. */
    long decorrido() { return decorrido; }

    /** Vida da atual de 0 a 1; 1 quando nao ha dica. */
    float vida() {
        // For example, 3 s into a 6 s tip gives 0.5.
        return atual == null ? 1f : Math.min(1f, (float) decorrido / atual.duracao());
    }

    /** A HUD esta escondida: pausa o tempo da dica atual. */
    void escondida() { ultimo = 0L; }

    /** Devolve a atual pro inicio da fila; ela recomeca do zero quando voltar. */
    void devolver() {
        if (atual != null) fila.addFirst(atual);
        atual = null; decorrido = 0L; ultimo = 0L;
    }

    /** Fecha a dica atual. */
    void fechar() { atual = null; decorrido = 0L; ultimo = 0L; }

    /** Apaga tudo (saiu do servidor). */
    void limpar() { fila.clear(); fechar(); }

    /** Um quadro: soma o decorrido, poe a proxima e devolve a dica atual. */
    Dica quadro(long agora) {
        if (atual != null) {
            // A zero ultimo marks the first frame after a pause, so nothing is added. Negative
            // gaps count as zero.
            if (ultimo != 0L) decorrido += Math.max(0L, agora - ultimo);
            // A tip closes only after decorrido passes its duration; the next tip is taken in the
            // same call.
            if (decorrido > atual.duracao()) fechar();
        }
        if (atual == null) { atual = fila.poll(); decorrido = 0L; }
        // When there is no tip, ultimo is kept at 0, so a tip that starts later counts from its
        // first frame.
        ultimo = atual == null ? 0L : agora;
        return atual;
    }
}
