package com.dragonminez.client.systems.taiyoken;

/** The local player blinded by a Solar Flare (Taiyoken): how many ticks of blindness remain. */
public final class TaiyokenBlindState {
	private static int ticksLeft;

	private TaiyokenBlindState() {
	}

	public static void blind(int ticks) {
		ticksLeft = Math.max(ticksLeft, ticks);
	}

	public static void tick() {
		if (ticksLeft > 0) {
			ticksLeft--;
		}
	}

	public static boolean isActive() {
		return ticksLeft > 0;
	}

	public static void clear() {
		ticksLeft = 0;
	}
}
