/*
 * Wraps a BigInteger in an immutable value, validating each non-zero instance with
 * ExactNumericPolicy.requireInteger and mapping null and zero to the shared ZERO. Every arithmetic
 * method builds its result through of, so results are validated the same way and zero results
 * return ZERO. Conversions to primitive types delegate to the policy's saturated helpers.
 */
package com.dragonminez.common.numeric;

import java.math.BigInteger;
import java.util.Objects;

/** Immutable exact integer domain value. */
public final class ExactInteger implements Comparable<ExactInteger> {
    public static final ExactInteger ZERO = new ExactInteger(BigInteger.ZERO);

    private final BigInteger value;

    private ExactInteger(BigInteger value) {
        this.value = ExactNumericPolicy.requireInteger(value);
    }

    public static ExactInteger of(BigInteger value) {
        return value == null || value.signum() == 0 ? ZERO : new ExactInteger(value);
    }

    public static ExactInteger of(long value) { return of(BigInteger.valueOf(value)); }
    public static ExactInteger parse(String value) { return of(ExactNumericPolicy.parseInteger(value)); }
    public BigInteger value() { return value; }
    public String asString() { return value.toString(); }
    public ExactInteger add(ExactInteger other) {
        // A null operand counts as zero.
        return of(value.add(other == null ? BigInteger.ZERO : other.value));
    }
    public ExactInteger subtract(ExactInteger other) {
        return of(value.subtract(other == null ? BigInteger.ZERO : other.value));
    }
    /**
     * The long factor is widened to BigInteger, so the product cannot overflow before validation.
     */
    public ExactInteger multiply(long factor) { return of(value.multiply(BigInteger.valueOf(factor))); }
    public int intValueSaturated() { return ExactNumericPolicy.toIntSaturated(value); }
    public long longValueSaturated() { return ExactNumericPolicy.toLongSaturated(value); }
    public double doubleValueSaturated() { return ExactNumericPolicy.toDoubleSaturated(value); }

    @Override
    public int compareTo(ExactInteger other) { return value.compareTo(other.value); }
    @Override
    public boolean equals(Object object) {
        // BigInteger equality carries no scale, so equals agrees with compareTo here.
        return object instanceof ExactInteger other && value.equals(other.value);
    }
    @Override
    public int hashCode() { return Objects.hash(value); }
    @Override
    public String toString() { return value.toString(); }
}
