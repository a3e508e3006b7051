package com.dragonminez.common.combat.logic.player;

/**
 * What the mod adds to the local player to keep its melee combo in step with the server.
 */
public interface PlayerAttackProperties {

	/** Position in the combo of the next swing. */
	int getComboCount();

	/** Sets the position in the combo of the next swing. */
	void setComboCount(int comboCount);
}
