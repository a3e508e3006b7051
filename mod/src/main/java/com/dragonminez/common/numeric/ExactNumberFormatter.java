/*
 * Turns exact integers and decimals into display text: compact group-suffixed forms, scale names,
 * canonical plain text and scientific notation. Non-null, non-zero values are checked against
 * ExactDecimalWireCodec.requireDisplayDecimal, and methods taking a digit count clamp it to 1..16.
 * Only the returned text is rounded. Values too large for a suffix group, or whose plain text
 * would be too long, fall back to scientific, which truncates with RoundingMode.DOWN.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Rounds the canonical decimal for display only.
 */
public final class ExactNumberFormatter {
    private static final BigInteger THOUSAND = BigInteger.valueOf(1000);
    private static final int DEFAULT_SIGNIFICANT_DIGITS = 4;
    private static final int MAX_DISPLAY_SIGNIFICANT_DIGITS = 16;
    /**
     * Longest plain text allowed: compact falls back to scientific beyond it, while canonical
     * throws.
     */
    private static final int MAX_CANONICAL_DISPLAY_CHARS = 128;

    private ExactNumberFormatter() {}

    public static String compact(BigInteger value) {
        return compact(value, DEFAULT_SIGNIFICANT_DIGITS);
    }

    public static String compact(BigDecimal value) {
        return compact(value, DEFAULT_SIGNIFICANT_DIGITS);
    }

    public static String compact(BigInteger value, int significantDigits) {
        if (value == null) return "0";
        ExactDecimalWireCodec.requireDisplayDecimal(new BigDecimal(value));
        int digits = safeSignificantDigits(significantDigits);
        boolean negative = value.signum() < 0;
        BigInteger magnitude = value.abs();
        // Magnitudes under 1000 are returned with all their digits and no rounding.
        if (magnitude.compareTo(THOUSAND) < 0) return value.toString();
        long integerDigits = ExactNumericPolicy.decimalIntegerDigits(new BigDecimal(magnitude));
        // Each three integer digits form a group: 1234567 has 7 digits, so the group is (7 - 1) /
        // 3 = 2, the value shifts six places to 1.234567 and truncates to 1.234 at four digits
        // before the group-2 suffix.
        long groupLong = (integerDigits - 1L) / 3L;
        // Groups above 2730 are shown in scientific notation.
        if (groupLong < 1L || groupLong > 2730L) return scientific(value, digits);
        int group = (int)groupLong;
        BigDecimal scaled = new BigDecimal(magnitude).movePointLeft(group * 3)
                .round(new MathContext(digits, RoundingMode.DOWN)).stripTrailingZeros();
        String result = scaled.toPlainString();
        // The sign is re-added by hand because scaling used the magnitude.
        return (negative ? "-" : "") + result + ExactNumberScale.suffixForGroup(group);
    }

    public static String compact(BigDecimal value, int significantDigits) {
        return compact(value, significantDigits, RoundingMode.DOWN);
    }

    /**
     * Display rounding only; a null rounding mode falls back to {@link RoundingMode#DOWN}.
     */
    public static String compact(BigDecimal value, int significantDigits, RoundingMode roundingMode) {
        if (value == null || value.signum() == 0) return "0";
        ExactDecimalWireCodec.requireDisplayDecimal(value);
        int digits = safeSignificantDigits(significantDigits);
        RoundingMode mode = roundingMode == null ? RoundingMode.DOWN : roundingMode;
        BigDecimal normalized = value.stripTrailingZeros();
        BigDecimal absolute = normalized.abs();
        if (absolute.compareTo(BigDecimal.valueOf(1000L)) < 0) {
            // Values below 1000 are rounded in place to the requested significant digits and mode,
            // so 0.000123456 at four digits with DOWN gives 0.0001234.
            BigDecimal rounded = normalized.round(new MathContext(digits, mode)).stripTrailingZeros();
            if (ExactNumericPolicy.plainTextLength(rounded) > MAX_CANONICAL_DISPLAY_CHARS)
                return scientific(normalized, digits);
            return rounded.toPlainString();
        }
        long integerDigits = ExactNumericPolicy.decimalIntegerDigits(absolute);
        long groupLong = (integerDigits - 1L) / 3L;
        if (groupLong < 1L || groupLong > 2730L)
            return scientific(normalized, digits);
        int group = (int)groupLong;
        // The sign stays in the shifted value and the requested mode applies: 1999 at one digit
        // gives 1 with DOWN and 2 with HALF_UP, each followed by the group-1 suffix.
        BigDecimal scaled = normalized.movePointLeft(group * 3)
                .round(new MathContext(digits, mode)).stripTrailingZeros();
        return scaled.toPlainString() + ExactNumberScale.suffixForGroup(group);
    }

