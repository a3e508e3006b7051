/*
 * Maps melee swing names to combo slots and picks an animation variant from the StrikeTimelines
 * tables. State carries the current slot, a round flag that flips between 0 and 1, and the tick of
 * the last strike. next and porVaga each return a Pick holding the variant and the State to pass
 * to the following call. A strike more than window(speed) ticks after the last one restarts the
 * chain from slot -1 and round 0.
 */
package com.dragonminez.champions.fight.strikes;

public final class StrikeRules {

	private StrikeRules() {
	}

	public record State(int slot, int round, int last) {
		/**
		 * Slot -1 means no chain, and a last tick of -9999 puts the first strike outside any
		 * window, which is at most 150 ticks.
		 */
		public static final State START = new State(-1, 0, -9999);
	}

	public record Pick(String variant, int slot, State next) {
	}

	private static final String SOCO = StrikeTimelines.VAGAS[0];
	private static final String UPPER = StrikeTimelines.VAGAS[4];

	public static String suffix(String swingName) {
		if (swingName == null) {
			return "";
		}
		String key = swingName.trim();
		if (key.startsWith("dragonminez:")) {
			key = key.substring("dragonminez:".length());
		}
		if (key.startsWith("animation.base.")) {
			key = key.substring("animation.base.".length());
		}
		if (key.startsWith("combat.")) {
			key = key.substring("combat.".length());
		}
		return key;
	}

	public static int slot(String swingName, int current) {
		String key = suffix(swingName);
		if (key.equals(SOCO)) {
			// Punches cycle 0, 1, 2, 0; any other current, including -1, starts at 0.
			return current == 0 || current == 1 ? current + 1 : 0;
		}
		// After any slot but 5, the upper name falls through to the loop below and returns 4.
		if (key.equals(UPPER) && current == 5) {
			return 6;
		}
		for (int i = 3; i < 6; i++) {
			if (key.equals(StrikeTimelines.VAGAS[i])) {
				return i;
			}
		}
		return -1;
	}

	public static int window(float speed) {
		// Speed 1 gives hold 12 and window 42, and speed 0.5 gives 54; the 1e-6 stops an exact
		// quotient from rounding up.
		int hold = (int) Math.ceil(12.0 / Math.max(0.1f, speed) - 1.0e-6);
		return 30 + hold;
	}

	public static Pick next(State s, String swingName, int now, boolean airborne, float speed) {
		int slot = s.slot();
		int round = s.round();
		if (now - s.last() > window(speed)) {
			slot = -1;
			round = 0;
		}
		int i = slot(swingName, slot);
		if (i < 0) {
			// An unknown name resets the chain but still records now as the last strike.
			return new Pick(null, -1, new State(-1, 0, now));
		}
		// Repeating a slot or going back flips the round, so a second 0, 1, 2 run uses the other
		// row of variants.
		if (slot >= 0 && i <= slot) {
			round = 1 - round;
		}
		String variant = StrikeTimelines.VARIANTES[airborne ? 1 : 0][round][i];
		return new Pick(variant, i, new State(i, round, now));
	}

	public static Pick porVaga(State s, int slot, int now, boolean airborne, float speed) {
		int last = s.slot();
		int round = s.round();
		if (now - s.last() > window(speed)) {
			last = -1;
			round = 0;
		}
		if (slot < 0 || slot >= StrikeTimelines.VAGAS.length) {
			return new Pick(null, -1, new State(-1, 0, now));
		}
		if (last >= 0 && slot <= last) {
			round = 1 - round;
		}
		String variant = StrikeTimelines.VARIANTES[airborne ? 1 : 0][round][slot];
		return new Pick(variant, slot, new State(slot, round, now));
	}

	public static float speedFor(float attackSpeed) {
		// Maps 12 divided by attack speed into the range 0.55 to 1.35, so 10 gives 1.2 and 4 gives
		// 1.35.
		return Math.max(0.55f, Math.min(1.35f, 12.0f / Math.max(attackSpeed, 1.0e-3f)));
	}

	public static float end(float speed) {
		return 14.0f / Math.max(0.1f, speed);
	}
}
