/*
 * Shared helpers for the visual API classes: argument checks, lookups of the running server and of
 * players by name, and the single builder that turns API arguments into a ChampionsVisualData
 * entry with an absolute expiry time.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

final class VisualApiSupport {
    /**
     * The whole id must match: a lowercase namespace of 1 to 32 characters, a colon, and a path of
     * 1 to 64 characters that may also contain slashes. For example, "dragonminez:hud/boss"
     * passes, while "Dragonminez:hud" and "hud" fail.
     */
    private static final Pattern NAMESPACED_ID = Pattern.compile(
            "[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,63}");

    private VisualApiSupport() {
    }

    static MinecraftServer server() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    static ServerPlayer player(String name) {
        return ChampionsVisualService.player(name);
    }

    static boolean valid(String player, String id) {
        return player != null && !player.isBlank() && validId(id);
    }

    static boolean validId(String id) {
        return id != null && NAMESPACED_ID.matcher(id).matches();
    }

    static boolean validDimension(String dimension) {
        return dimension != null && !dimension.isBlank() && dimension.length() <= 128
                && dimension.indexOf('\0') < 0;
    }

    static boolean validText(String value) {
        return validText(value, 256);
    }

    static boolean validText(String value, int maxLength) {
        // An empty string passes; only null, text longer than maxLength, or text containing a NUL
        // character is rejected.
        return value != null && value.length() <= maxLength && value.indexOf('\0') < 0;
    }

    static boolean validNormalized(double value) {
        return finite(value) && value >= 0D && value <= 1D;
    }

    static boolean validIntensity(double value) {
        return validNormalized(value);
    }

    static boolean finite(double value) {
        return Double.isFinite(value);
    }

    static boolean finiteCoordinates(double x, double y, double z) {
        return finite(x) && finite(y) && finite(z);
    }

    static boolean validScale(double value) {
        return finite(value) && value >= 0.1D && value <= 8D;
    }

    static boolean validDuration(int ticks) {
        // Accepts 0 to 72000 ticks inclusive. 72000 ticks is one hour at 20 ticks per second, and
        // 0 means the entry never expires.
        return ticks >= 0 && ticks <= 72_000;
    }

    static boolean validTextStyle(String style) {
        if (style == null) {
            return false;
        }
        String normalized = style.trim().toUpperCase(Locale.ROOT);
        return normalized.equals("NONE") || normalized.equals("NATIVE_SHADOW")
                || normalized.equals("OUTLINE");
    }

    /**
     * Argument order follows the ChampionsVisualData constructor, except that kind comes before
     * id. The tick count is kept as given alongside the derived expiry; for example, ticks 100
     * gives an expiry 5000 ms after the current time.
     */
    static ChampionsVisualData make(ChampionsVisualData.Kind kind, String id, String text, String title,
                                    String subtitle, String icon, String dimension, UUID entity,
                                    double x, double y, double z, int color, float value, float maximum,
                                    float scale, int ticks, int priority, boolean pierce, boolean shrink,
                                    boolean stays, String en, String ptBr, String frFr) {
        // Expiry is a wall-clock timestamp (50 ms per tick); 0 means no expiry
        return new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension, entity,
                x, y, z, color, value, maximum, scale, ticks,
                ticks <= 0 ? 0L : System.currentTimeMillis() + ticks * 50L,
                priority, pierce, shrink, stays, en, ptBr, frFr);
    }

    static UUID uuid(String value) {
        try {
            // Returns null for both a null string and a malformed one instead of throwing.
            return value == null ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static String text(String value) {
        return value == null ? "" : value;
    }

    static String lang(String value) {
        return value == null ? "" : value;
    }
}
