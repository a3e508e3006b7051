package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.config.ConfigManager;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Stamina cost of a melee swing. A swing costs the attacker's stamina per hit; with less stamina
 * than that left, the swing still lands but its damage shrinks in proportion to the stamina
 * there was, never below {@link #MIN_RATIO}. A weapon hit needs no stamina when the combat
 * config says so.
 */
public final class MeleeStaminaPolicy {

	/** Share of its damage a swing keeps with no stamina left. */
	public static final double MIN_RATIO = 0.25D;

	private MeleeStaminaPolicy() {
	}

	/**
	 * Share of its damage a swing deals: 1 with stamina for the hit (or no cost), else
	 * {@code current / required} and at least {@link #MIN_RATIO}.
	 *
	 * @param weaponHit whether a weapon (not a fist) swings
	 * @param current   the attacker's stamina before the hit
	 * @param required  stamina the hit costs
	 */
	public static double damageRatio(boolean weaponHit, double current, double required) {
		if (weaponHit && !weaponNeedsStamina()) return 1.0D;
		if (!(required > 0.0D) || current >= required) return 1.0D;
		double ratio = Math.max(0.0D, current) / required;
		return Math.max(MIN_RATIO, Math.min(1.0D, ratio));
	}

	/** {@link #damageRatio} for exact numbers; null stamina counts as none, a null cost as free. */
	public static BigDecimal damageRatioExact(boolean weaponHit, BigDecimal current, BigDecimal required) {
		if (weaponHit && !weaponNeedsStamina()) return BigDecimal.ONE;
		if (required == null || required.signum() <= 0) return BigDecimal.ONE;
		BigDecimal have = current == null ? BigDecimal.ZERO : current.max(BigDecimal.ZERO);
		if (have.compareTo(required) >= 0) return BigDecimal.ONE;
		BigDecimal ratio = have.divide(required, MathContext.DECIMAL64);
		return ratio.max(BigDecimal.valueOf(MIN_RATIO)).min(BigDecimal.ONE);
	}

	private static boolean weaponNeedsStamina() {
		return ConfigManager.getCombatConfig() == null || ConfigManager.getCombatConfig().weaponHitNeedsStamina();
	}
}
