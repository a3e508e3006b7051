/*
 * Raises a positive BigDecimal to a positive rational power numerator/denominator, keeping results
 * within the digit limits held by ExactNumericPolicy. powRational can memoize results in a
 * lock-free table of 512 slots, used as 256 two-entry buckets. Each entry records the policy
 * settings it was computed under, so a later configure call cannot serve a result computed under
 * other limits. powRationalUncached sizes a MathContext from the expected result size, then raises
 * directly for whole exponents or calls nthRoot first. nthRoot brackets the root between zero and
 * a power of ten and narrows it with Newton steps guarded by bisection.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.common.util.PerfR2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ExactBigDecimalMath {

    /**
     * Upper bound for both numerator and denominator: the uncached path throws above it, and the
     * cached path skips the table for such inputs so that the same exception still reaches the
     * caller.
     */
    private static final int MAX_RATIONAL_EXPONENT = 4096;

    /**
     * Read once at class load; when false, every call goes straight to powRationalUncached.
     */
    private static final boolean POW_MEMO = PerfR2.on("powMemo");
    private static final int POW_MEMO_SLOTS = 512;
    /**
     * Each slot is swapped atomically for an immutable PowEntry, so a reader sees a whole old or a
     * whole new entry; a lost write only costs a later recomputation.
     */
    private static final AtomicReferenceArray<PowEntry> POW_CACHE
            = new AtomicReferenceArray<>(POW_MEMO_SLOTS);

    /**
     * The key fields plus the three policy settings in force when result was computed; result is
     * valid only while all of them match.
     */
    private record PowEntry(BigDecimal value, int numerator, int denominator,
                            int decimalScale, int guardDigits, int maxIntegerDigits,
                            BigDecimal result) {

        /**
         * The int fields are compared first and BigDecimal.equals last; equals is scale-sensitive,
         * so 2.0 and 2.00 are separate keys.
         */
        boolean matches(BigDecimal other, int num, int den, int scale, int guard, int maxDigits) {
            return this.numerator == num && this.denominator == den
                    && this.decimalScale == scale && this.guardDigits == guard
                    && this.maxIntegerDigits == maxDigits
                    && this.value.equals(other);
        }
    }

    private ExactBigDecimalMath() {
    }

    public static BigDecimal powRational(BigDecimal value, int numerator, int denominator) {
        // Rejected or out-of-range inputs bypass the table, so the uncached method's zero result
        // or exception is unchanged and nothing odd is stored.
        if (!POW_MEMO || value == null || value.signum() <= 0
                || numerator <= 0 || denominator <= 0
                || numerator > MAX_RATIONAL_EXPONENT || denominator > MAX_RATIONAL_EXPONENT) {
            return powRationalUncached(value, numerator, denominator);
        }
        // Policy values are snapshotted before the lookup, so the key and the stored entry
        // describe the same configuration.
        int scale = ExactNumericPolicy.decimalScale();
        int guard = ExactNumericPolicy.guardDigits();
        int maxDigits = ExactNumericPolicy.maxIntegerDigits();
        int base = powSlot(value, numerator, denominator);
        PowEntry first = POW_CACHE.get(base);
        if (first != null && first.matches(value, numerator, denominator, scale, guard, maxDigits)) {
            return first.result();
        }
        // The odd slot of the bucket holds the entry displaced by the last insert.
        PowEntry second = POW_CACHE.get(base + 1);
        if (second != null && second.matches(value, numerator, denominator, scale, guard, maxDigits)) {
            return second.result();
        }
        BigDecimal result = powRationalUncached(value, numerator, denominator);
        // If configure ran while the result was being computed, it may reflect mixed settings, so
        // it is returned but not cached.
        if (scale == ExactNumericPolicy.decimalScale()
                && guard == ExactNumericPolicy.guardDigits()
                && maxDigits == ExactNumericPolicy.maxIntegerDigits()) {
            // The new entry goes into the even slot and the old front entry is demoted; whatever
            // sat in the odd slot is dropped, which keeps the two most recent keys per bucket.
            if (first != null) {
                POW_CACHE.set(base + 1, first);
            }
            POW_CACHE.set(base, new PowEntry(value, numerator, denominator,
                    scale, guard, maxDigits, result));
        }
        return result;
    }

    // Returns an even slot index; each pair holds the newest entry and the one it replaced.
    private static int powSlot(BigDecimal value, int numerator, int denominator) {
        int h = value.hashCode();
        h = h * 31 + numerator;
        h = h * 31 + denominator;
        // Multiplying by the golden-ratio constant and folding the high half down spreads nearby
        // hashes across the slots.
        h *= 0x9E3779B9;
        h ^= h >>> 16;
        // The mask 510 (binary 111111110) clears bit 0 and gives an even index from 0 to 510, so
        // base + 1 is at most 511.
        return (h & (POW_MEMO_SLOTS - 2));
    }

    static BigDecimal powRationalUncached(BigDecimal value, int numerator, int denominator) {
        // A null, zero or negative base and non-positive exponents yield zero rather than an
        // exception.
        if (value == null || value.signum() <= 0 || numerator <= 0 || denominator <= 0) {
            return BigDecimal.ZERO;
        }
        if (numerator > MAX_RATIONAL_EXPONENT || denominator > MAX_RATIONAL_EXPONENT) {
            throw new IllegalArgumentException("Exact rational exponent is outside the safe domain");
        }

        value = ExactNumericPolicy.normalizeComputedDecimal(value);
        long inputDigits = ExactNumericPolicy.decimalIntegerDigits(value);
        // Result integer digits are ceil(inputDigits * numerator / denominator); for example, a
        // 10-digit value to the power 3/2 gives ceil(30 / 2) = 15.
        long resultDigits = Math.max(1L, (inputDigits * numerator + denominator - 1L) / denominator);
        // The magnitude is capped before any costly pow runs.
        if (resultDigits > 8192L) {
            throw new IllegalArgumentException("Exact rational result exceeds the safe digit limit");
        }
        int resultIntegerDigits = (int) Math.min(Integer.MAX_VALUE, resultDigits);
        // The precision covers the integer digits plus guard and kept fraction digits plus 8
        // spare, clamped to 34..4112; with the defaults and 15 result digits it is 15 + 16 + 6 + 8
        // = 45.
        int precision = Math.min(4112, Math.max(34,
                resultIntegerDigits
                + ExactNumericPolicy.guardDigits()
                + ExactNumericPolicy.decimalScale()
                + 8));
        MathContext workingContext = new MathContext(precision, RoundingMode.HALF_EVEN);

        if (denominator == 1) {
            // Whole exponents skip root finding; the final normalize rounds to the fractional
            // limit and re-checks bounds, so large results can throw here.
            return ExactNumericPolicy.normalizeComputedDecimal(value.pow(numerator, workingContext));
        }

        // The root is taken before raising, which keeps intermediate values near the final
        // magnitude.
        BigDecimal root = nthRoot(value, denominator, workingContext);
        return ExactNumericPolicy.normalizeComputedDecimal(root.pow(numerator, workingContext).stripTrailingZeros());
    }

    /**
     * A null context means 34 significant digits with HALF_EVEN rounding.
     */
    public static BigDecimal nthRoot(BigDecimal value, int n, MathContext context) {
        if (value == null || value.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // For n of 1 or less, the value itself is returned, only rounded.
        if (n <= 1) {
            return value.round(context == null ? new MathContext(34, RoundingMode.HALF_EVEN) : context);
        }

        MathContext workingContext = context == null
                ? new MathContext(34, RoundingMode.HALF_EVEN)
                : context;
        BigDecimal target = value.round(workingContext);

        long orderLong = ExactNumericPolicy.decimalOrder(target);
        // decimalOrder is the power of ten of the leading digit, so floorDiv by n gives the root's
        // order: 12345 has order 4 and its square root order 2, and 0.001 has order -3 and its
        // cube root order -1.
        long exponentLong = Math.floorDiv(orderLong, (long) n);
        if (exponentLong < Integer.MIN_VALUE || exponentLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Exact root exponent is out of range");
        }
        int exponent = (int) exponentLong;

        BigDecimal low = BigDecimal.ZERO;
        // The root is below 10^(exponent+1), so zero and this value bracket it.
        BigDecimal high = BigDecimal.ONE.scaleByPowerOfTen(exponent + 1);
        if (high.signum() <= 0) {
            high = BigDecimal.ONE;
        }

        // The first guess is 10^exponent, the smallest value with the root's order.
        BigDecimal estimate = BigDecimal.ONE.scaleByPowerOfTen(exponent);
        if (estimate.compareTo(low) <= 0 || estimate.compareTo(high) >= 0) {
            estimate = low.add(high, workingContext)
                    .divide(BigDecimal.valueOf(2L), workingContext);
        }

        // Newton iteration, falling back to bisection whenever a step leaves the bracket.
        BigDecimal nDecimal = BigDecimal.valueOf(n);
        BigDecimal nMinusOne = BigDecimal.valueOf(n - 1L);
        // The budget grows with precision because a bisection step gains only about one bit.
        int iterations = Math.max(48, workingContext.getPrecision() * 4);
        for (int i = 0; i < iterations; i++) {
            BigDecimal estimatePow = estimate.pow(n - 1, workingContext);
            // A power that underflows to zero is replaced by one, so the division below cannot
            // divide by zero.
            if (estimatePow.signum() == 0) {
                estimatePow = BigDecimal.ONE;
            }

            // Newton's step for x^n = target: ((n-1)x + target / x^(n-1)) / n.
            BigDecimal next = nMinusOne.multiply(estimate, workingContext)
                    .add(target.divide(estimatePow, workingContext), workingContext)
                    .divide(nDecimal, workingContext);
            // A step landing on or outside the bracket is replaced by the midpoint, which keeps
            // the bracket shrinking.
            if (next.compareTo(low) <= 0 || next.compareTo(high) >= 0) {
                next = low.add(high, workingContext)
                        .divide(BigDecimal.valueOf(2L), workingContext);
            }

            // Comparing the candidate's nth power with the target tells which bound to move; an
            // exact match returns at once.
            int comparison = next.pow(n, workingContext).compareTo(target);
            if (comparison == 0) {
                return next.round(workingContext);
            }
            if (comparison < 0) {
                low = next;
            } else {
                high = next;
            }

            BigDecimal interval = high.subtract(low, workingContext).abs();
            BigDecimal reference = high.abs().max(BigDecimal.ONE);
            // Stops once the bracket width is at most max(|high|, 1) * 10^-(precision - 2), using
            // at least 8 digits; at precision 45 that is 10^-43 relative.
            if (interval.compareTo(reference.scaleByPowerOfTen(-Math.max(8, workingContext.getPrecision() - 2))) <= 0) {
                return low.add(high, workingContext)
                        .divide(BigDecimal.valueOf(2L), workingContext)
                        .round(workingContext);
            }
            // A Newton step that repeats the estimate cannot make further progress.
            if (next.compareTo(estimate) == 0) {
                break;
            }
            estimate = next;
        }

        // With the budget spent, the bracket midpoint is the best estimate.
        return low.add(high, workingContext)
                .divide(BigDecimal.valueOf(2L), workingContext)
                .round(workingContext);
    }
}
