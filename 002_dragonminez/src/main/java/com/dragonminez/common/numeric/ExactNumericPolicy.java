/*
 * Holds process-wide exact-number limits in volatile static fields: configure sets them, and every
 * validator reads them at call time, so a new configuration changes what later calls accept.
 * parseInteger and parseDecimal first reject oversized text by length alone, then build the number
 * and pass it to requireInteger or requireDecimal. Those two map null or zero to ZERO and throw
 * IllegalArgumentException past the digit limits. normalizeComputedDecimal rounds to
 * maxFractionalDigits before the same check; because that scale equals requireDecimal's fractional
 * limit, only the integer-digit limit can still fail. The saturating converters clamp big values
 * into primitive ranges instead of overflowing.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Central exact-number limits.  The integer digit ceiling is configurable, but always clamped to
 * HARD_MAX_INTEGER_DIGITS; parsing and validation enforce the configured limits.
 *
 * carrierMaxHealth is the finite float carrier value used alongside exact values.
 */
public final class ExactNumericPolicy {
    public static final int DEFAULT_MAX_INTEGER_DIGITS = 2048;
    public static final int HARD_MAX_INTEGER_DIGITS = 4096;
    public static final int DEFAULT_DECIMAL_SCALE = 6;
    public static final int DEFAULT_GUARD_DIGITS = 16;
    public static final float DEFAULT_CARRIER_MAX_HEALTH = 1024.0F;

    public enum Mode {
        LEGACY,
        SHADOW,
        EXACT;
    }

    private static volatile int maxIntegerDigits = DEFAULT_MAX_INTEGER_DIGITS;
    private static volatile int decimalScale = DEFAULT_DECIMAL_SCALE;
    private static volatile int guardDigits = DEFAULT_GUARD_DIGITS;
    private static volatile float carrierMaxHealth = DEFAULT_CARRIER_MAX_HEALTH;
    private static volatile Mode mode = Mode.LEGACY;
    private static volatile boolean modeLocked;

    private ExactNumericPolicy() {
    }

    public static void configure(int requestedMaxIntegerDigits, int requestedDecimalScale,
                                 int requestedGuardDigits, float requestedCarrierMaxHealth) {
        // Each limit is clamped rather than rejected; for example, 0 becomes 1 and 10000 becomes
        // HARD_MAX_INTEGER_DIGITS (4096).
        maxIntegerDigits = Math.max(1, Math.min(HARD_MAX_INTEGER_DIGITS, requestedMaxIntegerDigits));
        decimalScale = Math.max(0, Math.min(32, requestedDecimalScale));
        guardDigits = Math.max(0, Math.min(128, requestedGuardDigits));
        // NaN, infinities, zero and negative requests all fall back to DEFAULT_CARRIER_MAX_HEALTH.
        if (!Float.isFinite(requestedCarrierMaxHealth) || requestedCarrierMaxHealth <= 0.0F) {
            carrierMaxHealth = DEFAULT_CARRIER_MAX_HEALTH;
        } else {
            carrierMaxHealth = Math.min(Float.MAX_VALUE, requestedCarrierMaxHealth);
        }
    }

    public static void configure(int requestedMaxIntegerDigits, int requestedDecimalScale,
                                 int requestedGuardDigits, float requestedCarrierMaxHealth,
                                 Mode requestedMode) {
        configure(requestedMaxIntegerDigits, requestedDecimalScale,
                requestedGuardDigits, requestedCarrierMaxHealth);
        // A null request counts as LEGACY, so while locked in another mode a null request leaves
        // the mode unchanged.
        Mode next = requestedMode == null ? Mode.LEGACY : requestedMode;
        // The mode changes only when unlocked, or when the request equals the current mode, which
        // makes the assignment a no-op.
        if (!modeLocked || mode == next) {
            mode = next;
        }
    }

    /** While locked, configure keeps the current mode instead of switching to a different one. */
    public static void lockMode() { modeLocked = true; }

    public static void unlockMode() { modeLocked = false; }

    public static boolean isModeLocked() { return modeLocked; }

    public static int maxIntegerDigits() {
        return maxIntegerDigits;
    }

