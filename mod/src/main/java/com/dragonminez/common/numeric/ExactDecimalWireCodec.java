/*
 * Converts decimals to and from BigDecimal text for transport, rejecting any value whose order
 * exceeds 8192 in absolute size or whose precision exceeds 8352 digits. Both encode and decode
 * pass through requireDisplayDecimal, and text is capped at 8448 characters on both sides.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;

/**
 * Finite plain-text transport budget for displayed decimals.
 */
public final class ExactDecimalWireCodec {
    /** Absolute order cap for display decimals. */
    public static final long MAX_ABSOLUTE_ORDER = 8_192L;

    private static final int MAX_PRECISION = 8_352;
    public static final int MAX_WIRE_CHARS = MAX_PRECISION + 96;

    private ExactDecimalWireCodec() {}

    public static String encode(BigDecimal value) {
        BigDecimal normalized = requireDisplayDecimal(value).stripTrailingZeros();
        if (normalized.signum() == 0) return "0";
        // toString may use exponent notation after stripping, so 1000 is sent as 1E+3, which
        // decode reads back.
        String encoded = normalized.toString();
        if (encoded.length() > MAX_WIRE_CHARS)
            throw new IllegalArgumentException("Exact decimal wire payload is too large");
        return encoded;
    }

    public static BigDecimal decode(String value) {
        // The length check runs before trimming, so surrounding whitespace counts toward the
        // limit.
        if (value == null || value.isBlank() || value.length() > MAX_WIRE_CHARS)
            throw new IllegalArgumentException("Exact decimal wire payload is empty or too large");
        try {
            return requireDisplayDecimal(new BigDecimal(value.trim()));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid exact decimal wire payload", exception);
        }
    }

    public static BigDecimal requireDisplayDecimal(BigDecimal value) {
        // Null and zero come back as ZERO; any other value is returned unchanged when within both
        // limits.
        if (value == null || value.signum() == 0) return BigDecimal.ZERO;
        long order = ExactNumericPolicy.decimalOrder(value);
        if (Math.abs(order) > MAX_ABSOLUTE_ORDER || value.precision() > MAX_PRECISION)
            throw new IllegalArgumentException("Exact decimal wire magnitude exceeds the display limit");
        return value;
    }
}
