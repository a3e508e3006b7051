/*
 * Checks the colour helpers: darkening a packed ARGB colour, converting hex to HSV and back, and
 * the fallback for text that is not a colour.
 */
package com.dragonminez.client.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Colour conversions. */
class ColorUtilsTest {

	@Test
	void darkeningScalesEachChannelAndKeepsAlpha() {
		// The channels 0x80, 0x40 and 0x20 are each halved to 0x40, 0x20 and 0x10, while the alpha
		// byte 0x80 is kept.
		assertEquals(0x80402010, ColorUtils.darkenColor(0x80804020, 0.5F));
	}

	@Test
	void pureRedReadsAsHueZeroFullSaturationAndValue() {
		// Saturation and value come back on a scale of 0 to 100, not 0 to 1.
		assertArrayEquals(new float[]{0.0F, 100.0F, 100.0F}, ColorUtils.hexToHsv("#FF0000"), 0.001F);
	}

	@Test
	void hsvGivesBackTheHexItCameFrom() {
		assertEquals("#00FF00", ColorUtils.hsvToHex(120, 100, 100));
		float[] hsv = ColorUtils.hexToHsv("#3A7BC8");
		// Round trip through hexToHsv and hsvToHex for an arbitrary colour.
		assertEquals("#3A7BC8", ColorUtils.hsvToHex(hsv[0], hsv[1], hsv[2]));
	}

	@Test
	void anUnreadableHexIsWhite() {
		// hexToRgb uses channels from 0 to 1, and input it cannot read gives white, (1, 1, 1).
		assertArrayEquals(new float[]{1.0F, 1.0F, 1.0F}, ColorUtils.hexToRgb("not a colour"), 0.0F);
	}
}
