/*
 * Keeps memory progress per soul definition, each soul holding three slots indexed 0 to 2 for
 * counts, collected and warned flags and distinct identifiers, plus named hour pairs and a domain
 * flag. alma creates records on demand and lerAlma only looks them up. paraJson writes everything
 * into one JSON object, and deJson rebuilds a new registry from that same shape.
 */
package com.dragonminez.champions.almas.memorias.servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Estado de progresso em todas as almas, serializável como um único JSON.
 *
 * <p>Progresso por alma é um array de 3 posições, uma por tipo de memória.
 */
public final class MemoriasRegistro {
    /**
     * Written as the root "v" property by paraJson.
     */
    public static final int VERSAO = 1;

    /**
     * Every per-type array and the keys of distintos share the index 0 to 2, which both
     * serialization loops walk.
     */
    public static final class Alma {
        /** Ocorrências registradas por tipo. */
        public final int[] contagem = new int[3];
        /** Tipos cuja memória já foi coletada. */
        public final boolean[] coletada = new boolean[3];
        /** Tipos já avisados. */
        public final boolean[] avisada = new boolean[3];
        /** Identificadores distintos registrados, por tipo. */
        public final Map<Integer, Set<String>> distintos = new HashMap<>();
        /** Par de valores de hora, por chave. */
        public final Map<String, long[]> hora = new HashMap<>();
        /** Superação de domínio desbloqueada. */
        public boolean dominio;

        /**
         * Counts true flags, so the result is between 0 and 3.
         */
        public int coletadas() { int n = 0; for (boolean b : coletada) if (b) n++; return n; }
    }

    /**
     * Insertion order is kept, so paraJson emits souls in the order they were first created or
     * parsed.
     */
    public final Map<String, Alma> almas = new LinkedHashMap<>();
    /**
     * Neither written by paraJson nor restored by deJson.
     */
    public long mudancas;

    /**
     * Inserts an empty Alma on first access, while lerAlma returns null for an unknown definition
     * and adds nothing.
     */
    public Alma alma(String definicao) { return almas.computeIfAbsent(definicao, d -> new Alma()); }
    public Alma lerAlma(String definicao) { return almas.get(definicao); }
    public boolean vazio() { return almas.isEmpty(); }

    /** Chaves por alma: c = contagem, k = coletada, v = avisada, d = distintos, h = hora, dom = domínio. */
    public String paraJson() {
        JsonObject raiz = new JsonObject();
        raiz.addProperty("v", VERSAO);
        JsonObject as = new JsonObject();
        almas.forEach((def, a) -> {
            JsonObject o = new JsonObject();
            JsonArray c = new JsonArray(), k = new JsonArray(), v = new JsonArray(), d = new JsonArray();
            for (int i = 0; i < 3; i++) {
                c.add(a.contagem[i]); k.add(a.coletada[i]); v.add(a.avisada[i]);
                JsonArray l = new JsonArray();
                // A type with no set still gets an empty array, so "d" always holds three arrays
                // for deJson to index.
                for (String s : a.distintos.getOrDefault(i, Set.of())) l.add(s);
                d.add(l);
            }
            o.add("c", c); o.add("k", k); o.add("v", v); o.add("d", d);
            JsonObject h = new JsonObject();
            // Only the first two elements of each pair are written, as a two-element array under
            // the pair's key.
            a.hora.forEach((t, par) -> { JsonArray p = new JsonArray(); p.add(par[0]); p.add(par[1]); h.add(t, p); });
            o.add("h", h);
            o.addProperty("dom", a.dominio);
            as.add(def, o);
        });
        raiz.add("almas", as);
        return raiz.toString();
    }

    public static MemoriasRegistro deJson(String json) {
        MemoriasRegistro r = new MemoriasRegistro();
        // Expects the layout paraJson writes: each soul needs "c", "k", "v", "d", "h" and "dom",
        // with at least three entries in each array.
        JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("almas").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Alma a = r.alma(e.getKey());
            JsonArray c = o.getAsJsonArray("c"), k = o.getAsJsonArray("k"), v = o.getAsJsonArray("v"), d = o.getAsJsonArray("d");
            for (int i = 0; i < 3; i++) {
                // Negative counts are clamped, so -5 is read back as 0.
                a.contagem[i] = Math.max(0, c.get(i).getAsInt());
                a.coletada[i] = k.get(i).getAsBoolean();
                a.avisada[i] = v.get(i).getAsBoolean();
                JsonArray l = d.get(i).getAsJsonArray();
                // Empty lists are not stored, so distintos only holds non-empty sets, which
                // LinkedHashSet keeps in array order.
                if (!l.isEmpty()) {
                    Set<String> s = new LinkedHashSet<>();
                    for (JsonElement x : l) s.add(x.getAsString());
                    a.distintos.put(i, s);
                }
            }
            for (Map.Entry<String, JsonElement> h : o.getAsJsonObject("h").entrySet()) {
                JsonArray p = h.getValue().getAsJsonArray();
                a.hora.put(h.getKey(), new long[] { p.get(0).getAsLong(), p.get(1).getAsLong() });
            }
            a.dominio = o.get("dom").getAsBoolean();
        }
        return r;
    }
}
