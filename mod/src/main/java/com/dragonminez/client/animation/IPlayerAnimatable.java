package com.dragonminez.client.animation;

/**
 * What the mod's player animation state exposes on a player: the animation playing, flight, ki
 * shooting and combat poses.
 */
public interface IPlayerAnimatable {
	/** Name of the animation playing now, or null. */
	String dragonminez$getCurrentPlayingAnimation();

	boolean dragonminez$isFlying();

	boolean dragonminez$isShootingKi();

	boolean dragonminez$isPlayingCombatAnimation();

	/** How far the combat stance is blended in, 0 to 1. */
	float dragonminez$getCombatPlacementWeight();

	/** Plays a ki animation by name; loop keeps it going until another replaces it. */
	void dragonminez$playKiAnimation(String animation, boolean loop);
}
