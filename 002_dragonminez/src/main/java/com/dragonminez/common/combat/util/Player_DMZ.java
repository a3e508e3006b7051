package com.dragonminez.common.combat.util;

import com.dragonminez.common.combat.player.AttackHand;

/** What the mod adds to a player for melee. No class implements it, so a check for it is false. */
public interface Player_DMZ {

	/** The swing the player is throwing, or null. */
	AttackHand getCurrentAttack();

	/** Rolls a critical hit with the given chance (0 to 1) and remembers the result for the hit. */
	boolean rollAndGetCriticalStatus(double chance);
}
