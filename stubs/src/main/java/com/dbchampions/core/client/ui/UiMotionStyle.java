// Replacement for the core mod's API: whether the core's interface reduces motion (set from the mod's user config).
package com.dbchampions.core.client.ui;

public final class UiMotionStyle {
	private static volatile boolean reduced;

	private UiMotionStyle() {
	}

	public static boolean reducedMotion() {
		return reduced;
	}

	public static void reducedMotion(boolean value) {
		reduced = value;
	}
}
