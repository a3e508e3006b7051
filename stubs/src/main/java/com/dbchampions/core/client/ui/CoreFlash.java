// Replacement for the core mod's API: the cap on full-screen flashes (photosensitivity safety).
package com.dbchampions.core.client.ui;

/** A full-screen flash never passes 0.3 opacity, and 0.15 with reduced motion. */
public final class CoreFlash {
	public static final float MAX = 0.3F;
	public static final float MAX_REDUCED = 0.15F;

	private CoreFlash() {
	}

	public static float wash(float alpha) {
		if (!(alpha > 0F)) return 0F;
		return Math.min(alpha, UiMotionStyle.reducedMotion() ? MAX_REDUCED : MAX);
	}
}
