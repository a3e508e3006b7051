package com.dragonminez.champions.divino.visual.marca;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.Consumer;

/**
 * Reserva LRU dos corpos ASSADOS, para quando não há programa. É uma reserva pura: só os dados,
 * sem GL. Quem solta a textura e o renderer é o chamador. Regras, todas em quadros de jogo: no
 * máximo UMA entrada adotada por quadro; e uma entrada usada neste quadro ou no anterior não sai.
 */
final class CorpoHdAssados<V> {

    private static final class Entrada<V> {
        final V valor;
        long usadoEm;

        Entrada(V valor, long usadoEm) {
            this.valor = valor;
            this.usadoEm = usadoEm;
        }
    }

    /** Na ordem de uso: a primeira é a menos recentemente usada (a primeira a sair). */
    private final Long2ObjectLinkedOpenHashMap<Entrada<V>> mapa = new Long2ObjectLinkedOpenHashMap<>();
    private final int max;
    /** Quadro em que já se adotou uma entrada — no máximo uma por quadro. */
    private long subidaEm = Long.MIN_VALUE;

    CorpoHdAssados(int max) {
        // At least 1, so the max-1 in por is never negative.
        this.max = Math.max(1, max);
    }

    /** O valor assado para {@code chave}, já marcado como o mais recente, ou {@code null}. */
    V usar(long chave, long agora) {
        Entrada<V> e = this.mapa.getAndMoveToLast(chave);
        if (e == null) return null;
        e.usadoEm = agora;
        return e.valor;
    }

    /** Adota {@code valor} para {@code chave} e apara as que ficaram demais. Um valor anterior
     * diferente para a mesma chave é soltado. */
    void por(long chave, V valor, long agora, Consumer<V> aoSoltar) {
        Entrada<V> antiga = this.mapa.remove(chave);
        // Compares by identity, so putting the same value again does not release it.
        if (antiga != null && antiga.valor != valor) aoSoltar.accept(antiga.valor);
        // Trims to max-1 so the insert ends at max at most. Trimming stops at entries used this
        // frame or the previous one, so the map can grow past max. With max 24 and all 24 used
        // last frame, nothing goes and the size becomes 25.
        aparar(agora, aoSoltar, this.max - 1);
        this.mapa.putAndMoveToLast(chave, new Entrada<>(valor, agora));
    }

    /** Solta da mais antiga para a mais recente até {@code alvo}, parando na primeira usada neste
     * quadro ou no anterior. */
    private void aparar(long agora, Consumer<V> aoSoltar, int alvo) {
        while (this.mapa.size() > Math.max(0, alvo)) {
            Entrada<V> primeira = this.mapa.get(this.mapa.firstLongKey());
            // Entries are kept in use order, so once the oldest one is recent, every later one is
            // too, as long as frames never go backwards.
            if (agora - primeira.usadoEm <= 1L) return;
            this.mapa.removeFirst();
            aoSoltar.accept(primeira.valor);
        }
    }

    /** Solta tudo o que não foi usado recentemente. */
    void soltarSemUso(long agora, Consumer<V> aoSoltar) {
        aparar(agora, aoSoltar, 0);
    }

    /** Pode-se adotar mais um neste quadro? */
    boolean podeSubir(long agora) {
        return this.subidaEm != agora;
    }

    void subiu(long agora) {
        this.subidaEm = agora;
    }

    void limpar(Consumer<V> aoSoltar) {
        // Unlike aparar, this also releases entries used this frame.
        for (Entrada<V> e : this.mapa.values()) aoSoltar.accept(e.valor);
        this.mapa.clear();
        // Allows an adoption right away, even in the same frame.
        this.subidaEm = Long.MIN_VALUE;
    }

    int tamanho() {
        return this.mapa.size();
    }

    int max() {
        return this.max;
    }
}
