/*
 * Keeps callbacks tagged with a millisecond time and runs each one once, on the first rodar call
 * whose time has reached it; due items are taken out before any of them runs, so a callback may
 * call em without disturbing the scan.
 */
package com.dragonminez.champions.fauna.espaco.comportamento;

import java.util.ArrayList;
import java.util.List;

public final class Agenda {

    private record Item(long ms, Runnable r) {
    }

    private final List<Item> itens = new ArrayList<>(4);

    public void em(final long ms, final Runnable r) {
        if (r != null) {
            this.itens.add(new Item(ms, r));
        }
    }

    public void rodar(final long agoraMs) {
        if (this.itens.isEmpty()) {
            return;
        }
        final List<Item> prontos = new ArrayList<>(2);
        // The index advances only when nothing was removed, because remove shifts the next item
        // into slot i.
        for (int i = 0; i < this.itens.size(); ) {
            if (agoraMs >= this.itens.get(i).ms()) {
                prontos.add(this.itens.remove(i));
            } else {
                i++;
            }
        }
        for (final Item it : prontos) {
            it.r().run();
        }
    }

    public void limpar() {
        this.itens.clear();
    }

    public int tamanho() {
        return this.itens.size();
    }
}
