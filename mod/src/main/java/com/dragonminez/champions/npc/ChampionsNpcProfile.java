/*
 * Holds one Champions NPC's display and combat settings as a record. Its compact constructor
 * trims, defaults and clamps every field, so each instance carries usable values whatever it was
 * given. The kiMoves text is kept raw and only becomes typed KiMove entries when parsedMoves is
 * called, which drops bad tokens instead of failing. Small static helpers do the text, number and
 * color cleanup for both steps.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record ChampionsNpcProfile(
        String name,
        String model,
        String texture,
        int battlePower,
        double health,
        double kiDamage,
        double movementSpeed,
        double meleeDamage,
        double defense,
        int aiTier,
        String kiMoves,
        boolean noRanged
) {
    public static final String DEFAULT_MODEL = "dragonminez:geo/entity/enemies/robotxv.geo.json";
    public static final String DEFAULT_TEXTURE = "dragonminez:textures/entity/enemies/robotxv.png";
    public static final String DEFAULT_KI_MOVES = "GENERIC_KI_WAVE:70:1.0";

    /**
     * A non-finite double falls back to the default stat rather than to a bound: a NaN health
     * becomes 300, while 1e40 becomes Float.MAX_VALUE. A blank name, model or texture takes its
     * default, but a blank kiMoves stays empty and later parses to no moves.
     */
    public ChampionsNpcProfile {
        name = limit(text(name, "DMZ Fighter"), 64);
        model = limit(text(model, DEFAULT_MODEL), 192);
        texture = limit(text(texture, DEFAULT_TEXTURE), 192);
        battlePower = clamp(battlePower, 1, Integer.MAX_VALUE);
        health = clampFinite(health, 1.0D, Float.MAX_VALUE, 300.0D);
        kiDamage = clampFinite(kiDamage, 0.0D, Float.MAX_VALUE, 20.0D);
        movementSpeed = clampFinite(movementSpeed, 0.01D, 4.0D, 0.25D);
        meleeDamage = clampFinite(meleeDamage, 0.0D, Float.MAX_VALUE, 15.0D);
        defense = clampFinite(defense, 0.0D, Float.MAX_VALUE, 0.0D);
        aiTier = clamp(aiTier, 1, 3);
        kiMoves = limit(kiMoves == null ? "" : kiMoves.trim(), 1024);
    }

    public static ChampionsNpcProfile defaults(String name) {
        return new ChampionsNpcProfile(
                name,
                DEFAULT_MODEL,
                DEFAULT_TEXTURE,
                20,
                300.0D,
                20.0D,
                0.25D,
                15.0D,
                0.0D,
                2,
                DEFAULT_KI_MOVES,
                false
        );
    }

    /**
     * Reads comma-separated tokens of the form TYPE:cooldown:size:color and keeps at most 16. The
     * default "GENERIC_KI_WAVE:70:1.0" yields type GENERIC_KI_WAVE, cooldown 70, size 1.0 and
     * color 0xFFFFFFFF, because the fourth part is absent. A missing or unparsable cooldown
     * becomes 60 and is then clamped to 1..72000. Size is clamped to 0.05..16.
     */
    public List<KiMove> parsedMoves() {
        if (noRanged) return List.of();
        List<KiMove> parsed = new ArrayList<>();
        for (String token : kiMoves.split(",")) {
            if (parsed.size() >= 16) break;
            // The -1 limit keeps empty trailing fields, so "GENERIC_KI_WAVE:" gives an empty
            // cooldown part, which parseInt turns into 60.
            String[] parts = token.trim().split(":", -1);
            if (parts.length == 0 || parts[0].isBlank()) continue;
            try {
                // An unknown skill name makes valueOf throw IllegalArgumentException, and the
                // catch drops only that token.
                DBSagasEntity.KiSkillType type = DBSagasEntity.KiSkillType.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
                int cooldown = parts.length > 1 ? parseInt(parts[1], 60) : 60;
                float size = parts.length > 2
                        ? (float) clampFinite(parseDouble(parts[2], 1.0D), 0.05D, 16.0D, 1.0D)
                        : 1.0F;
                int color = parts.length > 3 ? parseColor(parts[3]) : 0xFFFFFFFF;
                parsed.add(new KiMove(type, clamp(cooldown, 1, 72000), size, color));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(parsed);
    }

    public record KiMove(DBSagasEntity.KiSkillType type, int cooldown, float size, int color) {
    }

    /**
     * Scales each RGB channel by the factor, clamped to 0..1, and drops any alpha bits, so
     * 0x804020 at 0.5 gives 0x402010.
     */
    static int darken(int rgb, float factor) {
        float f = Math.max(0.0F, Math.min(1.0F, factor));
        int r = Math.round(((rgb >> 16) & 0xFF) * f);
        int g = Math.round(((rgb >> 8) & 0xFF) * f);
        int b = Math.round((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Any six-digit hex string, with or without '#', is read as hex, so "123456" gives 0x123456.
     * Anything else is tried as decimal, so "255" gives 0x0000FF. Parsed values are masked to 24
     * bits, so none of them can equal the failure result 0xFFFFFFFF.
     */
    private static int parseColor(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith("#")) value = value.substring(1);
        try {
            return Integer.parseInt(value, value.matches("(?i)[0-9a-f]{6}") ? 16 : 10) & 0x00FFFFFF;
        } catch (NumberFormatException ignored) {
            return 0xFFFFFFFF;
        }
    }

    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        try {
            return Double.parseDouble(raw.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String text(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static String limit(String value, int maximum) {
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clampFinite(double value, double minimum, double maximum, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }
}
