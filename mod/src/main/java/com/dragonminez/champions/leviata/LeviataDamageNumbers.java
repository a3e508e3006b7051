/*
 * Clamps health around a Leviata strike. entry floors health at one. terminal keeps the proposed
 * value when the source is not owned; otherwise it returns zero, or the prior health floored at
 * zero.
 */
package com.dragonminez.champions.leviata;

import java.math.BigDecimal;

/** Health values used around a terminal Leviata strike. */
public final class LeviataDamageNumbers {
    private LeviataDamageNumbers() { }

    public static BigDecimal entry(BigDecimal health) { return health.max(BigDecimal.ONE); }

    public static BigDecimal terminal(BigDecimal before, BigDecimal proposed, boolean ownsSource, boolean validSession) {
        if (!ownsSource) return proposed;
        if (!validSession) return BigDecimal.ZERO;
        return before.max(BigDecimal.ZERO);
    }
}
