/*
 * Package-private helpers for the records in this package. textos, inteiros and copia normalize
 * lists inside constructors. The ler/escrever pairs put counted lists on a FriendlyByteBuf,
 * writing the size first and then each item. The normalizers return unmodifiable lists from
 * List.copyOf, while the readers return plain ArrayLists that the records then normalize.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

/** Auxiliares pra listas no fio, limitadas em tamanho. */
final class Fio {

    /**
     * Private constructor, so the class is used only through its static helpers.
     */
    private Fio() {
    }

    /**
     * Null or empty gives an empty list. Otherwise it keeps the first maxItens strings, each
     * passed through TorneioIds.txt with maxLen.
     */
    static java.util.List<String> textos(java.util.List<String> l, int maxItens, int maxLen) {
        if (l == null || l.isEmpty()) return java.util.List.of();
        java.util.List<String> r = new java.util.ArrayList<>(Math.min(l.size(), maxItens));
        for (String s : l) {
            if (r.size() >= maxItens) break;
            r.add(TorneioIds.txt(s, maxLen));
        }
        return java.util.List.copyOf(r);
    }

    static java.util.List<Integer> inteiros(java.util.List<Integer> l, int maxItens) {
        if (l == null || l.isEmpty()) return java.util.List.of();
        java.util.List<Integer> r = new java.util.ArrayList<>(Math.min(l.size(), maxItens));
        // Null elements are skipped without counting toward maxItens, so [1, null, 2, 3] with
        // maxItens 2 yields [1, 2].
        for (Integer i : l) {
            if (r.size() >= maxItens) break;
            if (i != null) r.add(i);
        }
        return java.util.List.copyOf(r);
    }

    static <T> java.util.List<T> copia(java.util.List<T> l, int maxItens) {
        if (l == null || l.isEmpty()) return java.util.List.of();
        java.util.List<T> r = new java.util.ArrayList<>(Math.min(l.size(), maxItens));
        // Same skipping as inteiros: nulls are dropped before the cap is checked, and the first
        // maxItens non-null items survive.
        for (T t : l) {
            if (r.size() >= maxItens) break;
            if (t != null) r.add(t);
        }
        return java.util.List.copyOf(r);
    }

    static void escreverTextos(FriendlyByteBuf b, java.util.List<String> l, int maxLen) {
        // Writes l.size() with no cap; in this package the only caller passes bloqueioArgs, which
        // textos has already capped.
        b.m_130130_(l.size());
        for (String s : l) b.m_130072_(s, maxLen);
    }

    static java.util.List<String> lerTextos(FriendlyByteBuf b, int maxItens, int maxLen) {
        // Reads at most maxItens strings even when the written count is larger.
        int n = Math.min(b.m_130242_(), maxItens);
        java.util.List<String> r = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(b.m_130136_(maxLen));
        return r;
    }

    static void escreverInteiros(FriendlyByteBuf b, java.util.List<Integer> l) {
        b.m_130130_(l.size());
        // Unboxes each element, so l must hold no nulls; inteiros guarantees that for the records
        // here.
        for (Integer i : l) b.m_130130_(i);
    }

    static java.util.List<Integer> lerInteiros(FriendlyByteBuf b, int maxItens) {
        int n = Math.min(b.m_130242_(), maxItens);
        java.util.List<Integer> r = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(b.m_130242_());
        return r;
    }
}
