/*
 * Turns config numbers into the argument arrays that fill the placeholders of racial tree
 * translation keys. mapa() reads a JSON table from the classpath once and caches it. args() looks
 * a key up in that table, derives the passive id from the key, asks a Fonte for each listed
 * parameter, and formats every value through transformar and formatar for the chosen language.
 * de() supplies a Fonte backed by LinhagemConfig.Valores whose missing values come back as NaN,
 * which formatar prints as "?".
 */
package com.dragonminez.champions.linhagem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LinhagemNumeros {

    public static final String RECURSO =
            "/assets/dragonminez/racial_tree/lang_numeros.json";

    private LinhagemNumeros() {}

    /**
     * One placeholder: the config parameter to read, whether its PvP value is wanted, and one unit
     * per language index. unidade clamps the index, so with two units index 3 uses the second, and
     * no units means "raw".
     */
    public record Arg(String param, boolean pvp, String[] unidades) {
        public String unidade(int idioma) {
            return unidades.length == 0 ? "raw"
                    : unidades[Math.max(0, Math.min(unidades.length - 1, idioma))];
        }
    }

    @FunctionalInterface
    public interface Fonte { double valor(String passiva, String param, boolean pvp); }

    private static final Object[] NADA = new Object[0];
    /**
     * Cached table. Concurrent first calls may each read the resource, and the last assignment
     * wins.
     */
    private static volatile Map<String, Arg[]> mapa;

    public static Map<String, Arg[]> mapa() {
        Map<String, Arg[]> m = mapa;
        if (m != null) return m;
        try (InputStream in = LinhagemNumeros.class.getResourceAsStream(RECURSO)) {
            m = in == null ? Map.of() : ler(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception semMapa) {
            // Any read or parse failure, like a missing resource above, caches an empty table, so
            // later calls do not retry the read.
            m = Map.of();
        }
        mapa = m;
        return m;
    }

    /**
     * Expects a top-level object whose "chaves" object maps each key to an array of objects with
     * "p" (param), "m" (mode) and "u" (units). Only mode "pvp" selects PvP, "u" may be absent, and
     * an entry lacking "p" or "m" throws.
     */
    public static Map<String, Arg[]> ler(Reader r) {
        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
        JsonObject chaves = o.getAsJsonObject("chaves");
        Map<String, Arg[]> m = new HashMap<>();
        if (chaves == null) return m;
        for (Map.Entry<String, JsonElement> e : chaves.entrySet()) {
            JsonArray a = e.getValue().getAsJsonArray();
            Arg[] args = new Arg[a.size()];
            for (int i = 0; i < args.length; i++) {
                JsonObject x = a.get(i).getAsJsonObject();
                JsonArray us = x.getAsJsonArray("u");
                String[] u = new String[us == null ? 0 : us.size()];
                for (int k = 0; k < u.length; k++) u[k] = us.get(k).getAsString();
                args[i] = new Arg(x.get("p").getAsString(),
                        "pvp".equals(x.get("m").getAsString()), u);
            }
            m.put(e.getKey(), args);
        }
        return Collections.unmodifiableMap(m);
    }

    public static String passivaDaChave(String chave) {
        if (chave == null || !chave.startsWith("racial_tree.")) return null;
        String[] p = chave.split("\\.");
        // Keys need exactly five dot-separated parts, and the middle three form the passive id:
        // "racial_tree.a.b.c.desc" gives "a.b.c", while four or six parts give null.
        return p.length == 5 ? p[1] + "." + p[2] + "." + p[3] : null;
    }

    public static final String[] IDIOMAS = {"pt_br", "en_us", "es_es", "fr_fr"};

    /**
     * Null, unknown and English codes all land on index 1, en_us. The returned index points into
     * IDIOMAS and into each Arg's units.
     */
    public static int idioma(String codigo) {
        String c = codigo == null ? "" : codigo.toLowerCase(Locale.ROOT);
        if (c.startsWith("pt")) return 0;
        if (c.startsWith("es")) return 2;
        if (c.startsWith("fr")) return 3;
        return 1;
    }

    public static Object[] args(String chave, String idioma, Fonte fonte) {
        return args(mapa(), chave, idioma, fonte);
    }

    public static Object[] args(Map<String, Arg[]> mapa, String chave, String idioma, Fonte fonte) {
        Arg[] a = mapa == null ? null : mapa.get(chave);
        String passiva = passivaDaChave(chave);
        // An unknown key, a key that is not a passive key, or a missing Fonte all yield the shared
        // empty array, so callers get no arguments rather than null.
        if (a == null || a.length == 0 || passiva == null || fonte == null) return NADA;
        int i = idioma(idioma);
        String codigo = IDIOMAS[i];
        Object[] out = new Object[a.length];
        for (int k = 0; k < a.length; k++) {
            out[k] = formatar(fonte.valor(passiva, a[k].param(), a[k].pvp()), a[k].unidade(i), codigo);
        }
        return out;
    }

    /**
     * Every unit works on the absolute value: pct 0.15 gives 15, delta 1.25 gives 25 (distance
     * from 1 as a percent), ms 0.5 gives 500, and ticks 40 gives 2. Null or unknown units pass
     * through unchanged.
     */
    static double transformar(double v, String unidade) {
        return switch (unidade == null ? "raw" : unidade) {
            case "pct" -> Math.abs(v) * 100.0;
            case "delta" -> Math.abs(v - 1.0) * 100.0;
            case "ms" -> Math.abs(v) * 1000.0;
            case "ticks" -> Math.abs(v) / 20.0;
            default -> Math.abs(v);
        };
    }

    public static String formatar(double v, String unidade, String idioma) {
        double x = transformar(v, unidade);
        if (!Double.isFinite(x)) return "?";
        // Rounds to two decimals, then prints whole results without decimals and trims trailing
        // zeros otherwise. For example, 12.5 becomes "12.50" then "12.5", and any language other
        // than English turns it into "12,5".
        double r = Math.round(x * 100.0) / 100.0;
        String s;
        if (Math.abs(r - Math.rint(r)) < 1e-9) {
            s = Long.toString(Math.round(r));
        } else {
            s = String.format(Locale.ROOT, "%.2f", r);
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return idioma(idioma) == 1 ? s : s.replace('.', ',');
    }

    public static Fonte de(LinhagemConfig.Valores v) {
        return (passiva, param, pvp) -> {
            LinhagemConfig.PassivaCfg c = v == null ? null : v.passivas.get(passiva);
            if (c == null) return Double.NaN;
            // The PvP value is used only when it is asked for and present for this parameter;
            // otherwise the PvE value is used, and a missing one becomes NaN.
            Double x = pvp && c.pvp.containsKey(param) ? c.pvp.get(param) : c.pve.get(param);
            return x == null ? Double.NaN : x;
        };
    }
}
