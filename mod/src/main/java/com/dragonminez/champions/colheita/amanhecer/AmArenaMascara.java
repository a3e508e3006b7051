package com.dragonminez.champions.colheita.amanhecer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A máscara da arena: os blocos do mundo que as peças soltas levaram (e que o desenho dos chunks
 * esconde enquanto a cópia delas voa). As chaves empacotam x, y, z como as posições de bloco do
 * jogo (26 bits x, 12 bits y, 26 bits z).
 */
public final class AmArenaMascara {

    private AmArenaMascara() {
    }

    static final int XZ_BITS = 26, Y_BITS = 12;
    static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    /** Quantos blocos o gancho já escondeu. */
    public static final AtomicLong ESCONDIDOS = new AtomicLong();
    /** O gancho do desenho dos chunks já viu uma posição (está vivo). */
    public static volatile boolean ganchoVivo;

    /** As chaves mascaradas agora; trocado inteiro, nunca mexido no lugar. */
    private static volatile LongOpenHashSet mascarados = new LongOpenHashSet();

    public static long chave(int x, int y, int z) {
        return (x & XZ_MASK) << X_SHIFT | (y & Y_MASK) | (z & XZ_MASK) << Z_SHIFT;
    }

    public static boolean contem(int x, int y, int z) {
        LongOpenHashSet m = mascarados;
        return !m.isEmpty() && m.contains(chave(x, y, z));
    }

    /** Põe na máscara exatamente as chaves dadas (de todas as peças soltas). */
    public static void trocar(long[]... chaves) {
        LongOpenHashSet m = new LongOpenHashSet();
        for (long[] ks : chaves) if (ks != null) for (long k : ks) m.add(k);
        mascarados = m;
    }

    public static int tamanho() {
        return mascarados.size();
    }
}
