package com.dragonminez.champions.combat;

/**
 * Pure power arithmetic for Champions conditional Race/Form PVP multipliers.
 */
public final class PvpFormPower {

    private PvpFormPower() {
    }

    /**
     * Combines a form and a stack multiplier: their product, or their additive
     * excess over the neutral base ({@code form + stack - 1}). Non-finite or
     * non-positive values count as 1; an infinite result becomes
     * {@code Double.MAX_VALUE}.
     */
    public static double combine(double form, double stack, boolean multiply) {
        form = positive(form);
        stack = positive(stack);
        // Example: form 2 and stack 1.5 give 3.0 multiplied, 2.5 additive; 0.2 and 0.3 additive
        // give -0.5, which becomes 1.
        double combined = multiply ? form * stack : (form + stack - 1.0);
        return combined == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : positive(combined);
    }

    /**
     * Dampened superiority ratio {@code (attacker/defender)^exponent}, computed
     * in log space. {@code exponent=0} forces parity; {@code exponent=1} keeps
     * the complete ratio; a non-finite exponent uses 0.5.
     */
    public static double ratio(double attacker, double defender, double exponent) {
        double power = Double.isFinite(exponent) ? Math.max(0.0, Math.min(1.0, exponent)) : 0.5;
        // Clamping the log keeps the result finite and above zero; example: 100 against 1 at
        // exponent 0.5 gives 10.
        return Math.exp(Math.max(Math.log(Double.MIN_NORMAL), Math.min(Math.log(Double.MAX_VALUE),
                (Math.log(positive(attacker)) - Math.log(positive(defender))) * power)));
    }

    private static double positive(double value) {
        return Double.isFinite(value) && value > 0.0 ? value : 1.0;
    }
}