    public static int decimalScale() {
        return decimalScale;
    }

    public static int guardDigits() {
        return guardDigits;
    }

    /** Maximum fractional precision accepted for canonical arithmetic results. */
    public static int maxFractionalDigits() {
        // With the defaults this is 6 + 16 = 22 fractional digits.
        return Math.max(0, decimalScale + guardDigits);
    }


    /**
     * Canonicalizes a computed scalar: values with more fractional digits than maxFractionalDigits()
     * are rounded HALF_EVEN to that scale, then the result is validated against the configured limits.
     */
    public static BigDecimal normalizeComputedDecimal(BigDecimal value) {
        if (value == null) return BigDecimal.ZERO;
        if (value.signum() == 0) return BigDecimal.ZERO;
        BigDecimal normalized = value;
        int allowedScale = maxFractionalDigits();
        // Only over-long scales are rounded. With the defaults, a value whose 23rd fractional
        // digit is exactly 5 followed by nothing rounds toward an even 22nd digit.
        if (normalized.scale() > allowedScale) {
            normalized = normalized.setScale(allowedScale, RoundingMode.HALF_EVEN);
        }
        return requireDecimal(normalized);
    }
    /** Configured max health of the finite float carrier. */
    public static float carrierMaxHealth() {
        return carrierMaxHealth;
    }

    public static Mode mode() {
        return mode;
    }

    public static BigInteger requireInteger(BigInteger value) {
        if (value == null) return BigInteger.ZERO;
        // abs() keeps the minus sign out of the count, so -999 counts as 3 digits; the full
        // decimal string is built to count them.
        int digits = value.abs().toString().length();
        if (digits > maxIntegerDigits) {
            throw new IllegalArgumentException("Exact integer exceeds the configured "
                    + maxIntegerDigits + " digit limit");
        }
        return value;
    }

