/*
 * Converts loosely typed values into a BigDecimal and hands them to ExactNumberFormatter for
 * compact, named, canonical or tooltip text. Every public formatter returns an empty string
 * instead of throwing, both when parse rejects the input and when the formatter raises
 * IllegalArgumentException or ArithmeticException. formatForPlayer finds an online player by
 * trimmed name and formats in that player's ChampionsLanguagePreference language. The class is a
 * stateless holder of static methods.
 */
package com.dragonminez.champions.api.numeric;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.common.numeric.ExactDecimal;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;
import com.dragonminez.common.numeric.ExactInteger;
import com.dragonminez.common.numeric.ExactNumberFormatter;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Exact numeric formatting helpers for Champions. */
public final class ChampionsNumberFormatApi {
    private ChampionsNumberFormatApi() {}

    /** Short meter formatting with four significant digits. */
    public static String numFormat(Object value) { return formatCompact(value, 4); }

    /** Short meter formatting with four significant digits. */
    public static String formatCompact(Object value) { return formatCompact(value, 4); }

    /** Short meter formatting with the given number of significant digits. */
    public static String formatCompact(Object value, int significantDigits) {
        BigDecimal decimal = parse(value);
        // A null from parse covers both unsupported types and values rejected by the wire codec,
        // so callers can embed the result directly without a null check.
        if (decimal == null) return "";
        try { return ExactNumberFormatter.compact(decimal, significantDigits); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return ""; }
    }

    /** Complete named scale in the given language. */
    public static String formatNamed(Object value, String language) {
        BigDecimal decimal = parse(value);
        if (decimal == null) return "";
        try { return ExactNumberFormatter.named(decimal, language); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return ""; }
    }

    /**
     * Carrier, compact meter, and named scale in one string. Values longer than
     * 128 characters use scientific notation and their digit count instead.
     */
    public static String formatTooltip(Object value, String language) {
        BigDecimal decimal = parse(value);
        if (decimal == null) return "";
        try {
            // Compact text and the scale name are computed up front, so a failure in either blanks
            // the whole tooltip rather than producing a partial string.
            String compact = ExactNumberFormatter.compact(decimal);
            String named = ExactNumberFormatter.scaleName(decimal, language);
            long chars = ExactNumericPolicy.plainTextLength(decimal);
            // At most 128 plain characters the full canonical digits are shown; longer values
            // switch to scientific notation with 8 significant digits plus a digit count, which
            // keeps tooltips bounded for huge magnitudes.
            String magnitude = chars <= 128
                ? ExactNumberFormatter.canonical(decimal)
                : ExactNumberFormatter.scientific(decimal, 8)
                + " (" + decimalDigitCount(decimal) + " digits)";
            // An empty scale name drops the compact and scale parts, leaving only the magnitude.
            return named.isEmpty()
                ? magnitude
                : magnitude + " (" + compact + "; scale: " + named + ")";
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return "";
        }
    }

    /** Named scale using the selected language of an online player; otherwise blank. */
    public static String formatForPlayer(Object value, String playerName) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The result is blank when there is no current server, when the server check fails, or
        // when the name is null or blank; a name with no matching player also yields blank.
        if (server == null || !server.m_18695_() || playerName == null || playerName.isBlank()) return "";
        ServerPlayer player = server.m_6846_().m_11255_(playerName.trim());
        return player == null ? "" : formatNamed(value, ChampionsLanguagePreference.get(player));
    }

    public static String formatCanonical(Object value) {
        BigDecimal decimal = parse(value);
        if (decimal == null) return "";
        try { return ExactNumberFormatter.canonical(decimal); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return ""; }
    }

    /**
     * Only parsing is tested here, so a formattable value can still format to an empty string if
     * the formatter throws.
     */
    public static boolean isFormattable(Object value) { return parse(value) != null; }

    private static BigDecimal parse(Object value) {
        if (value == null) return null;
        try {
            // Exact wrapper types are checked first; fixed-width integers widen losslessly through
            // long, and floats use BigDecimal.valueOf, which goes through Double.toString, so 0.1
            // becomes 0.1 and not its binary expansion.
            if (value instanceof ExactInteger integer) {
                return ExactDecimalWireCodec.requireDisplayDecimal(new BigDecimal(integer.value()));
            }
            if (value instanceof ExactDecimal decimal) {
                return ExactDecimalWireCodec.requireDisplayDecimal(decimal.value());
            }
            if (value instanceof BigDecimal decimal) return ExactDecimalWireCodec.requireDisplayDecimal(decimal);
            if (value instanceof BigInteger integer) return ExactDecimalWireCodec.requireDisplayDecimal(new BigDecimal(integer));
            if (value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long) {
                return ExactDecimalWireCodec.requireDisplayDecimal(BigDecimal.valueOf(((Number) value).longValue()));
            }
            if (value instanceof Float || value instanceof Double) {
                double number = ((Number) value).doubleValue();
                // NaN and infinities have no decimal form and are rejected as null.
                return Double.isFinite(number)
                    ? ExactDecimalWireCodec.requireDisplayDecimal(BigDecimal.valueOf(number)) : null;
            }
            // Any other Number and any text go through the codec's string decoding instead of
            // requireDisplayDecimal.
            if (value instanceof Number number) return ExactDecimalWireCodec.decode(number.toString());
            if (value instanceof CharSequence text) return ExactDecimalWireCodec.decode(text.toString());
            return null;
        } catch (IllegalArgumentException | ArithmeticException ignored) { return null; }
    }

    private static long decimalDigitCount(BigDecimal value) {
        long plainLength = ExactNumericPolicy.plainTextLength(value);
        long sign = value.signum() < 0 ? 1 : 0;
        // A decimal point is counted only when the stripped scale is positive: 12.50 strips to
        // 12.5 with scale 1. If plainTextLength reports 7 for -12.345, the count is 7 - 1 - 1 = 5;
        // the floor of 1 keeps the result positive.
        long decimalPoint = value.stripTrailingZeros().scale() > 0 ? 1 : 0;
        return Math.max(1, plainLength - sign - decimalPoint);
    }
}
