package com.dragonminez.client.systems.kisense;

/** The local player's ki-sense mode: off, or sensing the ki around. */
public final class KiSenseState {
	public enum Mode {
		NONE, SENSE
	}

	private static Mode mode = Mode.NONE;

	private KiSenseState() {
	}

	public static Mode getMode() {
		return mode;
	}

	public static void set(Mode newMode) {
		mode = newMode == null ? Mode.NONE : newMode;
	}

	public static boolean isActive() {
		return mode != Mode.NONE;
	}

	/** Next mode for the ki-sense key: off turns on, on turns off. */
	public static void toggle() {
		set(isActive() ? Mode.NONE : Mode.SENSE);
	}

	public static void reset() {
		mode = Mode.NONE;
	}
}
