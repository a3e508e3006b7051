package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Uma pool de sorteio: {@code n} (de 0 a 4) e os pesos de cada chave.
 */
public record DsSorteioDef(int n, Map<String, Integer> pool) {

    /**
     * n is clamped to 0..4, and the caller supplies the default.
     */
    public static DsSorteioDef de(JsonObject j, int nPadrao) {
        return new DsSorteioDef(DsJson.faixa(DsJson.i(j, "n", nPadrao), 0, 4), DsJson.pesos(j, "pool"));
    }

    /** A soma dos pesos. */
    public int pesoTotal() {
        // An empty pool sums to 0.
        int t = 0;
        for (int v : pool.values()) t += v;
        return t;
    }
}
