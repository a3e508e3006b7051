/*
 * Checks three pieces of static client state: the ki sense combat range for each skill level, the
 * on/off toggle of ki sense, and the tick countdown of the Taiyoken blindness.
 */
package com.dragonminez.client.systems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.systems.kisense.KiSenseState;
import com.dragonminez.client.systems.taiyoken.TaiyokenBlindState;

import org.junit.jupiter.api.Test;

/** Ki sense range and mode, and the Taiyoken blindness timer. */
class KiSenseTest {

	@Test
	void rangeGrowsWithTheSkillLevel() {
		assertEquals(16.0, KiSenseScan.combatRange(null, 1));
		// Level 0 gets the same 16 as level 1, and level 4 reaches 40.
		assertEquals(16.0, KiSenseScan.combatRange(null, 0));
		assertEquals(40.0, KiSenseScan.combatRange(null, 4));
	}

	@Test
	void theKeyTurnsKiSenseOnAndOff() {
		// Reset first because the state is static and may have been left on.
		KiSenseState.reset();
		KiSenseState.toggle();
		assertTrue(KiSenseState.isActive());
		KiSenseState.toggle();
		assertFalse(KiSenseState.isActive());
	}

	@Test
	void blindnessLastsItsTicks() {
		TaiyokenBlindState.clear();
		// Two ticks of blindness: still active after the first tick and over after the second.
		TaiyokenBlindState.blind(2);
		TaiyokenBlindState.tick();
		assertTrue(TaiyokenBlindState.isActive());
		TaiyokenBlindState.tick();
		assertFalse(TaiyokenBlindState.isActive());
	}
}
