/*
 * Checks text that may be a translation key: an untranslated key becomes readable words taken from
 * its last dotted part, plain text passes through as it is, and null becomes the empty string.
 */
package com.dragonminez.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Text that may be a translation key. */
class LocalizationUtilTest {

	@Test
	void anUntranslatedKeyReadsFromItsLastPart() {
		// The last part, the_saiyan_saga, has its underscores turned into spaces and each word
		// capitalised.
		assertEquals("The Saiyan Saga", LocalizationUtil.localizedOrReadableText("dmz.quest.the_saiyan_saga"));
	}

	@Test
	void plainTextIsShownAsItIs() {
		assertEquals("Find Goku.", LocalizationUtil.localizedOrReadableText("Find Goku."));
		assertEquals("", LocalizationUtil.localizedOrReadableText(null));
	}
}
