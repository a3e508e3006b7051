/*
 * Writes combat diagnostics to the log, but only in development builds where one of two debug
 * system properties is set. Every switch, including the category filter, is read once when the
 * class loads. Client and server callers pass through write, which drops disabled categories, logs
 * a one-time banner for each side and then formats the message. The verbose variants add a second,
 * optional level of detail on top of the normal switch.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class ChampionsCombatDebug {

    public enum Category {
        INPUT, STATE, COOLDOWN, COUNTER, GRAB, PURSUIT, APPROACH, DAMAGE
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fixed at class load, so setting the properties later has no effect; either property alone
     * turns logging on, but only in a development build.
     */
    private static final boolean ENABLED = ChampionsBuildInfo.isDevelopment() && (
            Boolean.parseBoolean(System.getProperty("dragonminez.champions.combatDebug", "false"))
                    || Boolean.parseBoolean(System.getProperty("dragonminez.champions.grabDebug", "false")));
    /**
     * Read on its own, but verbose() reports true only when ENABLED is also true.
     */
    private static final boolean VERBOSE = Boolean.parseBoolean(
            System.getProperty("dragonminez.champions.combatDebugVerbose", "false"));
    private static final EnumSet<Category> CATEGORIES = parseCategories();
    /**
     * A concurrent set, so the check-and-add in banner logs each side only once even when client
     * and server threads race.
     */
    private static final Set<String> BANNERS = ConcurrentHashMap.newKeySet();

    private ChampionsCombatDebug() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static boolean verbose() {
        return ENABLED && VERBOSE;
    }

    public static void clientVerbose(Category category, String format, Object... arguments) {
        if (verbose()) {
            client(category, format, arguments);
        }
    }

    public static void serverVerbose(Category category, String format, Object... arguments) {
        if (verbose()) {
            server(category, format, arguments);
        }
    }

    public static void client(Category category, String format, Object... arguments) {
        write("C", category, format, arguments);
    }

    public static void server(Category category, String format, Object... arguments) {
        write("S", category, format, arguments);
    }

    public static void banner(String side) {
        if (!ENABLED) {
            return;
        }
        // A null side is stored as "?", so it still gets exactly one banner.
        String normalized = side == null ? "?" : side;
        if (BANNERS.add(normalized)) {
            LOGGER.info("[Champions][CombatDebug][{}][STATE] build={} protocol={} distribution={} verbose={} categories={}",
                    normalized, ChampionsBuildInfo.VERSION, ChampionsBuildInfo.NETWORK_PROTOCOL,
                    ChampionsBuildInfo.DISTRIBUTION, VERBOSE, CATEGORIES);
        }
    }

    /**
     * A blank property selects every category. Otherwise only recognised names are kept,
     * case-insensitively: "grab, damage,foo" yields GRAB and DAMAGE, and a list with no valid name
     * leaves the set empty, which silences every write.
     */
    private static EnumSet<Category> parseCategories() {
        EnumSet<Category> result = EnumSet.allOf(Category.class);
        String raw = System.getProperty("dragonminez.champions.combatDebugCategories", "");
        if (raw.isBlank()) {
            return result;
        }
        result.clear();
        for (String token : raw.split(",")) {
            try {
                result.add(Category.valueOf(token.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    private static void write(String side, Category category, String format, Object... arguments) {
        // Filtering happens before the banner call, so a suppressed category never triggers the
        // banner.
        if (!ENABLED || category == null || !CATEGORIES.contains(category)) {
            return;
        }
        banner(side);
        String message;
        try {
            // With no arguments the format is used as-is, so a literal '%' in a plain message is
            // never parsed.
            message = arguments == null || arguments.length == 0
                    ? String.valueOf(format)
                    : String.format(Locale.ROOT, String.valueOf(format), arguments);
        } catch (IllegalFormatException exception) {
            // A malformed format falls back to the raw text plus the argument list rather than
            // throwing out of a logging call.
            message = format + " args=" + Arrays.toString(arguments);
        }
        LOGGER.info("[Champions][CombatDebug][{}][{}] {}", side, category, message);
    }
}
