package com.dragonminez.champions.forms;

import java.util.ArrayDeque;

/** Pure consecutive-meter rule. Returning true means this valid hit completed the gauge. */
public final class RacialFervor {
	private final ArrayDeque<Long> hits = new ArrayDeque<>();
	private long last = Long.MIN_VALUE;

	public boolean hit(long tick, int windowTicks, int required) {
		// A tick earlier than the last counted hit resets the meter. The window then drops hits
		// that are windowTicks or more old.
		if (last != Long.MIN_VALUE && tick < last) {
			hits.clear();
			last = Long.MIN_VALUE;
		}
		while (!hits.isEmpty() && tick - hits.peekFirst() >= windowTicks) hits.removeFirst();
		// Hits less than 20 ticks after the last counted one are ignored.
		if (last != Long.MIN_VALUE && tick - last < 20L) return false;
		last = tick;
		hits.addLast(tick);
		// A required value below 2 acts as 2. Example: with window 100 and required 3, hits at 0,
		// 20 and 40 complete the gauge.
		if (hits.size() < Math.max(2, required)) return false;
		// last is kept, so the first hit after completion still needs 20 ticks of spacing.
		hits.clear();
		return true;
	}
}
