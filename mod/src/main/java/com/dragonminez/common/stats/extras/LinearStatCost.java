/*
 * Computes the exact total price of buying a run of consecutive stat levels. Each level's price
 * follows a line that is steeper below a threshold level, is raised to a floor of startingCost, is
 * scaled by an effect factor and is rounded to a whole number. sum splits the run into at most two
 * segments, and sumSegment charges floored levels a fixed price. floorSum then adds up the
 * remaining rounded prices in closed form.
 */
package com.dragonminez.common.stats.extras;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class LinearStatCost {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private LinearStatCost() {}

    /**
     * Returns the cost of levels from through from + count - 1; a count of zero or less costs
     * nothing.
     */
    public static BigInteger sum(
            BigInteger from,
            BigInteger count,
            BigDecimal startingCost,
            BigInteger dynamicPriceLevel,
            BigDecimal coeffPrice,
            BigDecimal coeffEffect
    ) {
        if (count.signum() <= 0) {
            return BigInteger.ZERO;
        }
        if (from.signum() < 0 || startingCost.signum() < 0 || coeffPrice.signum() < 0) {
            throw new IllegalArgumentException("Nonnegative price inputs required");
        }

        // Levels below dynamicPriceLevel are priced on a steeper, shifted line
        BigInteger dynamicCount = dynamicPriceLevel
                .subtract(from)
                .max(BigInteger.ZERO)
                .min(count);

        BigDecimal dynamicSlope = new BigDecimal("1.25").multiply(coeffPrice);
        BigDecimal basePrice = startingCost.multiply(coeffPrice);
        // Both lines meet at dynamicPriceLevel: with coeffPrice 1, startingCost 10 and threshold
        // 4, level 4 costs 2.25 * 4 + 6 = 15 = 1.25 * 4 + 10.
        BigDecimal dynamicIntercept = basePrice
                .subtract(new BigDecimal(dynamicPriceLevel));

        // From 2 with count 5 and threshold 4, dynamicCount is 2, so levels 2 and 3 use the steep
        // line and levels 4 to 6 use the base line.
        BigInteger total = sumSegment(
                from,
                dynamicCount,
                dynamicSlope.add(BigDecimal.ONE),
                dynamicIntercept,
                startingCost,
                coeffEffect
        );

        return total.add(sumSegment(
                from.add(dynamicCount),
                count.subtract(dynamicCount),
                dynamicSlope,
                basePrice,
                startingCost,
                coeffEffect
        ));
    }

    private static BigInteger sumSegment(
            BigInteger from,
            BigInteger count,
            BigDecimal slope,
            BigDecimal intercept,
            BigDecimal startingCost,
            BigDecimal coeffEffect
    ) {
        if (count.signum() == 0) {
            return BigInteger.ZERO;
        }

        // Levels whose linear price falls below startingCost are charged the floor price
        BigDecimal unroundedStart = slope.multiply(new BigDecimal(from)).add(intercept);
        BigInteger floorPriceCount = BigInteger.ZERO;
        if (unroundedStart.compareTo(startingCost) < 0) {
            // Slope is never negative because sum rejects a negative coeffPrice, so ceil(gap /
            // slope) counts the levels still under the floor, and a zero slope never reaches it.
            floorPriceCount = slope.signum() == 0
                    ? count
                    : startingCost.subtract(unroundedStart)
                    .divide(slope, 0, RoundingMode.CEILING)
                    .toBigIntegerExact()
                    .min(count);
        }

        // Factors at or below one count as one, so the effect never lowers a price.
        boolean increasing = coeffEffect.compareTo(BigDecimal.ONE) > 0;
        BigDecimal effect = increasing ? coeffEffect : BigDecimal.ONE;
        BigInteger floorPrice = startingCost.multiply(effect)
                .setScale(0, increasing ? RoundingMode.CEILING : RoundingMode.FLOOR)
                .toBigIntegerExact();
        BigInteger total = floorPrice.multiply(floorPriceCount);
        count = count.subtract(floorPriceCount);
        if (count.signum() == 0) {
            return total;
        }

        // Scale the remaining line to integers and sum its per-level prices exactly
        BigDecimal segmentSlope = slope.multiply(effect);
        // Restarts the line at the first level at or above the floor.
        BigDecimal segmentIntercept = unroundedStart
                .add(slope.multiply(new BigDecimal(floorPriceCount)))
                .multiply(effect);
        // For slope 1.25 the scale is 2, giving a = 125 over den = 100.
        int scale = Math.max(0, Math.max(segmentSlope.scale(), segmentIntercept.scale()));
        BigInteger den = BigInteger.TEN.pow(scale);
        BigInteger a = segmentSlope.movePointRight(scale).toBigIntegerExact();
        BigInteger b = segmentIntercept.movePointRight(scale).toBigIntegerExact();
        if (increasing) {
            // Turns floor division into ceiling division
            b = b.add(den).subtract(BigInteger.ONE);
        }

        return total.add(floorSum(count, den, a, b));
    }

    // Sum of floor((a * i + b) / m) for i in [0, n)
    private static BigInteger floorSum(BigInteger n, BigInteger m, BigInteger a, BigInteger b) {
        BigInteger total = BigInteger.ZERO;
        while (true) {
            BigInteger[] adivm = a.divideAndRemainder(m);
            BigInteger[] bdivm = b.divideAndRemainder(m);
            // Removing whole multiples of m adds (a / m) times 0 + 1 + ... + (n - 1), plus n times
            // (b / m).
            total = total.add(n.multiply(n.subtract(BigInteger.ONE)).divide(TWO).multiply(adivm[0]));
            total = total.add(n.multiply(bdivm[0]));
            a = adivm[1];
            b = bdivm[1];

            BigInteger ymax = a.multiply(n).add(b);
            // Every remaining term floors to zero here; a zero a always stops here, so m never
            // becomes zero after the swap.
            if (ymax.compareTo(m) < 0) {
                return total;
            }

            // Counts the same lattice points with a and m swapped, as in Euclid's algorithm.
            n = ymax.divide(m);
            b = ymax.remainder(m);
            BigInteger oldM = m;
            m = a;
            a = oldM;
        }
    }
}
