package com.dragonminez.champions.eventoaovivo.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Leitura tolerante do roteiro em JSON (campo ausente ou nulo cai no padrão, objeto nulo é aceito) e
 * achatamento de um estado em chaves "a.b[0].c" → valor.
 */
public final class EvJson {
    private EvJson() {}

    /** O campo existe e não é nulo. */
    public static boolean tem(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    /** O campo como veio (null se ausente). */
    public static JsonElement cru(JsonObject o, String k) {
        return tem(o, k) ? o.get(k) : null;
    }

    public static JsonObject obj(JsonObject o, String k) {
        return tem(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    /** A lista do campo; vazia se ausente ou se não for lista. */
    public static JsonArray lista(JsonObject o, String k) {
        return tem(o, k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static boolean numero(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    /** Número do campo; 0 se ausente ou não numérico. */
    public static double num(JsonObject o, String k) {
        return ou(o, k, 0.0);
    }

    /** Número do campo ou o padrão. */
    public static double ou(JsonObject o, String k, double padrao) {
        JsonElement e = cru(o, k);
        return numero(e) ? e.getAsDouble() : padrao;
    }

    /** Número do campo se houver, senão o padrão. */
    public static double ouSe(JsonObject o, String k, double padrao) {
        return ou(o, k, padrao);
    }

    /** Verdadeiro para true, número diferente de zero ou texto não vazio. */
    public static boolean sim(JsonObject o, String k) {
        JsonElement e = cru(o, k);
        if (e == null || !e.isJsonPrimitive()) return e != null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double v = p.getAsDouble();
            return v != 0 && !Double.isNaN(v);
        }
        return !p.getAsString().isEmpty();
    }

    public static String texto(JsonObject o, String k) {
        return texto(o, k, null);
    }

    public static String texto(JsonObject o, String k, String padrao) {
        JsonElement e = cru(o, k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
    }

    public static double[] vetor(JsonObject o, String k) {
        return vetor(cru(o, k));
    }

    /** Lista de números → vetor; um número só → vetor de 1; o resto → null. */
    public static double[] vetor(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (numero(e)) return new double[]{e.getAsDouble()};
        if (!e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) {
            if (!numero(a.get(i))) return null;
            v[i] = a.get(i).getAsDouble();
        }
        return v;
    }

    /** Mapa ordenado de pares chave, valor. */
    public static Map<String, Object> mapa(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /** Junta prefixo e chave com ponto (sem prefixo, só a chave). */
    public static String p(String pr, String k) {
        return pr == null || pr.isEmpty() ? k : pr + "." + k;
    }

    /**
     * Achata um valor sob o prefixo: mapas viram "pr.k", vetores e listas "pr[i]", JSON segue a mesma
     * regra; valores nulos ficam de fora.
     */
    public static void achatar(String pr, Object v, Map<String, Object> o) {
        if (v == null) return;
        if (v instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) achatar(p(pr, String.valueOf(e.getKey())), e.getValue(), o);
        } else if (v instanceof double[] d) {
            for (int i = 0; i < d.length; i++) o.put(pr + "[" + i + "]", d[i]);
        } else if (v instanceof List<?> l) {
            for (int i = 0; i < l.size(); i++) achatar(pr + "[" + i + "]", l.get(i), o);
        } else if (v instanceof JsonElement j) {
            achatarJson(pr, j, o);
        } else {
            o.put(pr, v);
        }
    }

    /** Achata JSON: objeto → "pr.k", lista → "pr[i]", primitivo → número, booleano ou texto. */
    public static void achatarJson(String pr, JsonElement e, Map<String, Object> o) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) achatarJson(p(pr, x.getKey()), x.getValue(), o);
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) achatarJson(pr + "[" + i + "]", a.get(i), o);
        } else {
            JsonPrimitive p = e.getAsJsonPrimitive();
            o.put(pr, p.isNumber() ? (Object) p.getAsDouble() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString());
        }
    }
}
