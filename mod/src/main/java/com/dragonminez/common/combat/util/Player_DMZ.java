package com.dragonminez.common.combat.util;

import com.dragonminez.common.combat.player.AttackHand;

/** What the mod adds to a player for melee. */
public interface Player_DMZ {

	/** The swing the player is throwing, or null. */
	AttackHand getCurrentAttack();

	/** Sets the swing the player is throwing while its strike lands; null when it has landed. */
	void setCurrentAttack(AttackHand attack);

	/** Rolls a critical hit with the given chance (0 to 1). */
	boolean rollAndGetCriticalStatus(double chance);
}
