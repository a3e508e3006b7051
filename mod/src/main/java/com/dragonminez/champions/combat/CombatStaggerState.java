/*
 * Keeps hitstun timing as game-tick stamps, where hit extends the stun and escape ends it and
 * opens a grace window.
 */
package com.dragonminez.champions.combat;

/** Состояние правила хитстана: серия ударов, длительность оглушения и окно неуязвимости к захвату. */
public final class CombatStaggerState {
	private long first = Long.MIN_VALUE, last = Long.MIN_VALUE, until, resistantUntil;
	private int hits;

	/**
	 * Returns the remaining stun ticks. It returns 0 when the hit is ignored (during grace, or a
	 * second hit in the same tick) and -1 once the series passes maxHits or lasts maxTicks, which
	 * forces an escape. Example with base 10 and maxTicks 40: a first hit at tick 100 stuns until
	 * 110 and returns 10. The fourth hit gets a duration of 8, and until never passes first plus
	 * 40. A gap over 20 ticks, or time going backwards, starts a new series.
	 */
	public int hit(long now, int base, int maxHits, int maxTicks, int grace) {
		if (resistant(now) || last == now) return 0;
		if (last == Long.MIN_VALUE || now < last || now - last > 20) { first = now; hits = 0; }
		last = now;
		if (++hits > maxHits || now - first >= maxTicks) { escape(now, grace); return -1; }
		int duration = Math.max(3, base - Math.max(0, hits - 3) * 2);
		until = Math.min(first + maxTicks, Math.max(until, now + duration));
		return (int) Math.max(0, until - now);
	}
	public boolean active(long now) { return now < until; }
	public boolean resistant(long now) { return now < resistantUntil; }
	public void escape(long now, int grace) { until = now; resistantUntil = Math.max(resistantUntil, now + grace); }
	public boolean expired(long now) { return !active(now) && !resistant(now) && now - last > 40; }
}
