/*
 * Tolerant readers over Gson trees. Each getter takes an object and a key. It falls back to a
 * caller default or an empty value when the object is null, the key is absent, the value is JSON
 * null or the conversion throws. objeto is the helper that rejects bad input, and GSON is the
 * shared writer behind texto.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helpers de leitura tolerantes para arquivos JSON: nunca lançam por campo ausente ou tipo errado.
 */
public final class Json {

    private Json() {
    }

    /**
     * Pretty printing keeps saved files readable, and with HTML escaping off, characters such as <
     * and = are written literally instead of as unicode escapes.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static JsonObject objeto(String texto) {
        // A null text is read as an empty object. Malformed JSON makes Gson throw, and valid JSON
        // that is not an object, such as an array, is rejected below.
        JsonElement e = JsonParser.parseString(texto == null ? "{}" : texto);
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("o arquivo não é um objeto JSON");
        }
        return e.getAsJsonObject();
    }

    public static String texto(JsonElement e) {
        return GSON.toJson(e);
    }

    public static String str(JsonObject o, String k, String padrao) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            // getAsString also turns numbers and booleans into text, so 12 becomes "12". An object
            // or array throws and is caught into the default.
            return e == null || e.isJsonNull() ? padrao : e.getAsString();
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    public static int inteiro(JsonObject o, String k, int padrao) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? padrao : e.getAsInt();
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    public static long longo(JsonObject o, String k, long padrao) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            return e == null || e.isJsonNull() ? padrao : e.getAsLong();
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    public static boolean bool(JsonObject o, String k, boolean padrao) {
        try {
            JsonElement e = o == null ? null : o.get(k);
            // Gson reads a non-boolean primitive by parsing its text, so "true" gives true and
            // anything else, including 1, gives false rather than the default.
            return e == null || e.isJsonNull() ? padrao : e.getAsBoolean();
        } catch (RuntimeException ignored) {
            return padrao;
        }
    }

    public static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // Unlike arr, a missing or non-object value gives null, so callers must check before
        // reading from it.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        // The empty array returned for a missing key is new and not attached to o, so adding to it
        // leaves the object unchanged.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /**
     * Lê uma lista de strings sem lançar nunca: o campo pode estar ausente, ser uma string
     * única ou um array. Elementos nulos do array são ignorados.
     */
    public static List<String> textos(JsonObject o, String k) {
        List<String> r = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) {
            return r;
        }
        try {
            if (e.isJsonArray()) {
                for (JsonElement x : e.getAsJsonArray()) {
                    if (x != null && !x.isJsonNull()) {
                        // An object or array element throws here. The catch keeps the strings read
                        // before it, so ["a", {}, "b"] gives [a].
                        r.add(x.getAsString());
                    }
                }
            } else {
                r.add(e.getAsString());
            }
        } catch (RuntimeException ignored) {
            // tipo inesperado: segue com o que conseguiu ler
        }
        return r;
    }

    public static JsonArray lista(List<String> l) {
        JsonArray a = new JsonArray();
        if (l != null) {
            for (String s : l) {
                // Gson stores a null entry as JSON null, which textos skips when reading it back.
                a.add(s);
            }
        }
        return a;
    }

    public static UUID uuid(JsonObject o, String k) {
        String s = str(o, k, "");
        if (s.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Número grande lido do texto do campo; zero quando ausente ou inválido. */
    public static BigInteger grande(JsonObject o, String k) {
        // An absent or null field defaults to "0". Text such as "1.5" or "abc" fails BigInteger
        // and also gives ZERO.
        String s = str(o, k, "0");
        try {
            return new BigInteger(s.trim());
        } catch (RuntimeException ignored) {
            return BigInteger.ZERO;
        }
    }
}
