/*
 * Wraps a BigDecimal in an immutable value whose non-zero instances all pass
 * ExactNumericPolicy.requireDecimal in the private constructor, while null and zero collapse to
 * the shared ZERO. Arithmetic and rescaling build new instances through of, so their results are
 * validated the same way. Equality and ordering follow numeric value, not scale.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Immutable decimal domain value. Its construction is validated by the numeric policy.
 */
public final class ExactDecimal implements Comparable<ExactDecimal> {
    public static final ExactDecimal ZERO = new ExactDecimal(BigDecimal.ZERO);

    private final BigDecimal value;

    private ExactDecimal(BigDecimal value) {
        this.value = ExactNumericPolicy.requireDecimal(value);
    }

    public static ExactDecimal of(BigDecimal value) {
        return value == null || value.signum() == 0 ? ZERO : new ExactDecimal(value);
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its binary
     * expansion; NaN and infinities are rejected first.
     */
    public static ExactDecimal of(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Decimal must be finite");
        return of(BigDecimal.valueOf(value));
    }

    public static ExactDecimal parse(String value) {
        return of(ExactNumericPolicy.parseDecimal(value));
    }

    public BigDecimal value() { return value; }
    public String asString() { return value.stripTrailingZeros().toPlainString(); }
    public ExactDecimal add(ExactDecimal other) {
        // A null operand counts as zero.
        return of(value.add(other == null ? BigDecimal.ZERO : other.value));
    }
    public ExactDecimal subtract(ExactDecimal other) {
        return of(value.subtract(other == null ? BigDecimal.ZERO : other.value));
    }
    public ExactDecimal setScale(int scale, RoundingMode roundingMode) {
        // A rescale that rounds to zero returns ZERO.
        return of(value.setScale(scale, roundingMode));
    }
    public float floatValueSaturated() { return ExactNumericPolicy.toFloatSaturated(value); }
    public double doubleValueSaturated() { return ExactNumericPolicy.toDoubleSaturated(value); }

    @Override
    public int compareTo(ExactDecimal other) { return value.compareTo(other.value); }
    @Override
    public boolean equals(Object object) {
        // Compares by value, so 1.0 equals 1.00; hashCode strips trailing zeros to stay consistent
        // with this.
        return object instanceof ExactDecimal other && value.compareTo(other.value) == 0;
    }
    @Override
    public int hashCode() { return Objects.hash(value.stripTrailingZeros()); }
    @Override
    public String toString() { return asString(); }
}
