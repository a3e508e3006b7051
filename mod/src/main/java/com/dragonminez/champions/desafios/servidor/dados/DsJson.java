/*
 * Lenient readers over Gson trees. Each getter takes an object, a key and a default, and returns
 * the default when the object is null, the key is absent, the value is JSON null, the shape is
 * wrong or the conversion throws, so the config factories never fail on bad input. The array and
 * map readers drop or replace bad entries, faixa clamps values, and copia deep-copies.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.dragonminez.champions.desafios.comum.DsCores;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DsJson {

    private DsJson() {
    }

    /**
     * Null text, top levels that are not objects and syntax errors all yield a new empty object.
     */
    public static JsonObject parse(String texto) {
        try {
            JsonElement e = JsonParser.parseString(texto == null ? "" : texto);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignorado) {
            return new JsonObject();
        }
    }

    public static boolean tem(JsonObject o, String k) {
        // An explicit JSON null counts as absent, so it falls back to the default just as a
        // missing key does.
        return o != null && k != null && o.has(k) && !o.get(k).isJsonNull();
    }

    public static String str(JsonObject o, String k, String d) {
        try {
            return tem(o, k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    public static int i(JsonObject o, String k, int d) {
        try {
            // Numbers are rounded, so 2.5 gives 3. A numeric string such as "7" also parses, while
            // non-numeric text gives the default.
            return tem(o, k) && o.get(k).isJsonPrimitive() ? (int) Math.round(o.get(k).getAsDouble()) : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    public static long l(JsonObject o, String k, long d) {
        try {
            // Unlike i, this reads the long directly, with no rounding step.
            return tem(o, k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    public static double d(JsonObject o, String k, double d) {
        try {
            if (!tem(o, k) || !o.get(k).isJsonPrimitive()) return d;
            double v = o.get(k).getAsDouble();
            // NaN and infinities are replaced by the default.
            return Double.isFinite(v) ? v : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    public static float f(JsonObject o, String k, float d) {
        // Delegates to d, so it has the same fallbacks, and then narrows the result to float.
        return (float) d(o, k, d);
    }

    public static boolean b(JsonObject o, String k, boolean d) {
        try {
            // A non-boolean primitive, such as a number or any text other than "true", is read as
            // false instead of taking the default.
            return tem(o, k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : d;
        } catch (RuntimeException e) {
            return d;
        }
    }

    public static JsonObject obj(JsonObject o, String k) {
        // Returns the child object itself, so changes to it show up in the parent. A missing child
        // gives a fresh empty object.
        return tem(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    public static JsonArray arr(JsonObject o, String k) {
        return tem(o, k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    public static int cor(JsonObject o, String k, int d) {
        // Passes null to DsCores.hex when the key is absent or not a primitive.
        return DsCores.hex(str(o, k, null), d);
    }

    /**
     * Array entries that are not primitive are skipped. A single primitive given in place of an
     * array becomes a one-item list, so "a" yields ["a"].
     */
    public static List<String> strs(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : arr(o, k)) {
            if (e != null && e.isJsonPrimitive()) l.add(e.getAsString());
        }
        if (l.isEmpty() && tem(o, k) && o.get(k).isJsonPrimitive()) l.add(o.get(k).getAsString());
        return Collections.unmodifiableList(l);
    }

    public static double[] doubles(JsonObject o, String k, double[] d) {
        double[] p = d == null ? new double[0] : d;
        JsonArray a = arr(o, k);
        // A missing or empty array returns a copy of the default, so callers never hold the shared
        // default array.
        if (a.size() == 0) return p.clone();
        double[] r = new double[a.size()];
        for (int i = 0; i < r.length; i++) {
            try {
                r[i] = a.get(i).getAsDouble();
            } catch (RuntimeException e) {
                // A bad element takes the default at the same index, or 0.0 past the default's
                // end. For example, default {1, 2} with input [5, "x", "y"] gives [5, 2, 0]. The
                // result's length follows the input, not the default.
                r[i] = i < p.length ? p[i] : 0.0;
            }
            if (!Double.isFinite(r[i])) r[i] = i < p.length ? p[i] : 0.0;
        }
        return r;
    }

    public static int[] ints(JsonObject o, String k, int[] d) {
        int[] p = d == null ? new int[0] : d;
        JsonArray a = arr(o, k);
        if (a.size() == 0) return p.clone();
        int[] r = new int[a.size()];
        for (int i = 0; i < r.length; i++) {
            try {
                r[i] = (int) Math.round(a.get(i).getAsDouble());
            } catch (RuntimeException e) {
                r[i] = i < p.length ? p[i] : 0;
            }
        }
        return r;
    }

    /**
     * Only weights above zero after rounding are kept. For example, {"a": 2.4, "b": 0, "c": "z"}
     * gives {a=2}.
     */
    public static Map<String, Integer> pesos(JsonObject o, String k) {
        Map<String, Integer> m = new LinkedHashMap<>();
        JsonObject p = obj(o, k);
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            try {
                int v = (int) Math.round(e.getValue().getAsDouble());
                if (v > 0) m.put(e.getKey(), v);
            } catch (RuntimeException ignorado) {
            }
        }
        return Collections.unmodifiableMap(m);
    }

    public static Map<String, List<String>> listas(JsonObject o, String k) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        JsonObject p = obj(o, k);
        // Each key is read through strs, so it accepts either an array or a single value.
        for (String chave : p.keySet()) m.put(chave, strs(p, chave));
        return Collections.unmodifiableMap(m);
    }

    public static double faixa(double v, double min, double max) {
        // A non-finite input, including positive infinity, returns min rather than being clamped.
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : min;
    }

    public static int faixa(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    public static JsonObject copia(JsonObject o) {
        // A deep copy, so later edits to the source never reach the stored bruto.
        return o == null ? new JsonObject() : o.deepCopy();
    }
}
