package com.dragonminez.common.combat.weapon;

import java.util.List;

/**
 * How a weapon fights: its category (sword, claymore, spear, ...), its reach in blocks and the
 * attacks of its combo, thrown one after the other.
 */
public record WeaponAttributes(String category, double attackRange, List<Attack> attacks) {

	/** Shape of the volume one attack sweeps. */
	public enum HitBoxShape {
		/** A box straight ahead: a thrust or a punch. */
		FORWARD_BOX,
		/** A flat horizontal slice: a sideways cut or a spin. */
		HORIZONTAL_PLANE,
		/** A flat vertical slice: an overhead or rising cut. */
		VERTICAL_PLANE
	}

	/**
	 * One attack of a combo.
	 *
	 * @param conditions       names of the states the attack needs (e.g. "airborne"); null or empty for any
	 * @param hitbox           shape swept by the attack
	 * @param damageMultiplier share of the attacker's melee damage the attack deals
	 * @param angle            width of the swept arc in degrees
	 * @param upswing          ticks between the swing starting and the hit landing
	 * @param animation        animation clip played by the attacker
	 * @param swingSound       sound when the swing starts, or null
	 * @param impactSound      sound when the swing lands, or null
	 */
	public record Attack(List<String> conditions, HitBoxShape hitbox, double damageMultiplier, double angle,
			double upswing, String animation, Sound swingSound, Sound impactSound) {
	}

	/**
	 * A sound by id; the pitch is varied by up to {@code randomness} either way on each play.
	 */
	public record Sound(String id, float volume, float pitch, float randomness) {
	}

}
