package com.dragonminez.champions.fauna.espaco.movimento;

import java.util.Arrays;

/**
 * Grade espacial reutilizável para consultar quais partículas estão a ≤ r de
 * um ponto. Tabela de células em open addressing com a cabeça de cada célula
 * e uma lista encadeada de índices, sem alocação por consulta.
 */
public final class GradeEspacial {

    /**
     * Keys use bits 0..62 only, so no key can equal Long.MIN_VALUE.
     */
    private static final long VAZIO = Long.MIN_VALUE;
    /**
     * 21 bits per axis. Cells 2^21 apart share a key, and the distance test in vizinhos drops such
     * strays.
     */
    private static final long M21 = (1L << 21) - 1;

    private final double celula;
    /** Chaves das células (open addressing), cabeça (índice mais recente por
     *  célula) e a lista encadeada dos índices. */
    private long[] chaves;
    private int[] cabeca;
    private int mascara;
    private int[] proximo;

    public GradeEspacial(double celula, int capacidade) {
        if (!(celula > 0)) throw new IllegalArgumentException("célula ≤ 0");
        this.celula = celula;
        alocar(Math.max(4, capacidade));
    }

    private void alocar(int capacidade) {
        // Example: capacity 100 gives highestOneBit(199) << 1 = 256 slots. At most half the table
        // is ever filled, so probing always finds a free slot or the key.
        int tam = Integer.highestOneBit(Math.max(4, capacidade * 2 - 1)) << 1;
        this.chaves = new long[tam];
        Arrays.fill(this.chaves, VAZIO);
        this.cabeca = new int[tam];
        this.mascara = tam - 1;
        // Particle indices passed to inserir must be below this length.
        this.proximo = new int[Math.max(4, capacidade)];
    }

    /** Lado da célula. */
    public double celula() { return celula; }

    /** Esvazia a grade e prepara para até {@code n} inserções. Só realoca se
     *  {@code n} passar da capacidade atual. */
    public void limpar(int n) {
        if (n > proximo.length) alocar(n);
        // Only keys are reset. cabeca is re-seeded on a slot's first insert, and proximo is
        // overwritten per insert.
        Arrays.fill(chaves, VAZIO);
    }

    private static long chave(int cx, int cy, int cz) {
        return (((long) cx & M21) << 42) | (((long) cy & M21) << 21) | ((long) cz & M21);
    }

    private static int espalhar(long k) {
        long h = k * -7046029254386353131L;
        return (int) (h ^ (h >>> 29));
    }

    private int celulaDe(double v) {
        return (int) Math.floor(v / celula);
    }

    public void inserir(int i, double x, double y, double z) {
        long k = chave(celulaDe(x), celulaDe(y), celulaDe(z));
        int s = espalhar(k) & mascara;
        while (chaves[s] != VAZIO && chaves[s] != k) s = (s + 1) & mascara;
        if (chaves[s] == VAZIO) {
            chaves[s] = k;
            cabeca[s] = -1;
        }
        // Pushes i at the head, so each cell lists its most recent insert first.
        proximo[i] = cabeca[s];
        cabeca[s] = i;
    }

    /** Vizinhos a ≤ r de (x,y,z) nas 27 células em volta, fora {@code excluir}:
     *  preenche {@code saida} e devolve a contagem (teto saida.length). */
    public int vizinhos(double x, double y, double z, double r,
                        double[] px, double[] py, double[] pz, int excluir, int[] saida) {
        // Only the 27 surrounding cells are searched, so the result is complete only when r <=
        // celula. px/py/pz must hold the coordinates used at insertion.
        int cx = celulaDe(x), cy = celulaDe(y), cz = celulaDe(z);
        double r2 = r * r;
        int q = 0;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    long k = chave(cx + ox, cy + oy, cz + oz);
                    int s = espalhar(k) & mascara;
                    while (chaves[s] != VAZIO && chaves[s] != k) s = (s + 1) & mascara;
                    if (chaves[s] == VAZIO) continue;
                    for (int j = cabeca[s]; j >= 0; j = proximo[j]) {
                        if (j == excluir) continue;
                        double a = px[j] - x, b = py[j] - y, c = pz[j] - z;
                        if (a * a + b * b + c * c > r2) continue;
                        // When saida fills up, the remaining candidates are skipped without being
                        // counted.
                        if (q == saida.length) return q;
                        saida[q++] = j;
                    }
                }
            }
        }
        return q;
    }
}
