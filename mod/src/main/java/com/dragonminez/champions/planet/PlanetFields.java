/*
 * Edits a config object's public instance field by name from text, converting the value to that
 * field's type and reporting OK, INVALID or UNKNOWN. Static, final or unsupported-type fields
 * count as UNKNOWN; null arguments and unparsable values count as INVALID.
 */
package com.dragonminez.champions.planet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/** Reflective key/value editing for the planet's JSON configs. */
public final class PlanetFields {

    private PlanetFields() {}

    /** Set a public numeric/boolean/string field by name. Returns OK / INVALID / UNKNOWN. */
    public static String set(Object config, String key, String value) {
        if (config == null || key == null || value == null) return "INVALID";
        Field field;
        try {
            // getField finds only public fields, inherited ones included; trimming lets " scale "
            // match scale.
            field = config.getClass().getField(key.trim());
        } catch (NoSuchFieldException absent) {
            return "UNKNOWN";
        }
        if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
            return "UNKNOWN";
        }
        String v = value.trim();
        try {
            Class<?> type = field.getType();
            if (type == double.class) { field.setDouble(config, Double.parseDouble(v)); return "OK"; }
            if (type == int.class) { field.setInt(config, Integer.parseInt(v)); return "OK"; }
            if (type == long.class) { field.setLong(config, Long.parseLong(v)); return "OK"; }
            if (type == boolean.class) { field.setBoolean(config, bool(v)); return "OK"; }
            if (type == String.class) { field.set(config, v); return "OK"; }
            // Boxed types such as Integer land here, since only exact primitive classes and String
            // match.
            return "UNKNOWN";
        } catch (ReflectiveOperationException | RuntimeException invalid) {
            // Catches NumberFormatException from the parsers and the IllegalArgumentException
            // thrown by bool.
            return "INVALID";
        }
    }

    static boolean bool(String v) {
        // "ON" folds to "on" and gives true, while "yes" matches nothing and throws.
        String s = v.toLowerCase(Locale.ROOT);
        if (s.equals("true") || s.equals("on") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("off") || s.equals("0")) return false;
        throw new IllegalArgumentException(v);
    }
}
