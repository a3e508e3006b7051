/*
 * Exercises two static helper classes of character creation on a plain Character, with no screen
 * open: Regras for the combined build index and Fios for hair strands.
 */
package com.dragonminez.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.character.Character;

import org.junit.jupiter.api.Test;

/** Build choice and strand mirroring of character creation. */
class CustomizationRulesTest {

	@Test
	void femaleBuildsFollowTheMaleOnesInTheCombinedIndex() {
		Character c = new Character();
		CharacterCustomizationScreen.Regras rules = new CharacterCustomizationScreen.Regras(null, c, true);
		// The index lists male builds first, then female ones: 1 is male build 1, BUILDS + 1 is
		// female build 1, and 99 clamps to build BUILDS - 1.
		rules.corpo(1);
		assertEquals("male", c.getGender());
		assertEquals(1, c.getBodyType());
		rules.corpo(CharacterCustomizationScreen.Regras.BUILDS + 1);
		assertEquals("female", c.getGender());
		assertEquals(1, c.getBodyType());
		rules.corpo(99);
		assertEquals(CharacterCustomizationScreen.Regras.BUILDS - 1, c.getBodyType());
	}

	@Test
	void aMirroredEditCopiesTiltAndFlipsTheSidewaysAngles() {
		Character c = new Character();
		HairEditorScreen.Fios fios = new HairEditorScreen.Fios(c, true);
		fios.lado(CustomHair.HairFace.LEFT);
		fios.fio(2);
		// Mirroring is on for strand 2 of the left face, so setting value 2 to 30 and value 3 to
		// 20 gives the right face's strand 30 on X and -20 on Z.
		fios.espelhar(true);
		fios.valor(2, 30.0F);
		fios.valor(3, 20.0F);
		assertEquals(30.0F, fios.fioEm(CustomHair.HairFace.RIGHT, 2).getRotationX());
		assertEquals(-20.0F, fios.fioEm(CustomHair.HairFace.RIGHT, 2).getRotationZ());
	}

	@Test
	void settingsAreClampedToTheirLimits() {
		HairEditorScreen.Fios fios = new HairEditorScreen.Fios(new Character(), true);
		// 50 is cut to 8, the limit of setting 0.
		fios.valor(0, 50.0F);
		assertEquals(8.0F, fios.valor(0));
	}
}
