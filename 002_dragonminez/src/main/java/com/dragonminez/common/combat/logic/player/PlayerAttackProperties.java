package com.dragonminez.common.combat.logic.player;

/**
 * What the mod adds to the local player to keep its melee combo in step with the server. No class
 * implements it, so a check for it is false.
 */
public interface PlayerAttackProperties {

	/** Sets the position in the combo of the next swing. */
	void setComboCount(int comboCount);
}
