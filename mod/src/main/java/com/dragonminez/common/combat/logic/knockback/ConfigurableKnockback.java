package com.dragonminez.common.combat.logic.knockback;

/**
 * An entity whose knockback from the next hits is scaled: 1 is normal, 0 none.
 */
public interface ConfigurableKnockback {

	void setKnockbackMultiplier(float multiplier);
}
