package com.dragonminez.common.combat.util;

/**
 * What the mod adds to the game client for melee: the local player's swing and combo. The attack
 * key starts the swing; its strike is sent to the server when the upswing has run out.
 */
public interface Minecraft_DMZ {

	/** Position of the local player's swing in its combo. */
	int getComboCount();

	/** Ticks left before the swing under way lands. */
	int getUpswingTicks();

	/** Drops the swing under way before it lands. */
	void cancelUpswing();

	/** Whether a target stands in reach of the current swing. */
	boolean hasTargetsInReach();

	/** Progress of the swing under way, 0 to 1. */
	float getSwingProgress();

	/** Shows the counter step of a parry. */
	void playCounterStepPresentation();

	/** Ends the counter step presentation. */
	void clearCounterStepPresentation();
}
