/*
 * Deterministic random helper: a SplittableRandom is seeded from the given seed XORed with a fixed
 * constant, so equal seeds give equal results when calls come in the same order. Each helper
 * consumes draws from the one stream, so adding or removing a call shifts every later result.
 */
package com.dragonminez.champions.desafios.conteudo.base;

import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/**
 * RNG do conteúdo, determinístico a partir de uma semente: a mesma semente
 * gera a mesma sequência de sorteios.
 */
public final class Alea {

    private final SplittableRandom rng;

    public Alea(long semente) {
        this.rng = new SplittableRandom(semente ^ 0x5DEECE66DL);
    }

    /** [0,1). */
    public double d() {
        return rng.nextDouble();
    }

    /** [0,n). */
    public int i(int n) {
        // For n <= 0 it returns 0 without using a draw, which also keeps the sequence of later
        // draws unchanged.
        return n <= 0 ? 0 : rng.nextInt(n);
    }

    /** inclusivo [a,b]. */
    public int entre(int a, int b) {
        // Example: entre(3, 5) draws nextInt(3) in 0..2, giving 3..5. When b <= a it returns a
        // with no draw.
        return b <= a ? a : a + rng.nextInt(b - a + 1);
    }

    public double entre(double a, double b) {
        // If a > b the result falls in (b, a], for example a=5, b=2 gives 5 - 3u.
        return a + (b - a) * rng.nextDouble();
    }

    public boolean chance(double p) {
        // p <= 0 is never true and p >= 1 is always true, but a draw is used either way.
        return rng.nextDouble() < p;
    }

    public <T> T um(List<T> lista) {
        // Null or empty returns null without a draw.
        if (lista == null || lista.isEmpty()) return null;
        return lista.get(rng.nextInt(lista.size()));
    }

    /** Sorteia um id de um pool ponderado (peso por id). Mantém o id {@code fora} fora do sorteio. */
    public String pesos(Map<String, Integer> pool, String fora) {
        if (pool == null || pool.isEmpty()) return null;
        // Negative weights count as zero, and the fora key is skipped in both passes.
        int total = 0;
        for (Map.Entry<String, Integer> e : pool.entrySet()) {
            if (e.getKey().equals(fora)) continue;
            total += Math.max(0, e.getValue());
        }
        // With no positive weight left it falls back to fora, but only if the pool contains it.
        if (total <= 0) return fora != null && pool.containsKey(fora) ? fora : null;
        // Example {a:2, b:3}: total 5; x=1 gives 1-2<0 so a, x=3 gives 1 then -2 so b. The map's
        // iteration order decides which key owns each slice.
        int x = rng.nextInt(total);
        for (Map.Entry<String, Integer> e : pool.entrySet()) {
            if (e.getKey().equals(fora)) continue;
            x -= Math.max(0, e.getValue());
            if (x < 0) return e.getKey();
        }
        return null;
    }

    /** Variante ponderada por double. */
    public String pesosD(Map<String, Double> pool, String fora) {
        if (pool == null || pool.isEmpty()) return null;
        double total = 0;
        for (Map.Entry<String, Double> e : pool.entrySet()) {
            if (e.getKey().equals(fora)) continue;
            total += Math.max(0, e.getValue());
        }
        // The negated test also rejects a NaN total; unlike pesos there is no fallback to fora.
        if (!(total > 0)) return null;
        double x = rng.nextDouble() * total;
        for (Map.Entry<String, Double> e : pool.entrySet()) {
            if (e.getKey().equals(fora)) continue;
            x -= Math.max(0, e.getValue());
            if (x < 0) return e.getKey();
        }
        return null;
    }
}
