package com.dragonminez.common.wish.wishes;

import net.minecraft.nbt.CompoundTag;

/**
 * Tracks a "recustomize" wish grant on the dragon wish state. Two windows with different
 * lifetimes:
 *  - a soft idle window of 10 minutes that is refreshed by {@link #touch};
 *  - a 1-hour hard cap measured from the grant.
 * The expiry enforced at read time is the EARLIER of the two (min).
 */
public final class ReCustomizeToken {

	public static final String UNTIL = "RecustomizeUntil";
	public static final String HARD_UNTIL = "RecustomizeHardUntil";
	public static final String CLASS_CHANGE = "RecustomizeClass";

	public static final long IDLE_MILLIS = 10L * 60L * 1000L; // 10 minutes
	public static final long HARD_MILLIS = 60L * 60L * 1000L; // 1 hour

	private ReCustomizeToken() {}

	/**
	 * A null state is ignored. Granting again restarts both windows from nowMillis.
	 */
	public static void grant(CompoundTag state, boolean allowClassChange, long nowMillis) {
		if (state == null) return;
		state.m_128356_(UNTIL, nowMillis + IDLE_MILLIS);
		state.m_128356_(HARD_UNTIL, nowMillis + HARD_MILLIS);
		state.m_128379_(CLASS_CHANGE, allowClassChange);
	}

	public static boolean active(CompoundTag state, long nowMillis) {
		if (state == null || !state.m_128441_(UNTIL)) return false;

		long idle = state.m_128454_(UNTIL);
		// Without HARD_UNTIL the hard cap falls back to the idle deadline, so only the idle window
		// applies.
		long hard = state.m_128441_(HARD_UNTIL) ? state.m_128454_(HARD_UNTIL) : idle;
		long deadline = Math.min(idle, hard);
		// Strictly greater, so the token is still active at exactly the deadline millisecond.
		if (nowMillis > deadline) {
			// An expired read removes all three tags, so active() can modify the state.
			consume(state);
			return false;
		}
		return true;
	}

	/** refreshes the 10-minute idle window; the hard cap stays put, so it still caps. */
	public static void touch(CompoundTag state, long now) {
		if (!active(state, now)) return;
		// Without HARD_UNTIL this equals now + IDLE_MILLIS, so the min below is just the idle
		// window.
		long hard = state.m_128441_(HARD_UNTIL) ? state.m_128454_(HARD_UNTIL) : now + IDLE_MILLIS;
		// Example: a grant at 0 sets the hard cap to 3,600,000. A touch at 3,300,000 would give
		// 3,900,000 and is clamped to 3,600,000.
		state.m_128356_(UNTIL, Math.min(hard, now + IDLE_MILLIS));
	}

	public static boolean allowsClassChange(CompoundTag state, long nowMillis) {
		// active() runs first and may consume the token, so an expired grant never allows a class
		// change.
		return active(state, nowMillis) && state.m_128471_(CLASS_CHANGE);
	}

	public static void consume(CompoundTag state) {
		if (state == null) return;
		state.m_128473_(UNTIL);
		state.m_128473_(HARD_UNTIL);
		state.m_128473_(CLASS_CHANGE);
	}
}
