/*
 * Computes positive powers with rational exponents over BigDecimal by pairing a bracketed root
 * finder with BigDecimal.pow. powRational bounds the exponent and the predicted size of the
 * result. It derives a working precision from that size plus the numeric policy's guard digits and
 * decimal scale. It then either raises the value directly or takes the denominator-th root through
 * nthRoot and raises that to the numerator. nthRoot keeps a low/high bracket around the root,
 * tries a Newton step each round and falls back to bisection when the step leaves the bracket.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class ExactBigDecimalMath {
    /**
     * Upper bound for both the numerator and the denominator accepted by powRational; either one
     * above it throws instead of computing.
     */
    private static final int MAX_RATIONAL_EXPONENT = 4096;

    private ExactBigDecimalMath() {}

    public static BigDecimal powRational(BigDecimal value, int numerator, int denominator) {
        // Null or non-positive values and non-positive exponent parts yield zero rather than an
        // exception.
        if (value == null || value.signum() <= 0 || numerator <= 0 || denominator <= 0) return BigDecimal.ZERO;
        if (numerator > MAX_RATIONAL_EXPONENT || denominator > MAX_RATIONAL_EXPONENT)
            throw new IllegalArgumentException("Exact rational exponent is outside the safe domain");
        value = ExactNumericPolicy.normalizeComputedDecimal(value);
        long numericDigits = ExactNumericPolicy.decimalIntegerDigits(value);
        // Predicts the result's integer digits as the ceiling of digits × numerator / denominator,
        // at least one; 10 digits raised to 6/5 gives (60 + 4) / 5 = 12.
        long resultDigitsLong = Math.max(1L, (numericDigits * numerator + denominator - 1L)
                / denominator);
        if (resultDigitsLong > 8192L)
            throw new IllegalArgumentException("Exact rational result exceeds the safe digit limit");
        int resultIntegerDigits = (int)Math.min(Integer.MAX_VALUE, resultDigitsLong);
        // Working precision covers the predicted integer digits plus guard digits, scale and eight
        // spare, clamped between 34 and 4112.
        int precision = Math.min(4112,
                Math.max(34, resultIntegerDigits + ExactNumericPolicy.guardDigits()
                        + ExactNumericPolicy.decimalScale() + 8));
        MathContext mc = new MathContext(precision, RoundingMode.HALF_EVEN);
        if (denominator == 1)
            return ExactNumericPolicy.normalizeComputedDecimal(value.pow(numerator, mc));
        // The root is taken at the same context before the power, so an exponent of 6/5 computes
        // the fifth root and then raises it to the sixth.
        BigDecimal root = nthRoot(value, denominator, mc);
        return ExactNumericPolicy.normalizeComputedDecimal(root.pow(numerator, mc).stripTrailingZeros());
    }

    /**
     * Returns zero for null or non-positive input, and the rounded value when n is one or less; a
     * null context means 34 digits with HALF_EVEN.
     */
    public static BigDecimal nthRoot(BigDecimal value, int n, MathContext mc) {
        if (value == null || value.signum() <= 0) return BigDecimal.ZERO;
        if (n <= 1) return value.round(mc == null ? new MathContext(34, RoundingMode.HALF_EVEN) : mc);
        MathContext context = mc == null ? new MathContext(34, RoundingMode.HALF_EVEN) : mc;
        value = value.round(context);
        long magnitude = ExactNumericPolicy.decimalOrder(value);
        // Floor division keeps negative orders rounding down: an order of 3 with n = 3 gives a
        // bracket of (0, 100) and a first estimate of 10, and an order of -1 with n = 2 gives (0,
        // 1) and 0.1.
        long exponentLong = Math.floorDiv(magnitude, n);
        if (exponentLong < Integer.MIN_VALUE || exponentLong > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Exact root exponent is out of range");
        int exponent = (int)exponentLong;
        BigDecimal low = BigDecimal.ZERO;
        BigDecimal high = BigDecimal.ONE.scaleByPowerOfTen(exponent + 1);
        if (high.signum() <= 0) high = BigDecimal.ONE;
        BigDecimal estimate = BigDecimal.ONE.scaleByPowerOfTen(exponent);
        if (estimate.compareTo(low) <= 0 || estimate.compareTo(high) >= 0)
            estimate = low.add(high, context).divide(BigDecimal.valueOf(2L), context);
        BigDecimal nDecimal = BigDecimal.valueOf(n);
        BigDecimal nMinusOne = BigDecimal.valueOf(n - 1L);
        // Allows four rounds per digit of precision and never fewer than 48; when they run out the
        // midpoint of the bracket is returned.
        int iterations = Math.max(48, context.getPrecision() * 4);
        for (int i = 0; i < iterations; i++) {
            BigDecimal denominator = estimate.pow(n - 1, context);
            // Replacing a zero power with one keeps the division below from throwing.
            if (denominator.signum() == 0) denominator = BigDecimal.ONE;
            // Newton step for x^n = value: ((n - 1)·x + value / x^(n-1)) / n; for n = 3, value
            // 1000 and x = 10 it gives (20 + 10) / 3 = 10, whose cube matches and returns at once.
            BigDecimal next = nMinusOne.multiply(estimate, context)
                    .add(value.divide(denominator, context), context).divide(nDecimal, context);
            // Fall back to bisection whenever the Newton step leaves the current bracket.
            if (next.compareTo(low) <= 0 || next.compareTo(high) >= 0)
                next = low.add(high, context).divide(BigDecimal.valueOf(2L), context);
            int comparison = next.pow(n, context).compareTo(value);
            if (comparison == 0) return next.round(context);
            if (comparison < 0) low = next; else high = next;
            BigDecimal width = high.subtract(low, context).abs();
            BigDecimal scale = high.abs().max(BigDecimal.ONE);
            // Tolerance is 10^-max(8, precision - 2) times max(|high|, 1); at precision 34 the
            // bracket must shrink to 10^-32 of that scale.
            if (width.compareTo(scale.scaleByPowerOfTen(-Math.max(8, context.getPrecision() - 2))) <= 0)
                return low.add(high, context).divide(BigDecimal.valueOf(2L), context).round(context);
            // A step that repeats the previous estimate is a fixed point, so further rounds could
            // not move it.
            if (next.compareTo(estimate) == 0) break;
            estimate = next;
        }
        return low.add(high, context).divide(BigDecimal.valueOf(2L), context).round(context);
    }
}
