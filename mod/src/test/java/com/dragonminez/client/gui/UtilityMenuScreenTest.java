/*
 * Checks the radial menu's pure helpers. slotAt turns an offset from the centre into a place
 * index, and ring pads or folds a node list to RING_SIZE. Named is a minimal node whose label,
 * icon and order key all come from one string, and named(n) builds n0 to n(n-1).
 */
package com.dragonminez.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.EmptyNode;
import com.dragonminez.client.gui.radial.nodes.MoreNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Radial selection and the ring's make-up. */
class UtilityMenuScreenTest {

	static final class Named extends AbstractRadialNode {
		final String name;

		Named(String name) {
			this.name = name;
		}

		@Override
		public Component label(StatsData stats) {
			return Component.m_237113_(name);
		}

		@Override
		public ResourceLocation icon(StatsData stats) {
			// This calls the inherited icon helper that takes a String, not this override again.
			return icon(name);
		}

		@Override
		public String orderKey() {
			return name;
		}
	}

	private static List<RadialNode> named(int n) {
		List<RadialNode> out = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			out.add(new Named("n" + i));
		}
		return out;
	}

	@Test
	void straightUpPicksTheFirstPlaceAndPlacesGoClockwise() {
		// With 8 places each one spans 45 degrees, numbered clockwise from straight up: negative y
		// is 0, right is 2, positive y is 4 and left is 6.
		assertEquals(0, UtilityMenuScreen.slotAt(0, -50, 8, 24));
		assertEquals(2, UtilityMenuScreen.slotAt(50, 0, 8, 24));
		assertEquals(4, UtilityMenuScreen.slotAt(0, 50, 8, 24));
		assertEquals(6, UtilityMenuScreen.slotAt(-50, 0, 8, 24));
	}

	@Test
	void eachPlaceSpansAnArcCentredOnItsDirection() {
		// Place 0 reaches 22.5 degrees to each side, so 22 degrees stays in it and 23 degrees
		// falls into place 1.
		double r = 60;
		double just = Math.toRadians(22.0), past = Math.toRadians(23.0);
		assertEquals(0, UtilityMenuScreen.slotAt(Math.sin(just) * r, -Math.cos(just) * r, 8, 24));
		assertEquals(1, UtilityMenuScreen.slotAt(Math.sin(past) * r, -Math.cos(past) * r, 8, 24));
		assertEquals(0, UtilityMenuScreen.slotAt(-Math.sin(just) * r, -Math.cos(just) * r, 8, 24));
	}

	@Test
	void theDeadCentrePicksNothing() {
		// The point 5,5 is about 7 from the centre, inside the fourth argument of 24, so no place
		// is picked; with 0 places even a far point gives -1.
		assertEquals(-1, UtilityMenuScreen.slotAt(5, 5, 8, 24));
		assertEquals(-1, UtilityMenuScreen.slotAt(50, 0, 0, 24));
	}

	@Test
	void aShortRingIsFilledWithEmptyPlaces() {
		// Three nodes fill the first places, and place 3 is an EmptyNode.
		List<RadialNode> ring = UtilityMenuScreen.ring(named(3));
		assertEquals(UtilityMenuScreen.RING_SIZE, ring.size());
		assertInstanceOf(EmptyNode.class, ring.get(3));
	}

	@Test
	void entriesPastTheRingGoUnderMore() {
		// Ten nodes: the last place, 7, becomes a MoreNode that holds the 3 left over after places
		// 0 to 6 take seven.
		List<RadialNode> ring = UtilityMenuScreen.ring(named(10));
		assertEquals(UtilityMenuScreen.RING_SIZE, ring.size());
		MoreNode more = assertInstanceOf(MoreNode.class, ring.get(7));
		assertEquals(3, more.options().size());
	}
}
