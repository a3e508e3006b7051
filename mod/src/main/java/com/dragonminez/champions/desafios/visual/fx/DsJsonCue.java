package com.dragonminez.champions.desafios.visual.fx;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Utilitario para ler o bloco {@code extra} (uma {@link com.google.gson.JsonObject} serializada em
 * {@link DsCue#extra()}) e montar textos via chaves de traducao (i18n).
 *
 * <p>{@code argumentos} sao uma lista de valores que podem ser LITERAIS ("13") ou CHAVES
 * de traducao (prefixos "ds.", "dsc." e "dsv.", detectadas via {@link #ehChave(String)}).
 */

public final class DsJsonCue {
    private DsJsonCue() {}

    /** O JSON extra do cue (ou vazio se nulo). */
    public static JsonObject extra(DsCue c) {
        // A null cue yields an empty object.
        return objeto(c == null ? "" : c.extra());
    }

    /** Faz o parse do campo {@code extra} (pode ser vazio/invalido -> objeto vazio). */
    public static JsonObject objeto(String json) {
        // A fresh empty object is returned each time, so callers may add to the result.
        if (json == null || json.isBlank()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as an array or primitive, also gives an empty
            // object.
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    // --- leitores seguros (fallback quando a chave nao existe ou e invalida) ---
    public static String s(JsonObject o, String k, String padrao) {
        // A JSON null counts as missing, while numbers and booleans come back as their text.
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : padrao; } catch (RuntimeException e) { return padrao; }
    }
    public static int i(JsonObject o, String k, int padrao) {
        // Failed conversions, including JSON null or a non-numeric string, return padrao. A
        // numeric string such as "12" is parsed.
        try { return o.has(k) ? o.get(k).getAsInt() : padrao; } catch (RuntimeException e) { return padrao; }
    }
    public static double d(JsonObject o, String k, double padrao) {
        try { return o.has(k) ? o.get(k).getAsDouble() : padrao; } catch (RuntimeException e) { return padrao; }
    }
    public static boolean b(JsonObject o, String k, boolean padrao) {
        // A string value never falls back to padrao: anything but "true" (in any case) reads as
        // false.
        try { return o.has(k) ? o.get(k).getAsBoolean() : padrao; } catch (RuntimeException e) { return padrao; }
    }
    public static List<String> lista(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        try {
            // An element that cannot be read as a string stops the loop, but elements read before
            // it are kept.
            if (o.has(k) && o.get(k).isJsonArray())
                for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsString());
        } catch (RuntimeException ignored) {}
        return l;
    }

    /** Estilo padrao dos textos (fonte do tema). */
    public static Style estilo() { return Style.f_131099_.m_131150_(ChampionsMenuTheme.font()); }

    /** Traduz {@code chave} com `args` (lista/objeto/valor) via i18n e devolve o texto estilizado. */
    public static MutableComponent texto(String chave, JsonElement args) {
        // A null key is replaced by an empty key.
        return Component.m_237110_(chave == null ? "" : chave, argumentos(args)).m_130948_(estilo());
    }

    /** Atalho: `args` como string JSON (invalida -> sem argumentos). */
    public static MutableComponent texto(String chave, String argsJson) {
        JsonElement e = null;
        if (argsJson != null && !argsJson.isBlank()) {
            // Invalid JSON is ignored, and the text is built with no arguments.
            try { e = JsonParser.parseString(argsJson); } catch (RuntimeException ignored) {}
        }
        return texto(chave, e);
    }

    /**
     * Converte `argumentos` (lista/objeto/valor) nos args que o {@code Component.m_237110_} espera:
     * literal vira texto, chave de traducao vira {@code Component} traduzivel,
     * e numero vira string limpa (12 -> "12", 13.0 -> "13", 1.25 -> "1.3").
     */
    public static Object[] argumentos(JsonElement args) {
        List<Object> r = new ArrayList<>();
        if (args == null || args.isJsonNull()) return new Object[0];
        if (args.isJsonArray()) for (JsonElement e : args.getAsJsonArray()) r.add(valor(e));
        else if (args.isJsonObject()) for (Map.Entry<String, JsonElement> e : args.getAsJsonObject().entrySet()) r.add(valor(e.getValue()));
        else r.add(valor(args));
        return r.toArray();
    }

    /** Um valor de argumento: numero sem casas ou com uma casa decimal, texto literal, ou chave de traducao. */
    private static Object valor(JsonElement e) {
        try {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                double v = e.getAsDouble();
                // Locale.ROOT keeps '.' as the separator. For example, 12 gives "12", 13.0 gives
                // "13", 1.25 gives "1.3".
                return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
            }
            if (e.isJsonPrimitive()) {
                String s = e.getAsString();
                if (ehChave(s)) return Component.m_237115_(s); // chave de traducao -> Component traduzivel
                return s;
            }
            // Only the first element of a nested array is used; an empty array gives "".
            if (e.isJsonArray()) { JsonArray a = e.getAsJsonArray(); return a.isEmpty() ? "" : valor(a.get(0)); }
        } catch (RuntimeException ignored) {}
        // Objects, JSON null and failed reads all become an empty string.
        return "";
    }

    /** True se `s` e uma chave de traducao do mod que existe no idioma atual. */
    public static boolean ehChave(String s) {
        // A key missing from the current language is treated as literal text and shown as written.
        // The cheap prefix and space checks run before the lookup.
        return s != null && (s.startsWith("ds.") || s.startsWith("dsc.") || s.startsWith("dsv."))
                && s.indexOf(' ') < 0 && I18n.m_118936_(s);
    }
}
