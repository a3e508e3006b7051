/*
 * Validates an orb redemption and computes its exact integer outcome: how many orbs to remove, the
 * TP reward and the balance after crediting it. ChampionsConsumableApi calls create for real
 * redemptions, and calls reward and multiplier for previews and validation. Every invalid input
 * surfaces as IllegalArgumentException.
 */
package com.dragonminez.champions.api.item;

import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Validated integer plan for an orb redemption. */
record OrbRedemptionPlan(int count, BigInteger reward, BigInteger balance) {
    /**
     * Same as the five-argument create with multiplier "1".
     */
    static OrbRedemptionPlan create(String perOrb, int available, int requested, BigInteger before) {
        return create(perOrb, available, requested, before, "1");
    }

    static BigDecimal multiplier(String raw) {
        // Allows one to four integer digits and up to six decimals, with no sign or exponent. It
        // then requires 0 < value <= 1000: "0.5" and "1000" pass, while "0.000" and "1000.000001"
        // fail.
        if (raw == null || raw.length() > 16 || !raw.matches("[0-9]{1,4}(\\.[0-9]{1,6})?"))
            throw new IllegalArgumentException("multiplier");
        BigDecimal value = new BigDecimal(raw);
        if (value.signum() <= 0 || value.compareTo(new BigDecimal("1000")) > 0)
            throw new IllegalArgumentException("multiplier");
        return value;
    }

    static BigInteger reward(String perOrb, int count, String multiplier) {
        if (count < 1) throw new IllegalArgumentException("count");
        BigInteger unit = ExactNumericPolicy.parseInteger(perOrb);
        if (unit.signum() <= 0) throw new IllegalArgumentException("value");
        // The product is truncated toward zero: 3 TP × 1 orb × 0.5 gives 1.5, credited as 1.
        BigInteger result = ExactNumericPolicy.requireInteger(new BigDecimal(unit.multiply(BigInteger.valueOf(count)))
                .multiply(multiplier(multiplier)).toBigInteger());
        // A result truncated to zero is refused, for example 1 TP × 1 orb × 0.5.
        if (result.signum() <= 0) throw new IllegalArgumentException("zero reward");
        return result;
    }

    static OrbRedemptionPlan create(String perOrb, int available, int requested, BigInteger before, String multiplier) {
        if (requested != 0 && requested != 1 && requested != 64) throw new IllegalArgumentException("quantity");
        // A request of 0 takes all available orbs. With 70 available, 0 gives a count of 70 and 64
        // gives 64, while 64 with only 50 available fails.
        int count = requested == 0 ? available : requested;
        if (count <= 0 || available < count) throw new IllegalArgumentException("insufficient orbs");
        BigInteger unit = ExactNumericPolicy.parseInteger(perOrb);
        // A negative starting balance is rejected, as is a non-positive per-orb value.
        if (unit.signum() <= 0 || before.signum() < 0) throw new IllegalArgumentException("value");
        BigInteger reward = reward(perOrb, count, multiplier);
        BigInteger after = ExactNumericPolicy.requireInteger(before.add(reward));
        return new OrbRedemptionPlan(count, reward, after);
    }
}
