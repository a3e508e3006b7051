/*
 * Checks BaseMenuScreen's lookup of a tab from text and of the page that a tab opens.
 */
package com.dragonminez.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import org.junit.jupiter.api.Test;

/** Tabs named by text, as the tutorial and news links give them. */
class MenuTabsTest {

	@Test
	void aTabIsFoundByItsNameInAnyCase() {
		// Surrounding spaces are ignored and case does not matter; an unknown name returns null.
		assertEquals(BaseMenuScreen.MenuTabId.STATS, BaseMenuScreen.tabNamed(" stats "));
		assertEquals(BaseMenuScreen.MenuTabId.RANQUEADA, BaseMenuScreen.tabNamed("RANQUEADA"));
		assertNull(BaseMenuScreen.tabNamed("nowhere"));
	}

	@Test
	void tabsWithoutAPageOpenNothing() {
		// PARTY has no page, and a null tab returns null as well instead of throwing.
		assertNull(BaseMenuScreen.telaPara(BaseMenuScreen.MenuTabId.PARTY));
		assertNull(BaseMenuScreen.telaPara(null));
	}
}
