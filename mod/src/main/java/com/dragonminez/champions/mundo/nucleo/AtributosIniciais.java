/*
 * Works out six starting stat values as decimal strings. For each stat, a valid non-negative
 * number from the override map wins; otherwise the value parsed from the script text is used, or
 * else the fixed default. The result records where the values came from and keeps the STATS order.
 */
package com.dragonminez.champions.mundo.nucleo;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AtributosIniciais {

    public static final String[] STATS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

    public static final String PADRAO = "990";

    /**
     * Matches one setStat call on a braced variable with a quoted stat name and an unsigned number
     * of up to 30 digits; find() lets the call sit anywhere inside a line.
     */
    private static final Pattern SET_STAT = Pattern.compile(
            "CcNumeric\\.setStat\\(\\s*\\{_[A-Za-z0-9_]+\\}\\s*,\\s*\"(STR|SKP|RES|VIT|PWR|ENE)\"\\s*,\\s*\"(\\d{1,30})\"\\s*\\)");

    private AtributosIniciais() {}

    public static Map<String, String> doSkript(String texto) {
        if (texto == null) return null;
        Map<String, String> out = new LinkedHashMap<>();
        for (String linha : texto.split("\\R")) {
            String l = linha.strip();
            if (l.startsWith("#")) continue;
            Matcher m = SET_STAT.matcher(l);
            // putIfAbsent keeps the first call for each stat, and the BigInteger round-trip drops
            // leading zeros, so "007" is stored as "7".
            if (m.find()) out.putIfAbsent(m.group(1), new BigInteger(m.group(2)).toString());
        }
        // Only accepted when every stat was found
        for (String s : STATS) if (!out.containsKey(s)) return null;
        return ordenado(out);
    }

    public static Resolvido resolver(Map<String, String> override, String textoSkript) {
        Map<String, String> sk = doSkript(textoSkript);
        Map<String, String> out = new LinkedHashMap<>();
        String fonte = sk != null ? "skript" : "padrao";
        boolean usouOverride = false;
        for (String s : STATS) {
            String v = override == null ? null : valido(override.get(s));
            if (v != null) {
                out.put(s, v);
                usouOverride = true;
            } else {
                out.put(s, sk != null ? sk.get(s) : PADRAO);
            }
        }
        // Example: an override for STR only, plus a complete script, gives the source
        // "config+skript"; with no usable override the source is "skript" or "padrao".
        return new Resolvido(out, usouOverride ? "config" + (sk != null ? "+skript" : "") : fonte);
    }

    public record Resolvido(Map<String, String> valores, String fonte) {}

    private static String valido(String v) {
        if (v == null) return null;
        try {
            BigInteger b = new BigInteger(v.strip());
            return b.signum() >= 0 ? b.toString() : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> ordenado(Map<String, String> m) {
        Map<String, String> o = new LinkedHashMap<>();
        for (String s : STATS) o.put(s, m.get(s));
        return o;
    }
}
