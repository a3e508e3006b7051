/*
 * Checks the static impact frame queue. Frames play in the order they were added, and each is
 * returned by as many next() calls as its frame count. A fight frame can take one call while the
 * queued frames wait.
 */
package com.dragonminez.client.systems;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The impact frame queue. */
class ImpactFramesHandlerTest {

	@BeforeEach
	void empty() {
		// Cleared before each test because the queue is static and shared between tests.
		ImpactFramesHandler.clear();
	}

	@Test
	void aFrameShowsForItsFrameCountThenTheNextOne() {
		// The third argument is the frame count: 2 here, so this frame answers two calls before
		// the next frame is returned.
		ImpactFrame twice = new ImpactFrame(0.55F, 0.05F, 2, false);
		ImpactFrame once = new ImpactFrame(0.5F, 0.12F, 1, true);
		ImpactFramesHandler.addAbilityImpactFrame(twice);
		ImpactFramesHandler.addAbilityImpactFrame(once);
		assertSame(twice, ImpactFramesHandler.next());
		assertSame(twice, ImpactFramesHandler.next());
		assertSame(once, ImpactFramesHandler.next());
		// Once the queue is drained, next() returns null and pending() reports false.
		assertNull(ImpactFramesHandler.next());
		assertFalse(ImpactFramesHandler.pending());
	}

	@Test
	void aFightFrameTakesThisFrameAndTheQueueWaits() {
		ImpactFrame frame = new ImpactFrame(0.55F, 0.12F, 1, false);
		ImpactFramesHandler.addAbilityImpactFrame(frame);
		// The yield makes the very next call return null, and the queued frame comes back on the
		// call after.
		ImpactFramesHandler.yieldToFightFrame();
		assertNull(ImpactFramesHandler.next());
		assertSame(frame, ImpactFramesHandler.next());
	}
}