    public static String scaleName(BigDecimal value, String language) {
        if (value == null || value.signum() == 0) return "";
        ExactDecimalWireCodec.requireDisplayDecimal(value);
        return ExactNumberScale.forValue(value.abs()).name(language);
    }

    public static String scaleName(BigInteger value, String language) {
        return value == null ? "" : scaleName(new BigDecimal(value), language);
    }

    public static String named(BigDecimal value, String language) {
        if (value == null || value.signum() == 0) return "0";
        String compact = compact(value);
        String name = scaleName(value, language);
        // The scale name is appended in parentheses only when ExactNumberScale yields a non-empty
        // one.
        return name.isEmpty() ? compact : compact + " (" + name + ")";
    }

    public static String named(BigInteger value, String language) {
        return value == null ? "0" : named(new BigDecimal(value), language);
    }

    /** Canonical plain text of a displayable decimal. */
    public static String canonical(BigDecimal value) {
        if (value == null || value.signum() == 0) return "0";
        BigDecimal normalized = ExactDecimalWireCodec.requireDisplayDecimal(value)
                .stripTrailingZeros();
        // Unlike compact, over-long plain text throws here instead of switching to scientific.
        long length = ExactNumericPolicy.plainTextLength(normalized);
        if (length > MAX_CANONICAL_DISPLAY_CHARS)
            throw new IllegalArgumentException("Exact decimal canonical text is too large");
        return normalized.toPlainString();
    }

    public static String scientific(BigDecimal value, int significantDigits) {
        if (value == null || value.signum() == 0) return "0";
        ExactDecimalWireCodec.requireDisplayDecimal(value);
        int digits = safeSignificantDigits(significantDigits);
        BigDecimal normalized = value.stripTrailingZeros();
        // The mantissa is the value shifted left by its decimalOrder and truncated with DOWN; if
        // decimalOrder reports 4 for 12345, four digits give 1.234e4.
        long exponent = ExactNumericPolicy.decimalOrder(normalized);
        if (exponent < Integer.MIN_VALUE || exponent > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Exact decimal exponent is out of range");
        BigDecimal mantissa = normalized.movePointLeft((int)exponent)
                .round(new MathContext(digits, RoundingMode.DOWN)).stripTrailingZeros();
        // Locale.ROOT keeps the digits and the e-notation independent of the default locale.
        return String.format(Locale.ROOT, "%se%d", mantissa.toPlainString(), exponent);
    }

    public static String scientific(BigInteger value, boolean negative) {
        if (value == null || value.signum() == 0) return "0";
        BigInteger magnitude = value.abs();
        // The sign comes from the flag, not the value, so -5 with false prints as positive; the
        // int argument makes this call resolve to the (BigInteger, int) overload.
        return scientific(negative ? magnitude.negate() : magnitude,
                DEFAULT_SIGNIFICANT_DIGITS);
    }

    public static String scientific(BigInteger value, int significantDigits) {
        if (value == null || value.signum() == 0) return "0";
        return scientific(new BigDecimal(value), significantDigits);
    }

    private static int safeSignificantDigits(int requested) {
        // Clamps the request to 1..16, so 0 becomes 1 and 40 becomes 16.
        return Math.max(1, Math.min(MAX_DISPLAY_SIGNIFICANT_DIGITS, requested));
    }
}
