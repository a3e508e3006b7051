/*
 * Loads the boss-fight definitions named in the index file's "encontros" array, reading each as
 * RAIZ + id + ".json" through a supplied reader function. A file that is missing, has a mismatched
 * id or fails to parse is recorded as a text in problemas and skipped, rather than stopping the
 * load. jar() caches one instance built from jar resources, recarregar() drops that cache so the
 * next jar() call rebuilds it, and de() builds an uncached instance from any reader.
 */
package com.dragonminez.champions.realidades.conteudo;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ConteudoChefes {

    public static final String RAIZ = "/assets/dmz_realidades_lore/bossfights/";

    public static final String INDICE = "realidades_index.json";

    public static final String VIRADA = "realidades_virada";

    /**
     * Volatile so the unlocked read in jar() sees a fully built instance published by another
     * thread.
     */
    private static volatile ConteudoChefes jar;

    private final Map<String, BossFightDef> defs = new LinkedHashMap<>();
    private final Map<String, JsonObject> brutos = new LinkedHashMap<>();
    private final List<String> problemas = new ArrayList<>();

    public static ConteudoChefes jar() {
        ConteudoChefes vivo = jar;
        if (vivo != null) return vivo;
        // Double-checked: the field is tested again under the lock, so two racing callers build
        // only one instance.
        synchronized (ConteudoChefes.class) {
            if (jar == null) jar = new ConteudoChefes(RealidadesConteudoJar::lerRecurso);
            return jar;
        }
    }

    public static synchronized void recarregar() {
        jar = null;
    }

    public static ConteudoChefes de(Function<String, JsonObject> ler) {
        return new ConteudoChefes(ler);
    }

    private ConteudoChefes(Function<String, JsonObject> ler) {
        JsonObject indice = ler.apply(RAIZ + INDICE);
        // Without the index, both maps stay empty and the single problem explains why.
        if (indice == null || !indice.has("encontros")) {
            problemas.add(INDICE + " ausente");
            return;
        }

        for (JsonElement el : indice.getAsJsonArray("encontros")) {
            String id = el.getAsString();
            JsonObject json = ler.apply(RAIZ + id + ".json");
            if (json == null) {
                problemas.add(id + ".json ausente ou ilegível");
                continue;
            }
            try {
                // The definition gets its own copy, so nothing it does to its input can alter the
                // raw JSON kept in brutos.
                BossFightDef def = new BossFightDef(json.deepCopy());
                // An entry is kept only when the file's declared id equals the index entry; for
                // example, "x" pointing at a file whose id is "y" is rejected.
                if (!id.equals(def.id)) {
                    problemas.add(id + ".json tem id " + def.id);
                    continue;
                }
                defs.put(id, def);
                brutos.put(id, json);
            } catch (RuntimeException ex) {
                problemas.add(id + ".json: " + ex.getMessage());
            }
        }
    }

    public BossFightDef def(String id) {
        return id == null ? null : defs.get(id);
    }

    /**
     * Returns a fresh copy each call, so callers cannot change the stored JSON.
     */
    public JsonObject json(String id) {
        JsonObject json = brutos.get(id);
        return json == null ? null : json.deepCopy();
    }

    /**
     * Ids come in index order, because the map keeps insertion order.
     */
    public List<String> ids() {
        return List.copyOf(defs.keySet());
    }

    public List<String> problemas() {
        return Collections.unmodifiableList(problemas);
    }

    /**
     * Matches only these two exact, case-sensitive texts, letting callers treat them as known
     * rather than as errors.
     */
    public static boolean problemaEsperado(String texto) {
        return "missao incompleta".equals(texto) || "apice sem cena realidades_virada".equals(texto);
    }
}
