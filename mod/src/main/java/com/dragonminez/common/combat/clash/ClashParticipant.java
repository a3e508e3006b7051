package com.dragonminez.common.combat.clash;

import java.util.UUID;

/**
 * One side of a beam clash: who fires, the power of the beam and the momentum gained by well-timed
 * presses.
 */
public final class ClashParticipant {

	/** Phase of the press cycle where a press scores best. */
	public static final float PERFECT_PHASE = 0.87F;
	/** The press window: outside [PERFECT_PHASE - HALF_WINDOW, PERFECT_PHASE + HALF_WINDOW] a press scores 0. */
	public static final float HALF_WINDOW = 0.09F;
	/** Most momentum a side can hold. */
	public static final double MAX_MOMENTUM = 2.0D;

	private final UUID id;
	private final double power;
	private double momentum;

	public ClashParticipant(UUID id, double power) {
		this.id = id;
		this.power = Math.max(0.0D, power);
	}

	public UUID id() { return id; }

	public double power() { return power; }

	public double momentum() { return momentum; }

	/** Adds the score of a press at {@code phase} to the momentum (capped at {@link #MAX_MOMENTUM}). */
	public void press(float phase) {
		momentum = Math.min(MAX_MOMENTUM, momentum + scoreEfficiency(phase));
	}

	/** How hard the beam pushes now: its power, raised by up to three times through momentum. */
	public double push() {
		return power * (1.0D + momentum);
	}

	/**
	 * Score of a press at {@code phase} (0 to 1) of the press cycle: 1 at {@link #PERFECT_PHASE},
	 * falling to 0.5 at the window's edges, 0 outside the window.
	 */
	public static double scoreEfficiency(float phase) {
		float off = Math.abs(phase - PERFECT_PHASE);
		if (!(off <= HALF_WINDOW)) return 0.0D;
		return 1.0D - 0.5D * (off / HALF_WINDOW);
	}
}
