/*
 * Turns a live-state JSON object into an immutable quadro, returning the shared VAZIO when the id
 * is missing or empty, or when reading throws. Fields are read leniently: non-primitive values
 * become "", false or a default number, non-finite numbers also take the default, counts are
 * clamped to 0..8 and fractions to 0..1. Accessors then derive the selo index and grau from the
 * id, and read 1-based hud entries as text or numbers.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Quadro do estado vivo, lido de um objeto JSON. */
public record VivoQuadro(String id, boolean fim, boolean sucesso, String fase, String chave,
                         String[] hud, int movimento, float enchimento, int abertas,
                         int seladas, int toleradas, float progresso, boolean virou,
                         float lentidao) {

    /**
     * toleradas is 3 here, matching the default used when the key is missing.
     */
    public static final VivoQuadro VAZIO = new VivoQuadro("", false, false, "", "",
            new String[0], 0, 0f, 0, 0, 3, 0f, false, 0f);

    public static VivoQuadro de(JsonObject js) {
        if (js == null || !js.has("id")) return VAZIO;
        try {
            String quadro = texto(js, "id");
            if (quadro.isEmpty()) return VAZIO;
            String[] hud = new String[0];
            if (js.has("hud") && js.get("hud").isJsonArray()) {
                JsonArray a = js.getAsJsonArray("hud");
                // At most 16 hud entries are kept, and entries that are not primitives become "".
                hud = new String[Math.min(16, a.size())];
                for (int i = 0; i < hud.length; i++) {
                    hud[i] = a.get(i).isJsonPrimitive() ? a.get(i).getAsString() : "";
                }
            }
            // The int casts truncate toward zero before clamping, so movimento 2.9 becomes 2 and
            // -1.5 becomes 0.
            return new VivoQuadro(quadro, flag(js, "fim"), flag(js, "sucesso"),
                    texto(js, "fase"), texto(js, "chave"), hud,
                    Math.max(0, Math.min(2, (int) numero(js, "movimento", 0))),
                    limite(numero(js, "enchimento", 0)),
                    Math.max(0, Math.min(8, (int) numero(js, "abertas", 0))),
                    Math.max(0, Math.min(8, (int) numero(js, "seladas", 0))),
                    Math.max(0, Math.min(8, (int) numero(js, "toleradas", 3))),
                    limite(numero(js, "progresso", 0)), flag(js, "virou"),
                    limite(numero(js, "lentidao", 0)));
        } catch (RuntimeException ignored) {
            // Any RuntimeException while reading gives VAZIO instead of a partly filled quadro.
            return VAZIO;
        }
    }

    public boolean vazio() { return id.isEmpty(); }

    public boolean prova() { return "prova".equals(id); }

    public boolean preparo() { return "PREPARO".equals(fase); }

    /**
     * Outside prova, the text before the first underscore is mapped through
     * SintoniaCores.indiceSelo.
     */
    public int selo() {
        if (prova()) return movimento;
        int u = id.indexOf('_');
        return SintoniaCores.indiceSelo(u < 0 ? id : id.substring(0, u));
    }

    public int grau() {
        int u = id.indexOf('_');
        if (prova() || u < 0) return 0;
        // The digits after the first underscore are clamped to 0..3, so a suffix of 5 gives 3,
        // while a suffix that is not a number, such as "1_2", gives 0.
        try { return Math.max(0, Math.min(3, Integer.parseInt(id.substring(u + 1)))); }
        catch (NumberFormatException e) { return 0; }
    }

    public int num(int indice) {
        if (indice < 1 || indice > hud.length) return 0;
        try {
            // Entries are parsed as doubles and floored, so "2.7" gives 2, "-0.5" gives -1, and
            // text that is not a number gives 0.
            return (int) Math.floor(Double.parseDouble(hud[indice - 1].trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public String txt(int indice) {
        return indice < 1 || indice > hud.length || hud[indice - 1] == null
                ? "" : hud[indice - 1];
    }

    private static String texto(JsonObject js, String chave) {
        JsonElement e = js.get(chave);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static boolean flag(JsonObject js, String chave) {
        JsonElement e = js.get(chave);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static double numero(JsonObject js, String chave, double padrao) {
        JsonElement e = js.get(chave);
        if (e == null || !e.isJsonPrimitive()) return padrao;
        try {
            // Non-numeric strings throw here and fall back to padrao.
            double valor = e.getAsDouble();
            return Double.isFinite(valor) ? valor : padrao;
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    private static float limite(double valor) {
        return (float) Math.max(0, Math.min(1, valor));
    }
}
