/*
 * Holds the expression and mouth catalogues, filled by carregar from two JSON readers and
 * afterwards read by index or by lowercase id. Mouths load first so that expressions can turn a
 * mouth name into its list index. Each kind has a list whose positions are the stored indices, and
 * a map keyed by lowercase id. Index 0 is always the neutro expression, which serves as the
 * fallback for out-of-range lookups.
 */
package com.dragonminez.champions.rostos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RostoCatalogo {

    /**
     * Per-expression settings; each field keeps its default unless the JSON names it, and indice
     * is the entry's position in EXPRESSOES.
     */
    public static final class Expressao {
        public final String id;
        public final int indice;
        public final RostoPose pose = new RostoPose();
        public float entrada = 0.14f;
        public float saida = 0.3f;
        public float piscar = 1f;
        public float respira = 1f;
        public float respiraHz = 0.24f;
        public float tremor;
        public float olharLivre = 1f;
        public float trocaBoca = 0.3f;

        Expressao(String id, int indice) {
            this.id = id;
            this.indice = indice;
        }
    }

    /**
     * Each array holds two variants: slot 0 is read from the "hd" object and slot 1 from "pixel".
     * A variant missing from the JSON leaves its slot null or zero.
     */
    public static final class Boca {
        public final String id;
        public final int indice;
        public final String[] tinta = new String[2];
        public final String[] pele = new String[2];
        public final int[] w = new int[2];
        public final int[] h = new int[2];
        public final float[] ax = new float[2];
        public final float[] ay = new float[2];
        public final float[] largura = new float[2];
        public float escala = 1f;

        Boca(String id, int indice) {
            this.id = id;
            this.indice = indice;
        }
    }

    /**
     * List position equals each entry's indice, while the maps give case-insensitive lookup by id.
     */
    private static final List<Expressao> EXPRESSOES = new ArrayList<>();
    private static final Map<String, Expressao> POR_ID = new HashMap<>();
    private static final List<Boca> BOCAS = new ArrayList<>();
    private static final Map<String, Boca> BOCA_POR_ID = new HashMap<>();

    private RostoCatalogo() {
    }

    /**
     * Each pass clears its structures before filling them, so a reload replaces the earlier data.
     * The two roots must hold a "bocas" and an "expressoes" object respectively.
     */
    public static synchronized void carregar(Reader expressoes, Reader bocas) {
        // bocas primeiro: as expressoes referenciam bocas pelo id
        BOCAS.clear();
        BOCA_POR_ID.clear();
        if (bocas != null) {
            JsonObject raiz = JsonParser.parseReader(bocas).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("bocas").entrySet()) {
                // Indices follow JSON key order; two keys that differ only in case both enter the
                // list, but the map keeps the later one.
                Boca b = new Boca(e.getKey(), BOCAS.size());
                JsonObject o = e.getValue().getAsJsonObject();
                b.escala = f(o, "escala", 1f);
                for (int k = 0; k < 2; k++) {
                    JsonObject v = o.has(k == 0 ? "hd" : "pixel")
                            ? o.getAsJsonObject(k == 0 ? "hd" : "pixel") : null;
                    if (v == null) {
                        continue;
                    }
                    b.tinta[k] = v.get("tinta").getAsString();
                    b.pele[k] = v.has("pele") ? v.get("pele").getAsString() : null;
                    b.w[k] = v.get("w").getAsInt();
                    b.h[k] = v.get("h").getAsInt();
                    // Anchors default to the centre and the width to 70% of w. For example w=20
                    // and h=10 give ax 10, ay 5 and largura 14.
                    b.ax[k] = f(v, "ax", b.w[k] / 2f);
                    b.ay[k] = f(v, "ay", b.h[k] / 2f);
                    b.largura[k] = f(v, "largura", b.w[k] * 0.7f);
                }
                BOCAS.add(b);
                BOCA_POR_ID.put(b.id.toLowerCase(Locale.ROOT), b);
            }
        }
        EXPRESSOES.clear();
        POR_ID.clear();
        // neutro is added even when there is no expression file, so expressao() always has a
        // fallback; a JSON "neutro" entry overwrites this entry rather than adding a second one.
        Expressao neutro = new Expressao("neutro", 0);
        EXPRESSOES.add(neutro);
        POR_ID.put("neutro", neutro);
        if (expressoes == null) {
            return;
        }
        JsonObject raiz = JsonParser.parseReader(expressoes).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("expressoes").entrySet()) {
            String id = e.getKey().toLowerCase(Locale.ROOT);
            Expressao x = POR_ID.get(id);
            if (x == null) { // ids repetidos reaproveitam a expressao existente
                x = new Expressao(id, EXPRESSOES.size());
                EXPRESSOES.add(x);
                POR_ID.put(id, x);
            }
            ler(x, e.getValue().getAsJsonObject());
        }
    }

    /**
     * Pose fields fall back to fixed constants on every read, while the timing fields fall back to
     * the expression's current values. So a repeated id has its whole pose rewritten by the later
     * entry but keeps earlier timing values it does not name. An unknown or absent mouth name
     * gives -1.
     */
    private static void ler(Expressao x, JsonObject o) {
        RostoPose p = x.pose;
        par(o, "abre", p.abre, 1f);
        par(o, "inclina", p.inclina, 0f);
        par(o, "baixa", p.baixa, 0f);
        par(o, "sob", p.sob, 0f);
        par(o, "sobInc", p.sobInc, 0f);
        p.olhoX = f(o, "olhoX", 0f);
        p.olhoY = f(o, "olhoY", 0f);
        p.pupila = f(o, "pupila", 1f);
        p.brilho = f(o, "brilho", 0f);
        p.semPupila = f(o, "semPupila", 0f);
        p.boca = o.has("boca") ? indiceBoca(o.get("boca").getAsString()) : -1;
        x.entrada = f(o, "entrada", x.entrada);
        x.saida = f(o, "saida", x.saida);
        x.piscar = f(o, "piscar", x.piscar);
        x.respira = f(o, "respira", x.respira);
        x.respiraHz = f(o, "respiraHz", x.respiraHz);
        x.tremor = f(o, "tremor", x.tremor);
        x.olharLivre = f(o, "olharLivre", x.olharLivre);
        x.trocaBoca = f(o, "trocaBoca", x.trocaBoca);
    }

    /**
     * Reads a two-sided value in which the plain key sets both sides and kA or kB overrides one
     * side. For example abre 0.5 with abreB 0.2 gives [0.5, 0.2].
     */
    private static void par(JsonObject o, String k, float[] v, float padrao) {
        float base = f(o, k, padrao);
        v[0] = f(o, k + "A", base);
        v[1] = f(o, k + "B", base);
    }

    private static float f(JsonObject o, String k, float padrao) {
        return o.has(k) ? o.get(k).getAsFloat() : padrao;
    }

    /**
     * Matching ignores case; a null or unknown id gives -1.
     */
    public static int indice(String id) {
        if (id == null) {
            return -1;
        }
        Expressao x = POR_ID.get(id.toLowerCase(Locale.ROOT));
        return x == null ? -1 : x.indice;
    }

    public static int indiceBoca(String id) {
        Boca b = id == null ? null : BOCA_POR_ID.get(id.toLowerCase(Locale.ROOT));
        return b == null ? -1 : b.indice;
    }

    /**
     * Out-of-range indices, including the -1 from indice, fall back to entry 0, and null is
     * returned only while the list is empty.
     */
    public static Expressao expressao(int i) {
        return i >= 0 && i < EXPRESSOES.size() ? EXPRESSOES.get(i) : EXPRESSOES.isEmpty() ? null : EXPRESSOES.get(0);
    }

    public static int quantas() {
        return EXPRESSOES.size();
    }

    /**
     * Returns the live list, so callers see later reloads and any change they make alters the
     * catalogue.
     */
    public static List<Expressao> expressoes() {
        return EXPRESSOES;
    }

    public static List<Boca> bocas() {
        return BOCAS;
    }

    /**
     * Unlike expressao, an out-of-range index gives null rather than a fallback.
     */
    public static Boca boca(int i) {
        return i >= 0 && i < BOCAS.size() ? BOCAS.get(i) : null;
    }
}
