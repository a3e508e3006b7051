/*
 * Parses an optional JSON text into fixed tuning values for the swap mechanic and into per-race
 * client colours. Built-in defaults stand in for anything missing or unreadable. The factory de
 * turns text into an instance, or returns PADRAO. The constructor reads the nested objects troca,
 * troca.resquicio, troca.deixa and cliente through the null-tolerant helpers obj, bool, num and
 * lista. It keeps the racas object for later colour lookups by cor and borda. The four-entry
 * tables are read by strength level through de(double[], int), which clamps the index.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.divino.patamar2.FormaII;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

public final class RecorteSaga {

    /**
     * Built from a null root, so every field takes its default; de returns this shared instance
     * for blank, unparsable or non-object text.
     */
    public static final RecorteSaga PADRAO = new RecorteSaga(null);

    public final boolean ativo;

    public final boolean trocaAtiva;

    public final boolean seloTroca;

    public final boolean resquicioAtivo;
    public final double[] animacaoMs;
    public final double[] kiPct;
    public final double[] recargaS;
    public final double[] perdaPct;

    public final double[] resquicioMs;

    public final double resquicioDeslizeMs;

    public final double guardadoS;

    public final double deixaJanelaMs;

    /**
     * Null when the JSON has no racas object; cor then falls back to the form or built-in colours.
     */
    private final JsonObject racas;

    private RecorteSaga(JsonObject raiz) {
        this.ativo = bool(raiz, "ativo", true);
        JsonObject troca = obj(raiz, "troca");
        JsonObject resq = obj(troca, "resquicio");
        JsonObject deixa = obj(troca, "deixa");
        JsonObject cliente = obj(raiz, "cliente");
        this.trocaAtiva = bool(troca, "ativo", true);
        this.seloTroca = bool(cliente, "seloTroca", true);
        // lista keeps four entries: "animacaoMs": [600] gives 600 at every level, [900, 700] gives
        // 900, 700, 700, 700, and a missing or empty array keeps 800, 650, 500, 350.
        this.animacaoMs = lista(troca, "animacaoMs", 800, 650, 500, 350);
        this.kiPct = lista(troca, "kiPct", 8, 7, 6, 5);
        this.recargaS = lista(troca, "recargaS", 20, 16, 12, 8);
        this.perdaPct = lista(troca, "perdaPct", 25, 20, 15, 10);
        this.resquicioAtivo = bool(resq, "ativo", true);
        this.resquicioMs = lista(resq, "cheioMs", 1500, 2000, 3000, 4000);
        this.resquicioDeslizeMs = num(resq, "deslizeMs", 1000);
        this.guardadoS = num(troca, "guardadoS", 30);
        this.deixaJanelaMs = num(deixa, "janelaMs", 400);
        this.racas = obj(raiz, "racas");
    }

    /**
     * Any RuntimeException from the parser on malformed text yields PADRAO instead of propagating,
     * and a top-level array or primitive yields PADRAO too.
     */
    public static RecorteSaga de(String texto) {
        if (texto == null || texto.isBlank()) return PADRAO;
        try {
            JsonElement e = JsonParser.parseString(texto);
            return e.isJsonObject() ? new RecorteSaga(e.getAsJsonObject()) : PADRAO;
        } catch (RuntimeException ign) {
            return PADRAO;
        }
    }

    public int cor(String raca) {
        return cor(raca, "cor", true);
    }

    public int borda(String raca) {
        return cor(raca, "corBorda", false);
    }

    /**
     * The default comes from FormaII.porId(raca) when that finds a form. It is that form's cor or
     * corBorda, or 0xFF7FD4FF if the form's string does not parse. Without a form, the fill
     * defaults to 0xFF7FD4FF and the border to opaque white. A racas.<raca>.cliente.<campo>
     * primitive overrides the default only if hex accepts it.
     */
    private int cor(String raca, String campo, boolean cor) {
        JsonObject r = obj(obj(racas, raca), "cliente");
        FormaII f = FormaII.porId(raca);
        int padrao = f == null ? (cor ? 0xFF7FD4FF : 0xFFFFFFFF)
                : hex(cor ? f.cor : f.corBorda, 0xFF7FD4FF);
        JsonElement e = r == null ? null : r.get(campo);
        return e != null && e.isJsonPrimitive() ? hex(e.getAsString(), padrao) : padrao;
    }

    /**
     * Expects exactly six hex digits after an optional '#' and forces full alpha, so "#1A2B3C"
     * gives 0xFF1A2B3C, while "FFF" or an eight-digit value returns padrao.
     */
    public static int hex(String t, int padrao) {
        if (t == null) return padrao;
        String s = t.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return padrao;
        try {
            return 0xFF000000 | Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return padrao;
        }
    }

    public static JsonObject obj(JsonObject r, String c) {
        JsonElement e = r == null || c == null ? null : r.get(c);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Returns a fresh empty array rather than null, so callers such as lista can test size without
     * a null check.
     */
    public static JsonArray arr(JsonObject r, String c) {
        JsonElement e = r == null ? null : r.get(c);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static boolean bool(JsonObject r, String c, boolean padrao) {
        JsonElement e = r == null ? null : r.get(c);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : padrao;
        } catch (RuntimeException ign) {
            return padrao;
        }
    }

    /**
     * NaN and infinite values are replaced by padrao, and a string that is not a number throws
     * inside getAsDouble and also gives padrao.
     */
    public static double num(JsonObject r, String c, double padrao) {
        JsonElement e = r == null ? null : r.get(c);
        try {
            double v = e != null && e.isJsonPrimitive() ? e.getAsDouble() : padrao;
            return Double.isFinite(v) ? v : padrao;
        } catch (RuntimeException ign) {
            return padrao;
        }
    }

    /**
     * Missing, null or non-primitive entries give an empty string rather than null.
     */
    public static String txt(JsonObject r, String c) {
        JsonElement e = r == null ? null : r.get(c);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
        } catch (RuntimeException ign) {
            return "";
        }
    }

    /**
     * The result always has the same length as the defaults, so JSON entries past that length are
     * ignored. Entries that are not finite numbers keep the default at their position.
     */
    private static double[] lista(JsonObject r, String c, double... padrao) {
        JsonArray a = arr(r, c);
        if (a.size() == 0) return padrao.clone();
        double[] out = Arrays.copyOf(padrao, padrao.length);
        for (int i = 0; i < out.length; i++) {
            // arrays shorter than the defaults repeat their last element
            JsonElement e = a.get(Math.min(i, a.size() - 1));
            try {
                if (e.isJsonPrimitive() && Double.isFinite(e.getAsDouble())) out[i] = e.getAsDouble();
            } catch (RuntimeException ign) {
            }
        }
        return out;
    }

    /**
     * Clamps forca into the table, so negative levels read index 0 and levels past the end read
     * the last entry; forca 7 on a four-entry table reads index 3.
     */
    public double de(double[] tabela, int forca) {
        return tabela[Math.max(0, Math.min(tabela.length - 1, forca))];
    }
}
