/*
 * Client-side tracker for an entity's reaction phase. Each transition stores an end tick, and
 * every query takes the current tick. A phase stays in effect only while tick is below until;
 * after that every query reports inactive or NONE, even though the stored phase is left in place.
 * wallUntil adds a wall hold on top of the airborne phase.
 */
package com.dragonminez.champions.fight.reactions.client;

public final class ReactionMotionState {
	public enum Phase { NONE, AIRBORNE, GROUND, DOWN, RECOVERY }
	private Phase phase = Phase.NONE;
	private int until;
	private int wallUntil;
	private int downSince;
	private boolean getUpAsked;

	public void launch(int tick, int duration) {
		phase = Phase.AIRBORNE;
		until = tick + duration;
		wallUntil = 0;
		getUpAsked = false;
	}

	/**
	 * Extends a live airborne phase and never shortens it. For example, with until at 20,
	 * bounce(15, 10) sets until to 25. Any other phase, or an expired one, restarts as a fresh
	 * launch.
	 */
	public void bounce(int tick, int duration) {
		if (phase != Phase.AIRBORNE || !active(tick)) launch(tick, duration);
		else until = Math.max(until, tick + duration);
	}

	public void wall(int tick, int hold) {
		wallUntil = tick + hold;
	}

	public void settle(int tick, int duration) {
		phase = Phase.GROUND;
		until = tick + duration;
		wallUntil = 0;
	}

	public void down(int tick, int failsafe) {
		phase = Phase.DOWN;
		downSince = tick;
		until = tick + failsafe;
		wallUntil = 0;
		getUpAsked = false;
	}

	public void recover(int tick, int duration) {
		phase = Phase.RECOVERY;
		until = tick + duration;
		wallUntil = 0;
	}

	public boolean recovering(int tick) {
		return active(tick) && phase == Phase.RECOVERY;
	}

	public boolean active(int tick) {
		return phase != Phase.NONE && tick < until;
	}

	public boolean locksInput(int tick) {
		return active(tick);
	}

	public int until() {
		return until;
	}

	/**
	 * The wall hold counts only while airborne. Settle, down, recover and clear all reset it.
	 */
	public boolean holdingWall(int tick) {
		return airborne(tick) && tick < wallUntil;
	}

	public boolean airborne(int tick) {
		return active(tick) && phase == Phase.AIRBORNE;
	}

	public boolean lyingDown(int tick) {
		return active(tick) && phase == Phase.DOWN;
	}

	public Phase phase(int tick) {
		return active(tick) ? phase : Phase.NONE;
	}

	/**
	 * Gives at most one true per down phase, once at least minimum ticks have passed. For example,
	 * after down(100, …) with minimum 20, tick 119 returns false and tick 120 returns true. Settle
	 * and recover leave getUpAsked as it is; only launch, down and clear reset it.
	 */
	public boolean askGetUp(int tick, boolean input, int minimum) {
		if (!input || getUpAsked || !lyingDown(tick) || tick - downSince < minimum) return false;
		getUpAsked = true;
		return true;
	}

	public void clear() {
		phase = Phase.NONE;
		wallUntil = 0;
		until = 0;
		getUpAsked = false;
	}
}
