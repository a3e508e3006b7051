/*
 * Provides lenient accessors over Gson trees. Missing keys, JSON nulls and wrong types read as
 * null, NaN or a caller default instead of throwing. numero and verdade define how strings,
 * booleans and numbers coerce, and num, numOu, texto and textoOu build on them. numerosProntos
 * rewrites a tree once so that every number is a plain double.
 */
package com.dragonminez.champions.transformation.motor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LazilyParsedNumber;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TfJson {

    private TfJson() {}


    /**
     * Returns null for a non-object holder, an absent key, or an explicit JSON null.
     */
    public static JsonElement get(JsonElement o, String k) {
        if (o == null || !o.isJsonObject()) return null;
        JsonElement v = o.getAsJsonObject().get(k);
        return (v == null || v.isJsonNull()) ? null : v;
    }

    public static boolean tem(JsonElement o, String k) {
        return get(o, k) != null;
    }

    /**
     * Unlike tem, this is true for a key whose value is JSON null.
     */
    public static boolean definido(JsonElement o, String k) {
        return o != null && o.isJsonObject() && o.getAsJsonObject().has(k);
    }

    public static JsonObject obj(JsonElement o, String k) {
        JsonElement v = get(o, k);
        return (v != null && v.isJsonObject()) ? v.getAsJsonObject() : null;
    }

    public static JsonArray lista(JsonElement o, String k) {
        JsonElement v = get(o, k);
        return (v != null && v.isJsonArray()) ? v.getAsJsonArray() : null;
    }

    public static boolean ehNumero(JsonElement v) {
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber();
    }

    public static boolean ehTexto(JsonElement v) {
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString();
    }

    public static boolean ehBool(JsonElement v) {
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean();
    }

    public static boolean ehLista(JsonElement v) {
        return v != null && v.isJsonArray();
    }

    public static boolean ehObjeto(JsonElement v) {
        return v != null && v.isJsonObject();
    }

    public static boolean ehFalso(JsonElement v) {
        return ehBool(v) && !v.getAsBoolean();
    }


    /**
     * Coercion rules: NaN for null, objects, arrays and unparseable text. Booleans become 1 or 0.
     * Strings are stripped first, so "  2.5 " gives 2.5, "" gives 0.0, and "abc" gives NaN.
     */
    public static double numero(JsonElement v) {
        if (v == null || v.isJsonNull()) return Double.NaN;
        if (!v.isJsonPrimitive()) return Double.NaN;
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isNumber()) return p.getAsDouble();
        if (p.isBoolean()) return p.getAsBoolean() ? 1.0 : 0.0;
        String s = p.getAsString().strip();
        if (s.isEmpty()) return 0.0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ignorado) {
            return Double.NaN;
        }
    }

    /**
     * Only an absent key yields padrao. A present but unparseable value yields NaN.
     */
    public static double num(JsonElement o, String k, double padrao) {
        JsonElement v = get(o, k);
        return v == null ? padrao : numero(v);
    }

    public static double num(JsonElement o, String k) {
        return num(o, k, Double.NaN);
    }

    /**
     * Any falsy value falls back to padrao, including an absent key, 0, "" and false. So a stored
     * 0 with padrao 5 returns 5.
     */
    public static double numOu(JsonElement o, String k, double padrao) {
        JsonElement v = get(o, k);
        return verdade(v) ? numero(v) : padrao;
    }

    public static double ou0(double v) {
        return (v != 0.0 && !Double.isNaN(v)) ? v : 0.0;
    }


    /**
     * Objects and arrays are always true, even when empty. Strings are true whenever non-empty, so
     * "0" and "false" count as true. A NaN number is false.
     */
    public static boolean verdade(JsonElement v) {
        if (v == null || v.isJsonNull()) return false;
        if (!v.isJsonPrimitive()) return true;
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d != 0.0 && !Double.isNaN(d);
        }
        return !p.getAsString().isEmpty();
    }

    public static boolean verdade(JsonElement o, String k) {
        return verdade(get(o, k));
    }


    public static String texto(JsonElement o, String k, String padrao) {
        JsonElement v = get(o, k);
        return ehTexto(v) ? v.getAsString() : padrao;
    }

    public static String texto(JsonElement o, String k) {
        return texto(o, k, null);
    }

    /**
     * A truthy non-string comes back as its JSON text. For example, true becomes "true".
     */
    public static String textoOu(JsonElement o, String k, String padrao) {
        JsonElement v = get(o, k);
        if (!verdade(v)) return padrao;
        return ehTexto(v) ? v.getAsString() : v.toString();
    }

    /**
     * Non-numeric entries become NaN rather than being dropped, so indices line up with the array.
     */
    public static double[] vetor(JsonElement v) {
        if (v == null || !v.isJsonArray()) return null;
        JsonArray a = v.getAsJsonArray();
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = numero(a.get(i));
        return out;
    }

    /**
     * Wraps a single value into a one-element list, so callers can treat "x" and ["x"] alike.
     */
    public static List<JsonElement> concat(JsonElement v) {
        List<JsonElement> out = new ArrayList<>();
        if (v == null || v.isJsonNull()) return out;
        if (v.isJsonArray()) {
            for (JsonElement x : v.getAsJsonArray()) out.add(x);
        } else {
            out.add(v);
        }
        return out;
    }

    public static int tamanho(JsonElement v) {
        return (v != null && v.isJsonArray()) ? v.getAsJsonArray().size() : 0;
    }


    /**
     * Walks the tree with an explicit stack, so deep nesting does not consume call stack. It
     * replaces text-backed Gson numbers with double primitives in place, so later reads get a
     * ready double. The root itself is never replaced, only its children.
     */
    public static void numerosProntos(JsonElement raiz) {
        java.util.ArrayDeque<JsonElement> pilha = new java.util.ArrayDeque<>();
        if (raiz != null) pilha.push(raiz);
        while (!pilha.isEmpty()) {
            JsonElement el = pilha.pop();
            if (el.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    JsonElement p = pronto(v);
                    // A replaced value is a primitive, so only unchanged containers need to be
                    // pushed for later visits.
                    if (p != v) e.setValue(p);
                    else if (v.isJsonObject() || v.isJsonArray()) pilha.push(v);
                }
            } else if (el.isJsonArray()) {
                JsonArray a = el.getAsJsonArray();
                for (int i = 0; i < a.size(); i++) {
                    JsonElement v = a.get(i);
                    JsonElement p = pronto(v);
                    if (p != v) a.set(i, p);
                    else if (v.isJsonObject() || v.isJsonArray()) pilha.push(v);
                }
            }
        }
    }

    /**
     * Returns the same instance unless a conversion happened. Callers rely on that identity to
     * decide whether to write back.
     */
    static JsonElement pronto(JsonElement v) {
        if (v == null || !v.isJsonPrimitive()) return v;
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isNumber() && p.getAsNumber() instanceof LazilyParsedNumber) {
            return new JsonPrimitive(p.getAsDouble());
        }
        return v;
    }

    /**
     * Builds the array form that vetor reads back.
     */
    public static JsonArray json(double[] v) {
        JsonArray a = new JsonArray();
        for (double x : v) a.add(x);
        return a;
    }
}
