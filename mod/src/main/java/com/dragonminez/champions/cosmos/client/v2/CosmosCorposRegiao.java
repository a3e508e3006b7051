/*
 * Converts the network list of cosmos body states into CosmosRegioes.Corpo entries, dropping
 * bodies that are null, removed, destroyed, or missing an id or kind. Each remaining body other
 * than asteroids and stars gets a climate name derived from its visual seed, profile and
 * generation version. That name is computed through PlanetVisualGenerator and CosmosPlanetClimate
 * and memoised in a shared access-ordered cache of up to 2048 entries.
 */
package com.dragonminez.champions.cosmos.client.v2;

import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.dragonminez.champions.network.CosmosBodyStateS2C;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CosmosCorposRegiao {
    private CosmosCorposRegiao() {}

    // LRU cache of computed climates; an empty string means "no climate"
    private static final Map<String, String> CLIMAS = new LinkedHashMap<String, String>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
            // Access order plus this check evicts the least recently used entry when a 2049th
            // entry is added.
            return size() > 2048;
        }
    };

    static String clima(long seed, String profile, int version) {
        // The key uses the raw arguments, so a null profile and "ROCKY", or version 0 and 1, get
        // separate entries even though they generate the same climate.
        String chave = seed + "|" + profile + "|" + version;
        String perfil;
        synchronized (CLIMAS) {
            String cached = CLIMAS.get(chave);
            if (cached != null) return cached.isEmpty() ? null : cached;
            perfil = profile == null ? "ROCKY" : profile;
        }
        // Generation runs outside the lock; two threads that miss on the same key may both
        // generate, and the later put wins.
        String resultado;
        try {
            CosmosPlanetClimate climate = CosmosPlanetClimate.choose(
                    null, PlanetVisualGenerator.generate(seed, perfil, Math.max(1, version)), seed);
            resultado = climate == null ? "" : climate.name();
        } catch (RuntimeException erro) {
            // Failures are also cached as no climate, so a body whose generation throws is not
            // regenerated until its entry is evicted.
            resultado = "";
        }
        synchronized (CLIMAS) {
            CLIMAS.put(chave, resultado);
        }
        return resultado.isEmpty() ? null : resultado;
    }

    public static List<CosmosRegioes.Corpo> de(List<CosmosBodyStateS2C> lista) {
        List<CosmosRegioes.Corpo> resultado = new ArrayList<>(lista == null ? 0 : lista.size());
        if (lista == null) return resultado;
        for (CosmosBodyStateS2C corpo : lista) {
            if (corpo == null || corpo.remove()
                    || corpo.bodyId() == null || corpo.kind() == null
                    || corpo.state() != null && "DESTROYED".equals(corpo.state().name())) continue;
            String tipo = corpo.kind().name();
            // Asteroids and stars never get a climate and never touch the cache.
            String climaCorpo = "ASTEROID".equals(tipo) || "STAR".equals(tipo) ? null
                    : clima(corpo.visualSeed(), corpo.visualProfile(), corpo.visualGenerationVersion());
            resultado.add(new CosmosRegioes.Corpo(corpo.bodyId(), tipo,
                    corpo.x(), corpo.y(), corpo.z(), corpo.radius(), climaCorpo));
        }
        return resultado;
    }
}
