/*
 * Keeps a shared four-step camera cycle counter: next seeds it from the current camera type on
 * first use, then advances it, and reset forces seeding again.
 */
package com.dragonminez.client.render.camera;

import net.minecraft.client.CameraType;

public final class ShoulderPerspectiveState {

	private static int step;
	private static boolean initialized;

	private ShoulderPerspectiveState() {
	}

	public static int next(CameraType current) {
		if (!initialized)
			sync(current);
		// The mask wraps the step within 0 to 3, so 3 becomes 0.
		step = (step + 1) & 3;
		initialized = true;
		return step;
	}

	public static void sync(CameraType current) {
		step = current == CameraType.FIRST_PERSON ? 0 : current == CameraType.THIRD_PERSON_FRONT ? 3 : 1;
		initialized = true;
	}

	public static void reset() {
		step = 0;
		initialized = false;
	}
}
