/*
 * Checks pure layout arithmetic of the menus and HUD for fixed window sizes.
 */
package com.dragonminez.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.hud.TechniqueRibbonLayout;

import org.junit.jupiter.api.Test;

/** Layout rules of the menus and HUD. */
class LayoutTest {

	@Test
	void aSmallWindowShrinksTheUiUntilTheMinimumFits() {
		// A 310-wide window against a 620 minimum halves the scale to 0.5; an 800 by 600 window
		// keeps 1.0, and so does a zero minimum.
		assertEquals(0.5F, ScaledScreen.fitScale(1.0F, 310, 360, 620, 360), 1.0E-6F);
		assertEquals(1.0F, ScaledScreen.fitScale(1.0F, 800, 600, 620, 360), 1.0E-6F);
		assertEquals(1.0F, ScaledScreen.fitScale(1.0F, 100, 100, 0, 0), 1.0E-6F);
	}

	@Test
	void theRibbonIsItsFullWidthOrTheScreenLessMargins() {
		// A wide screen gets the ribbon's full 188; a 100-wide screen gets 84, which is 16 less
		// than its width.
		assertEquals(188, TechniqueRibbonLayout.panelWidth(1000));
		assertEquals(84, TechniqueRibbonLayout.panelWidth(100));
	}

	@Test
	void minigameButtonsFormACentredColumn() {
		// On a 400 by 300 screen both buttons share x 140, and the second sits 26 lower, at 114
		// against 88.
		assertArrayEquals(new int[]{140, 88}, MinigamesScreen.buttonPos(400, 300, 0));
		assertArrayEquals(new int[]{140, 114}, MinigamesScreen.buttonPos(400, 300, 1));
	}
}
