/*
 * Converts between server ticks and milliseconds at 50 ms a tick and compares a time with a
 * deadline, where an equal time still counts as inside.
 */
package com.dragonminez.champions.fight.tempo;

public final class JanelaReal {

	public static final long PASSO_MS = 50L;

	private JanelaReal() {
	}

	public static long ms(int ticks) {
		return Math.max(0, ticks) * PASSO_MS;
	}

	public static int ticksDe(long ms) {
		if (ms <= 0L) {
			return 0;
		}
		// Rounds up, so 50 ms gives 1 tick and 51 ms gives 2.
		long t = (ms + PASSO_MS - 1L) / PASSO_MS;
		return (int) Math.min(Integer.MAX_VALUE, t);
	}

	public static boolean aceita(long agoraMs, long prazoMs) {
		return agoraMs <= prazoMs;
	}

	public static boolean vale(long agoraMs, long deadlineMs) {
		return agoraMs <= deadlineMs;
	}

	public static boolean removivel(long agoraMs, long deadlineMs) {
		return agoraMs > deadlineMs;
	}
}
