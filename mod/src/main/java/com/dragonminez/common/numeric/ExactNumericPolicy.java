/*
 * Holds the process-wide numeric limits and mode flags read by the exact-number code, and supplies
 * the checks, parsers and conversions that apply them. configure clamps each setting into a fixed
 * range. Each setting is a separate volatile field, so a reader that takes several may see a mix
 * from a concurrent configure. Integers are bounded by decimal digit count; decimals are bounded
 * by integer digits (the limit plus guard digits) and by scale (decimal scale plus guard digits).
 * The saturated conversions clamp to the nearest finite bound of the target type instead of
 * wrapping or becoming infinite.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class ExactNumericPolicy {

    public static final int DEFAULT_MAX_INTEGER_DIGITS = 2048;
    public static final int HARD_MAX_INTEGER_DIGITS = 4096;
    public static final int DEFAULT_DECIMAL_SCALE = 6;
    public static final int DEFAULT_GUARD_DIGITS = 16;
    public static final float DEFAULT_CARRIER_MAX_HEALTH = 1024.0F;

    public enum Mode {
        LEGACY,
        SHADOW,
        EXACT
    }

    private static volatile int maxIntegerDigits = DEFAULT_MAX_INTEGER_DIGITS;
    private static volatile int decimalScale = DEFAULT_DECIMAL_SCALE;
    private static volatile int guardDigits = DEFAULT_GUARD_DIGITS;
    private static volatile float carrierMaxHealth = DEFAULT_CARRIER_MAX_HEALTH;
    private static volatile Mode mode = Mode.LEGACY;
    /**
     * While set, configure can only keep the current mode; the other settings still update.
     */
    private static volatile boolean modeLocked;

    private static volatile boolean exactStatTotals = true;

    public static boolean exactStatTotals() {
        return exactStatTotals;
    }

    public static void configureExactStatTotals(boolean exact) {
        exactStatTotals = exact;
    }

    private ExactNumericPolicy() {
    }

    public static void configure(int maxDigits, int scale, int guard, float maxHealth) {
        // Ranges: digits 1..4096, scale 0..32, guard 0..128; a non-finite or non-positive health
        // falls back to 1024.
        maxIntegerDigits = Math.max(1, Math.min(HARD_MAX_INTEGER_DIGITS, maxDigits));
        decimalScale = Math.max(0, Math.min(32, scale));
        guardDigits = Math.max(0, Math.min(128, guard));
        carrierMaxHealth = Float.isFinite(maxHealth) && maxHealth > 0.0F
                ? Math.min(Float.MAX_VALUE, maxHealth)
                : DEFAULT_CARRIER_MAX_HEALTH;
    }

    public static void configure(int maxDigits, int scale, int guard, float maxHealth, Mode mode_) {
        configure(maxDigits, scale, guard, maxHealth);
        Mode resolved = mode_ == null ? Mode.LEGACY : mode_;
        // A different mode is ignored without an error while the mode is locked.
        if (!modeLocked || mode == resolved) {
            mode = resolved;
        }
    }

    public static void lockMode() {
        modeLocked = true;
    }

    public static void unlockMode() {
        modeLocked = false;
    }

    public static boolean isModeLocked() {
        return modeLocked;
    }

    public static int maxIntegerDigits() {
        return maxIntegerDigits;
    }

    public static int decimalScale() {
        return decimalScale;
    }

    public static int guardDigits() {
        return guardDigits;
    }

    public static int maxFractionalDigits() {
        // With the defaults this is 6 + 16 = 22 fractional digits.
        return Math.max(0, decimalScale + guardDigits);
    }

    public static BigDecimal normalizeComputedDecimal(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Zero of any scale collapses to the single BigDecimal.ZERO.
        if (value.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal normalized = value;
        int maxScale = maxFractionalDigits();
        // Only extra fraction digits are rounded (HALF_EVEN), and values already within the limit
        // keep their scale; requireDecimal then enforces the integer-digit bound, which rounding
        // cannot satisfy.
        if (normalized.scale() > maxScale) {
            normalized = normalized.setScale(maxScale, RoundingMode.HALF_EVEN);
        }
        return requireDecimal(normalized);
    }

    public static float carrierMaxHealth() {
        return carrierMaxHealth;
    }

    public static Mode mode() {
        return mode;
    }

    public static BigInteger requireInteger(BigInteger value) {
        if (value == null) {
            return BigInteger.ZERO;
        }
        // Digits are counted on the absolute value, so the sign is excluded.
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
        String trimmed = value.trim();
        // A quick length guard before BigInteger parsing; the +1 leaves room for a sign, and
        // requireInteger re-checks the exact digit count afterwards.
        if (trimmed.length() > maxIntegerDigits + 1) {
            throw new IllegalArgumentException("Exact integer exceeds the configured digit limit");
        }
        try {
            return requireInteger(new BigInteger(trimmed));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid exact integer: " + value, exception);
        }
    }

    public static BigDecimal requireDecimal(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // The integer part may also use the guard digits, so with the defaults up to 2048 + 16 =
        // 2064 digits pass.
        if (decimalIntegerDigits(value) > (long) maxIntegerDigits + guardDigits) {
            throw new IllegalArgumentException("Exact decimal exceeds the configured digit limit");
        }
        // A negative scale counts as zero fractional digits.
        if (Math.max(0L, value.scale()) > (long) decimalScale + guardDigits) {
            throw new IllegalArgumentException("Exact decimal exceeds the configured fractional digit limit");
        }
        return value;
    }

    public static long decimalOrder(BigDecimal value) {
        if (value == null || value.signum() == 0) {
            return 0L;
        }
        // 123.45 has precision 5 and scale 2, giving order 2; 0.05 has precision 1 and scale 2,
        // giving order -2.
        return (long) value.precision() - (long) value.scale() - 1L;
    }

    public static long decimalIntegerDigits(BigDecimal value) {
        if (value == null || value.signum() == 0) {
            return 1L;
        }
        // Values below one still count as one integer digit.
        return Math.max(1L, decimalOrder(value) + 1L);
    }

    public static long plainTextLength(BigDecimal value) {
        if (value == null || value.signum() == 0) {
            return 1L;
        }
        long signLength = value.signum() < 0 ? 1L : 0L;
        long integerDigits = decimalIntegerDigits(value);
        // The result equals the length of the plain text after trailing zeros are stripped: -12.50
        // gives 1 + 2 + 1 + 1 = 5 for "-12.5", and 1E+3 gives 4 for "1000".
        long fractionDigits = Math.max(0L, value.stripTrailingZeros().scale());
        long fractionSeparatorAndDigits = fractionDigits > 0L ? 1L + fractionDigits : 0L;
        return signLength + integerDigits + fractionSeparatorAndDigits;
    }

    public static BigDecimal parseDecimal(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Exact decimal is empty");
        }
        String trimmed = value.trim();
        // The text may run 64 characters past the digit limits to leave room for a sign, a decimal
        // point and exponent notation; requireDecimal still checks the parsed value.
        int maxTextLength = maxIntegerDigits + decimalScale + guardDigits + 64;
        if (trimmed.length() > maxTextLength) {
            throw new IllegalArgumentException("Exact decimal exceeds the configured input limit");
        }
        try {
            return requireDecimal(new BigDecimal(trimmed));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid exact decimal: " + value, exception);
        }
    }

    public static int toIntSaturated(BigInteger value) {
        if (value == null) {
            return 0;
        }
        // Values outside int range return the nearest bound, and null returns zero; the other
        // saturated conversions follow the same rule.
        if (value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) > 0) {
            return Integer.MAX_VALUE;
        }
        if (value.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0) {
            return Integer.MIN_VALUE;
        }
        return value.intValue();
    }

    public static long toLongSaturated(BigInteger value) {
        if (value == null) {
            return 0L;
        }
        if (value.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            return Long.MAX_VALUE;
        }
        if (value.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) {
            return Long.MIN_VALUE;
        }
        return value.longValue();
    }

    public static float toFloatSaturated(BigInteger value) {
        if (value == null) {
            return 0.0F;
        }
        float result = value.floatValue();
        // floatValue gives infinity past Float.MAX_VALUE, so the result is clamped to the finite
        // bound that matches the sign.
        if (Float.isInfinite(result)) {
            return value.signum() < 0 ? -Float.MAX_VALUE : Float.MAX_VALUE;
        }
        return result;
    }

    public static double toDoubleSaturated(BigInteger value) {
        if (value == null) {
            return 0.0D;
        }
        double result = value.doubleValue();
        if (Double.isInfinite(result)) {
            return value.signum() < 0 ? -Double.MAX_VALUE : Double.MAX_VALUE;
        }
        return result;
    }

    public static float toFloatSaturated(BigDecimal value) {
        if (value == null) {
            return 0.0F;
        }
        float result = value.floatValue();
        if (Float.isInfinite(result)) {
            return value.signum() < 0 ? -Float.MAX_VALUE : Float.MAX_VALUE;
        }
        return result;
    }

    public static double toDoubleSaturated(BigDecimal value) {
        if (value == null) {
            return 0.0D;
        }
        double result = value.doubleValue();
        if (Double.isInfinite(result)) {
            return value.signum() < 0 ? -Double.MAX_VALUE : Double.MAX_VALUE;
        }
        return result;
    }

    public static BigInteger floorInteger(BigDecimal value) {
        // Rounding DOWN truncates toward zero: 2.7 gives 2 and -2.7 gives -2. The result must
        // still fit the integer digit limit.
        BigInteger integer = value == null
                ? BigInteger.ZERO
                : value.setScale(0, RoundingMode.DOWN).toBigInteger();
        return requireInteger(integer);
    }
}
