/*
 * Runs unit checks with no server on two pieces of client clash code: the camera's static ease
 * step and the static ClientBeamClashState.
 */
package com.dragonminez.client.clash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The clash state and the camera's easing. */
class BeamClashCameraTest {

	@Test
	void theWeightEasesAndSettlesOnItsTarget() {
		double w = 0.0;
		w = BeamClashCinematicCamera.ease(w, 1.0);
		// From 0 toward 1, one ease step gives 0.2.
		assertEquals(0.2, w, 1.0E-9);
		for (int i = 0; i < 100; i++) {
			w = BeamClashCinematicCamera.ease(w, 1.0);
		}
		// This is compared with no tolerance, so after 100 more steps the weight must reach
		// exactly 1.0.
		assertEquals(1.0, w);
	}

	@Test
	void theClashInvolvesOnlyItsTwoAndClampsItsMeetingPoint() {
		ClientBeamClashState.start(3, 9);
		assertTrue(ClientBeamClashState.involves(9));
		assertFalse(ClientBeamClashState.involves(4));
		// A position of 2.5 is clamped down to 1.0.
		ClientBeamClashState.setPosition(2.5);
		assertEquals(1.0, ClientBeamClashState.position());
		ClientBeamClashState.stop();
		// After stop, id 3, one of the two passed to start, is no longer involved.
		assertFalse(ClientBeamClashState.involves(3));
	}
}
