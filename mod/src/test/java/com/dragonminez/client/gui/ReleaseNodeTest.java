/*
 * Checks ReleaseNode.options: steps of 25 up to the maximum, with the maximum added when it falls
 * between steps (60 gives 0, 25, 50, 60), and only 0 for a maximum of 0.
 */
package com.dragonminez.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.client.gui.radial.nodes.ReleaseNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Power release options. */
class ReleaseNodeTest {

	@Test
	void optionsStepByAQuarterUpToTheMaximum() {
		assertEquals(List.of(0, 25, 50, 75, 100), ReleaseNode.options(100));
		assertEquals(List.of(0, 25, 50, 60), ReleaseNode.options(60));
		assertEquals(List.of(0), ReleaseNode.options(0));
	}
}
