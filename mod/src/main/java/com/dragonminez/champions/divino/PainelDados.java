/*
 * A fixed 24-slot panel buffer in which each slot holds either a plain int or a deadline tick.
 * tamanho tracks one past the highest slot written. naRede converts a deadline slot into ticks
 * remaining at send time. copia and mesmo let a caller snapshot a panel and compare the next one
 * against it over tamanho slots.
 */
package com.dragonminez.champions.divino;

import java.util.Arrays;

public final class PainelDados {

    public static final int MAX = 24;

    public static final byte VALOR = 0;

    public static final byte PRAZO = 1;

    private final int[] valores = new int[MAX];
    private final long[] prazo = new long[MAX];
    private final byte[] tipo = new byte[MAX];
    private int tamanho;

    /**
     * Out-of-range indices are ignored. Writing a value clears any deadline in the slot, and
     * tamanho only grows until limpar.
     */
    public PainelDados valor(int i, int v) {
        if (i < 0 || i >= MAX) return this;
        valores[i] = v;
        tipo[i] = VALOR;
        prazo[i] = 0;
        if (i + 1 > tamanho) tamanho = i + 1;
        return this;
    }

    /**
     * A negative tick clamps to 0, which naRede sends as 0.
     */
    public PainelDados prazo(int i, long instanteTick) {
        if (i < 0 || i >= MAX) return this;
        prazo[i] = Math.max(0, instanteTick);
        valores[i] = 0;
        tipo[i] = PRAZO;
        if (i + 1 > tamanho) tamanho = i + 1;
        return this;
    }

    /**
     * Packs up to 31 flags, flag b into bit b, so the sign bit stays clear; for example (true,
     * false, true) gives 5.
     */
    public PainelDados bandeiras(int i, boolean... flags) {
        int mascara = 0;
        for (int b = 0; b < flags.length && b < 31; b++) {
            if (flags[b]) mascara |= (1 << b);
        }
        return valor(i, mascara);
    }

    public int tamanho() {
        return tamanho;
    }

    /**
     * These accessors index the arrays directly, so an index outside 0..23 throws.
     */
    public byte tipo(int i) {
        return tipo[i];
    }

    public int valor(int i) {
        return valores[i];
    }

    public long prazo(int i) {
        return prazo[i];
    }

    /**
     * A deadline of 150 at tick 100 sends 50; a past or zero deadline sends 0, and the result is
     * capped at Integer.MAX_VALUE.
     */
    public int naRede(int i, long agora) {
        if (tipo[i] != PRAZO) return valores[i];
        long restante = prazo[i] <= 0 ? 0 : Math.max(0, prazo[i] - agora);
        return (int) Math.min(Integer.MAX_VALUE, restante);
    }

    public void limpar() {
        Arrays.fill(valores, 0);
        Arrays.fill(prazo, 0L);
        Arrays.fill(tipo, VALOR);
        tamanho = 0;
    }

    public PainelDados copia() {
        PainelDados c = new PainelDados();
        System.arraycopy(valores, 0, c.valores, 0, MAX);
        System.arraycopy(prazo, 0, c.prazo, 0, MAX);
        System.arraycopy(tipo, 0, c.tipo, 0, MAX);
        c.tamanho = tamanho;
        return c;
    }

    /**
     * Only slots below tamanho are compared; anything beyond is ignored.
     */
    public boolean mesmo(PainelDados o) {
        if (o == null || o.tamanho != tamanho) return false;
        for (int i = 0; i < tamanho; i++) {
            if (o.tipo[i] != tipo[i] || o.valores[i] != valores[i] || o.prazo[i] != prazo[i]) return false;
        }
        return true;
    }
}
