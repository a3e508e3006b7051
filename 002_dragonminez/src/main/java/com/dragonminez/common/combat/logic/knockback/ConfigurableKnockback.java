package com.dragonminez.common.combat.logic.knockback;

/**
 * An entity whose knockback from the next hits is scaled: 1 is normal, 0 none. No class
 * implements it, so a check for it is false.
 */
public interface ConfigurableKnockback {

	void setKnockbackMultiplier(float multiplier);
}
