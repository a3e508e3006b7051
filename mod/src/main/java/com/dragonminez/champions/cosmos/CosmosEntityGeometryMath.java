/*
 * Coordinate arithmetic for a world that repeats every period blocks along x and z, with no state
 * of its own. delta folds a coordinate into the half-period band around zero, and validCell bounds
 * a cell's period against its influence radius. queryOffsets uses contains to reject a query box
 * whose midpoint lies outside the square influence area around a centre. It then asks axisOffsets
 * separately for x and z which whole-period shifts make the box overlap that area, and pairs the
 * two answers.
 */
package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class CosmosEntityGeometryMath {
    /**
     * Cap on the non-zero offsets returned; queryOffsets compares the x-by-z product with this
     * plus one because both axis lists contain 0, and the (0, 0) pair is dropped.
     */
    public static final int MAX_QUERY_OFFSETS = 80;

    private CosmosEntityGeometryMath() {}

    public record Offset(double x, double z) {}

    /**
     * Result lies in [-period/2, period/2]; e.g. period 100 and position 260 give 60, and since 60
     * > 50 the result is -40, while -70 gives 30. Exact halves are kept as they are, and
     * non-finite positions or a non-positive period return the input unchanged.
     */
    public static double delta(double position, int period) {
        if (!Double.isFinite(position) || period <= 0) {
            return position;
        }
        double difference = position % period;
        if (difference > period * 0.5D) {
            difference -= period;
        } else if (difference < -period * 0.5D) {
            difference += period;
        }
        // Turns a negative zero left by % into positive zero.
        return difference == 0.0D ? 0.0D : difference;
    }

    /**
     * Requires period above 32 with period - 32 a multiple of 8, and influenceRadius from period
     * to period + 224 and at most 2 * torus; e.g. period 64 gives torus 64, so radii 64 to 128
     * pass. The work is done in long so large periods cannot overflow.
     */
    public static boolean validCell(int period, int influenceRadius) {
        long torus = 2L * ((long) period - 32L);
        return torus > 0L
                && torus <= Integer.MAX_VALUE
                && torus % 16L == 0L
                && influenceRadius >= period
                && influenceRadius <= (long) period + 224L
                && influenceRadius <= 2L * torus;
    }

    /**
     * Square test, inclusive at the edges; NaN or infinite coordinates and a non-positive radius
     * always fail.
     */
    public static boolean contains(double x, double z, int centerX, int centerZ, int influenceRadius) {
        return Double.isFinite(x) && Double.isFinite(z)
                && influenceRadius > 0
                && Math.abs(x - centerX) <= influenceRadius
                && Math.abs(z - centerZ) <= influenceRadius;
    }

    public static List<Offset> queryOffsets(
            int centerX,
            int centerZ,
            int period,
            int influenceRadius,
            double left,
            double top,
            double right,
            double bottom
    ) {
        // The box runs in x from left to right and in z from top to bottom; non-finite or inverted
        // boxes, or a radius above two periods, yield an empty list.
        if (period <= 0
                || influenceRadius <= 0
                || influenceRadius > 2L * period
                || !Double.isFinite(left)
                || !Double.isFinite(top)
                || !Double.isFinite(right)
                || !Double.isFinite(bottom)
                || right < left
                || bottom < top) {
            return List.of();
        }
        double midpointX = 0.5D * left + 0.5D * right;
        double midpointZ = 0.5D * top + 0.5D * bottom;
        if (!contains(midpointX, midpointZ, centerX, centerZ, influenceRadius)) {
            return List.of();
        }
        List<Long> xs = axisOffsets(left, right, (double) centerX - influenceRadius,
                (double) centerX + influenceRadius, period);
        List<Long> zs = axisOffsets(top, bottom, (double) centerZ - influenceRadius,
                (double) centerZ + influenceRadius, period);
        // Both lists always hold 0, so a product of 81 still leaves at most 80 offsets once (0, 0)
        // is skipped; larger grids return nothing rather than a partial list.
        if ((long) xs.size() * (long) zs.size() > MAX_QUERY_OFFSETS + 1L) {
            return List.of();
        }
        List<Offset> offsets = new ArrayList<>();
        for (long offsetX : xs) {
            for (long offsetZ : zs) {
                if (offsetX != 0L || offsetZ != 0L) {
                    offsets.add(new Offset((double) offsetX * period, (double) offsetZ * period));
                }
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Returns period multiples k, with 0 first, at which [min, max] shifted by k * period reaches
     * [lower, upper]; if the box already covers the whole range, only 0.
     */
    private static List<Long> axisOffsets(double min, double max, double lower, double upper, int period) {
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        result.add(0L);
        if (min > lower || max < upper) {
            double width = max - min;
            // A box at least one period wide starts from the first shift that reaches lower and
            // steps by floor(width / period), at most 8 times, stopping once the shifted max
            // reaches upper; e.g. lower 0, upper 500, box 100..250, period 100 gives -1, 0, 1, 2,
            // 3.
            if (width >= period) {
                long first = (long) Math.floor((lower - min) / period);
                long step = Math.max(1L, (long) Math.floor(width / period));
                long offset = first;
                for (int index = 0; index < 8; index++, offset += step) {
                    result.add(offset);
                    if (max + (double) offset * period >= upper) {
                        break;
                    }
                }
            } else {
                // A narrower box takes every k whose shifted box overlaps the range; e.g. lower 0,
                // upper 200, box 50..80, period 100 gives ceil(-0.8) = 0 through floor(1.5) = 1.
                long first = (long) Math.ceil((lower - max) / period);
                long last = (long) Math.floor((upper - min) / period);
                for (long offset = first; offset <= last; offset++) {
                    result.add(offset);
                }
            }
        }
        return List.copyOf(result);
    }
}