    public static BigInteger parseInteger(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Exact integer is empty");
        }
        String normalized = value.trim();
        // This cheap length test runs before BigInteger parses the text; the +1 leaves room for a
        // sign, and leading zeros also count toward the length.
        if (normalized.length() > maxIntegerDigits + 1) {
            throw new IllegalArgumentException("Exact integer exceeds the configured digit limit");
        }
        try {
            return requireInteger(new BigInteger(normalized));
        } catch (NumberFormatException exception) {
            // NumberFormatException is rewrapped, so every bad input surfaces as
            // IllegalArgumentException; ExactNumericCodec catches these and returns its fallback.
            throw new IllegalArgumentException("Invalid exact integer: " + value, exception);
        }
    }

    public static BigDecimal requireDecimal(BigDecimal value) {
        if (value == null) return BigDecimal.ZERO;
        if (value.signum() == 0) return BigDecimal.ZERO;
        long integerDigits = decimalIntegerDigits(value);
        // Decimals get guardDigits of headroom beyond the integer limit: 2048 + 16 = 2064 integer
        // digits under the defaults.
        if (integerDigits > (long) maxIntegerDigits + guardDigits) {
            throw new IllegalArgumentException("Exact decimal exceeds the configured digit limit");
        }
        // A negative scale, as in 1E+5 (scale -5), counts as zero fractional digits.
        long fractionalDigits = Math.max(0L, value.scale());
        if (fractionalDigits > (long) decimalScale + guardDigits) {
            throw new IllegalArgumentException("Exact decimal exceeds the configured fractional digit limit");
        }
        return value;
    }

    /** Floor(log10(abs(value))) without materializing a potentially gigantic integer string. */
    public static long decimalOrder(BigDecimal value) {
        if (value == null || value.signum() == 0) return 0L;
        // The result is precision minus scale minus one: 123.45 (precision 5, scale 2) gives 2,
        // 0.005 (precision 1, scale 3) gives -3, and 1E+5 (precision 1, scale -5) gives 5.
        return (long) value.precision() - value.scale() - 1L;
    }

    /** Number of digits to the left of the decimal point, at least 1. */
    public static long decimalIntegerDigits(BigDecimal value) {
        if (value == null || value.signum() == 0) return 1L;
        // Pure fractions still count one integer digit: 0.005 has order -3, so this gives max(1,
        // -2) = 1.
        return Math.max(1L, decimalOrder(value) + 1L);
    }

    /** Plain-text length of the value without trailing zeros, computed without building the string. */
    public static long plainTextLength(BigDecimal value) {
        if (value == null || value.signum() == 0) return 1L;
        long sign = value.signum() < 0 ? 1L : 0L;
        long integerDigits = decimalIntegerDigits(value);
        // Stripping makes 1.500 count one fractional digit; for 1E+5 the stripped scale is -5,
        // which clamps to 0.
        long fractionalDigits = Math.max(0L, value.stripTrailingZeros().scale());
        // For -12.5 this gives 1 (sign) + 2 + 1 (point) + 1 = 5, the length of "-12.5".
        return sign + integerDigits + (fractionalDigits > 0L ? 1L + fractionalDigits : 0L);
    }

    public static BigDecimal parseDecimal(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Exact decimal is empty");
        }
        String normalized = value.trim();
        // Allows 64 characters beyond the digit limits for sign, point and exponent text.
        int textualLimit = maxIntegerDigits + decimalScale + guardDigits + 64;
        // Under the defaults the limit is 2048 + 6 + 16 + 64 = 2134 characters.
        if (normalized.length() > textualLimit) {
            throw new IllegalArgumentException("Exact decimal exceeds the configured input limit");
        }
        try {
            // Exponent text such as 1E+3000 passes the length check, but requireDecimal rejects it
            // from precision and scale alone, since 3001 integer digits exceed 2064 under the
            // defaults.
            return requireDecimal(new BigDecimal(normalized));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid exact decimal: " + value, exception);
        }
    }

    public static int toIntSaturated(BigInteger value) {
        if (value == null) return 0;
        // The value is clamped to the int range; intValue alone would keep only the low-order bits
        // and could flip the sign.
        if (value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) return Integer.MAX_VALUE;
        if (value.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0) return Integer.MIN_VALUE;
        return value.intValue();
    }

    public static long toLongSaturated(BigInteger value) {
        if (value == null) return 0L;
        if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) return Long.MAX_VALUE;
        if (value.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) return Long.MIN_VALUE;
        return value.longValue();
    }

    public static float toFloatSaturated(BigInteger value) {
        if (value == null) return 0.0F;
        float result = value.floatValue();
        // floatValue gives an infinity when the magnitude is too large, and that is replaced by
        // the finite extreme with the same sign.
        if (Float.isInfinite(result)) return value.signum() < 0 ? -Float.MAX_VALUE : Float.MAX_VALUE;
        return result;
    }

    public static double toDoubleSaturated(BigInteger value) {
        if (value == null) return 0.0D;
        double result = value.doubleValue();
        if (Double.isInfinite(result)) return value.signum() < 0 ? -Double.MAX_VALUE : Double.MAX_VALUE;
        return result;
    }

    public static float toFloatSaturated(BigDecimal value) {
        if (value == null) return 0.0F;
        // The same clamp applies as for BigInteger, so a huge decimal becomes plus or minus
        // Float.MAX_VALUE, not an infinity.
        float result = value.floatValue();
        if (Float.isInfinite(result)) return value.signum() < 0 ? -Float.MAX_VALUE : Float.MAX_VALUE;
        return result;
    }

    public static double toDoubleSaturated(BigDecimal value) {
        if (value == null) return 0.0D;
        double result = value.doubleValue();
        if (Double.isInfinite(result)) return value.signum() < 0 ? -Double.MAX_VALUE : Double.MAX_VALUE;
        return result;
    }

    /** Truncates toward zero to an integer and validates it against the digit limit. */
    public static BigInteger floorInteger(BigDecimal value) {
        // RoundingMode.DOWN moves toward zero, so -2.7 becomes -2. requireInteger then applies the
        // narrower integer limit, so a decimal that requireDecimal accepted can still throw here.
        return requireInteger(value == null ? BigInteger.ZERO
                : value.setScale(0, RoundingMode.DOWN).toBigInteger());
    }
}
