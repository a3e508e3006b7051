/*
 * Checks MeleeStaminaPolicy's damage ratio in four cases: stamina that covers the cost, stamina
 * short of it, no stamina at all, and the BigDecimal variant damageRatioExact, which must give the
 * same numbers as the double one.
 */
package com.dragonminez.common.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.common.combat.logic.player.MeleeStaminaPolicy;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Damage a swing keeps by the stamina the attacker has for it. */
class MeleeStaminaPolicyTest {

	@Test
	void enoughStaminaKeepsFullDamage() {
		assertEquals(1.0D, MeleeStaminaPolicy.damageRatio(false, 10.0D, 10.0D));
		// Zero stamina against a zero cost still counts as enough, so a swing that costs nothing
		// keeps the full ratio of 1.0.
		assertEquals(1.0D, MeleeStaminaPolicy.damageRatio(false, 0.0D, 0.0D));
	}

	@Test
	void tooLittleStaminaScalesDamageInProportion() {
		// 5 of the 10 needed gives 5 / 10 = 0.5, the plain share rather than the MIN_RATIO floor.
		assertEquals(0.5D, MeleeStaminaPolicy.damageRatio(false, 5.0D, 10.0D), 1.0E-9);
	}

	@Test
	void noStaminaStillLandsTheFloorShare() {
		assertEquals(MeleeStaminaPolicy.MIN_RATIO, MeleeStaminaPolicy.damageRatio(false, 0.0D, 10.0D), 1.0E-9);
	}

	@Test
	void exactNumbersFollowTheSameRule() {
		assertEquals(0, new BigDecimal("0.5").compareTo(
				MeleeStaminaPolicy.damageRatioExact(false, new BigDecimal("5"), new BigDecimal("10"))));
		// A null stamina against a cost of 10 lands on the same floor share as 0.0 does in the
		// double version.
		assertEquals(0, BigDecimal.valueOf(MeleeStaminaPolicy.MIN_RATIO).compareTo(
				MeleeStaminaPolicy.damageRatioExact(false, null, new BigDecimal("10"))));
	}
}
