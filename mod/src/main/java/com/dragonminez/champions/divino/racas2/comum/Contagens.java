package com.dragonminez.champions.divino.racas2.comum;

import java.util.HashMap;
import java.util.Map;

/** Contadores inteiros por chave. Só somas positivas contam. */
public final class Contagens {

    private final Map<String, Long> mapa = new HashMap<>(8);

    public void somar(String chave) { somar(chave, 1L); }

    public void somar(String chave, long quanto) {
        // Null keys and zero or negative amounts are ignored, so counts never go down.
        if (chave == null || quanto <= 0L) return;
        mapa.merge(chave, quanto, Long::sum);
    }

    /**
     * Unknown or null keys read as 0.
     */
    public long de(String chave) { return chave == null ? 0L : mapa.getOrDefault(chave, 0L); }

    /** Cópia imutável: quem chama não mexe nos contadores. */
    public Map<String, Long> todas() { return Map.copyOf(mapa); }
}
