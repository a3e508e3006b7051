/*
 * Caps a positive training-point gain so the balance does not go past a limit.
 */
package com.dragonminez.common.numeric;

import java.math.BigInteger;

public final class TrainingPointBalanceLimit {

	private TrainingPointBalanceLimit() {
	}

	public static BigInteger accepted(BigInteger balance, BigInteger gain, BigInteger limit) {
		if (gain.signum() <= 0 || limit == null) {
			return gain;
		}
		// Example: balance 90, limit 100, gain 25 gives 10; a balance above the limit gives 0.
		return gain.min(limit.subtract(balance).max(BigInteger.ZERO));
	}
}
