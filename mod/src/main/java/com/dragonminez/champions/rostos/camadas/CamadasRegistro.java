/*
 * Parses a JSON config into per-race lookup tables of eye sets, mouth styles and per-form flag
 * rules, plus a map from ids to expression names. Race keys and mapa keys are lowercased on
 * reading, and lookups lowercase the race the same way, so those matches ignore case. The inner
 * "qol:N" and "legado:N" keys are matched exactly. expressao looks in the map first, then
 * classifies a pose by its numbers.
 */
package com.dragonminez.champions.rostos.camadas;

import com.dragonminez.champions.rostos.RostoPose;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Conjuntos de olhos, estilos de boca e regras de forma por raça, mais o mapa de expressões. */
public final class CamadasRegistro {

    /**
     * Maps race to key to eye set id, with the "padrao" key as the fallback.
     */
    private final Map<String, Map<String, String>> racas = new HashMap<>();
    private final Map<String, Map<String, String>> bocas  = new HashMap<>();
    private final Map<String, String> mapa = new HashMap<>();
    /**
     * Maps race to form key to the OR of SEM_BOCA and SEM_PUPILA.
     */
    private final Map<String, Map<String, Integer>> formas = new HashMap<>();
    public static final int SEM_BOCA = 1;
    public static final int SEM_PUPILA = 2;

    public static CamadasRegistro ler(JsonObject j) {
        CamadasRegistro r = new CamadasRegistro();
        if (j.has("racas")) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("racas").entrySet()) {
                Map<String, String> m = new HashMap<>();
                Map<String, String> b = new HashMap<>();
                // A plain string is the race's default eye set, and that race gets an empty mouth
                // map and no form rules.
                if (e.getValue().isJsonPrimitive()) {
                    m.put("padrao", e.getValue().getAsString());
                } else {
                    JsonObject o = e.getValue().getAsJsonObject();
                    // Without an "olhos" object, the race object itself holds the eye keys, and
                    // the primitive check skips object members such as "bocas" and "formas".
                    JsonObject olhos = o.has("olhos") ? o.getAsJsonObject("olhos") : o;
                    for (Map.Entry<String, JsonElement> k : olhos.entrySet())
                        if (k.getValue().isJsonPrimitive()) m.put(k.getKey(), k.getValue().getAsString());
                    if (o.has("bocas"))
                        for (Map.Entry<String, JsonElement> k : o.getAsJsonObject("bocas").entrySet())
                            b.put(k.getKey(), k.getValue().getAsString());
                    if (o.has("formas")) {
                        Map<String, Integer> fm = new HashMap<>();
                        for (Map.Entry<String, JsonElement> k : o.getAsJsonObject("formas").entrySet()) {
                            if (!k.getValue().isJsonObject()) continue;
                            JsonObject q = k.getValue().getAsJsonObject();
                            // A form with both flags true stores 3, while missing or false flags
                            // add nothing.
                            int fl = (q.has("semBoca") && q.get("semBoca").getAsBoolean() ? SEM_BOCA : 0)
                                    | (q.has("olhoSemPupila") && q.get("olhoSemPupila").getAsBoolean() ? SEM_PUPILA : 0);
                            fm.put(k.getKey().toLowerCase(Locale.ROOT), fl);
                        }
                        r.formas.put(e.getKey().toLowerCase(Locale.ROOT), fm);
                    }
                }
                r.racas.put(e.getKey().toLowerCase(Locale.ROOT), m);
                r.bocas.put(e.getKey().toLowerCase(Locale.ROOT), b);
            }
        }
        if (j.has("mapa"))
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("mapa").entrySet())
                r.mapa.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
        return r;
    }

    public String conjunto(String raca, int qolOlho, int olhosLegado) {
        Map<String, String> m = raca == null ? null : racas.get(raca.toLowerCase(Locale.ROOT));
        if (m == null) return null;
        // qolOlho above 0 wins over the legacy number, so qolOlho 3 looks up "qol:3" and qolOlho 0
        // with olhosLegado 2 looks up "legado:2". A missing key falls back to "padrao", which may
        // itself be null.
        String k = qolOlho > 0 ? "qol:" + qolOlho : "legado:" + olhosLegado;
        return m.getOrDefault(k, m.get("padrao"));
    }

    public String estiloBocaChave(String raca, String chave) {
        Map<String, String> m = raca == null ? null : bocas.get(raca.toLowerCase(Locale.ROOT));
        // Looks up the key exactly as given, without the qol or legado prefix.
        return m == null ? null : m.get(chave);
    }

    public String estiloBoca(String raca, int qolBoca, int bocaLegado) {
        Map<String, String> m = raca == null ? null : bocas.get(raca.toLowerCase(Locale.ROOT));
        if (m == null) return null;
        // Unlike conjunto, there is no "padrao" fallback, so a missing key returns null.
        return m.get(qolBoca > 0 ? "qol:" + qolBoca : "legado:" + bocaLegado);
    }

    /**
     * This is the live key set of the internal map, not a copy.
     */
    public Set<String> racas() { return racas.keySet(); }

    /**
     * ORs together the flags of every matching key and skips null or empty keys, so keys holding 1
     * and 2 give 3, and an unknown race gives 0.
     */
    public int regraForma(String raca, String... chaves) {
        Map<String, Integer> racaForma = raca == null ? null : formas.get(raca.toLowerCase(Locale.ROOT));
        if (racaForma == null) return 0;
        int regra = 0;
        for (String c : chaves) {
            if (c == null || c.isEmpty()) continue;
            Integer v = racaForma.get(c.toLowerCase(Locale.ROOT));
            if (v != null) regra |= v;
        }
        return regra;
    }

    public Map<String, String> mapa() { return mapa; }

    /** Expressão do id pelo mapa; sem entrada no mapa, deduzida da pose. */
    public String expressao(String id, RostoPose molde) {
        if (id == null) return "neutro";
        String mapeado = mapa.get(id.toLowerCase(Locale.ROOT));
        if (mapeado != null) return mapeado;
        if (molde == null) return "neutro";
        // Both eyes are averaged, so one eye at 0 and the other at 0.2 average 0.1 and read as
        // "fechado".
        float abre = (molde.abre[0] + molde.abre[1]) / 2f;
        float sob  = (molde.sobInc[0] + molde.sobInc[1]) / 2f;
        if (abre < 0.15f) return "fechado";
        // The order of the checks matters. With abre 1.1 and pupila 0.9 the "choque" check fails,
        // and sob 0.8 then gives "grito" because abre is above 0.85.
        if (abre > 1.05f && molde.pupila < 0.85f) return "choque";
        if (sob < -0.3f) return "dor";
        if (sob > 0.75f) return abre > 0.85f ? "grito" : "raiva";
        if (abre < 0.8f) return sob > 0.15f ? "foco" : "sereno";
        return "neutro";
    }
}
