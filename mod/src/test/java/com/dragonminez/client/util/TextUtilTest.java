/*
 * Checks where centred HUD text starts.
 */
package com.dragonminez.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Bordered HUD text placement. */
class TextUtilTest {

	@Test
	void centredTextStartsHalfItsWidthLeftOfTheCentre() {
		assertEquals(80, TextUtil.centeredX(40, 100));
		// Width 7 around 0 gives -3, because half of 7 is taken as the integer 3 before it is
		// subtracted.
		assertEquals(-3, TextUtil.centeredX(7, 0));
	}
}
