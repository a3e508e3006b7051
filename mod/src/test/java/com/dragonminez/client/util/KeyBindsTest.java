/*
 * Checks the mod's key mappings: registration adds each mapping once, a held key reads as
 * physically down for every mapping bound to it, and a chord also needs its modifier held. Key
 * state is set directly through InputConstants.setDown.
 */
package com.dragonminez.client.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyModifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Key mappings: registration, physical state and chords. */
class KeyBindsTest {
	/**
	 * GLFW code of the C key, which the tests treat as bound to both KI_CHARGE and FURIA.
	 */
	private static final int KEY_C = 67;
	/**
	 * GLFW code of left Control.
	 */
	private static final int LEFT_CONTROL = 341;

	/**
	 * State set with setDown outlives a test, so both keys are released after each test.
	 */
	@AfterEach
	void release() {
		InputConstants.setDown(KEY_C, false);
		InputConstants.setDown(LEFT_CONTROL, false);
	}

	@Test
	void everyMappingIsRegisteredOnce() {
		RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
		KeyBinds.registerKeys(event);
		assertTrue(event.getKeyMappings().containsAll(java.util.List.of(KeyBinds.STATS_MENU, KeyBinds.UTILITY_MENU,
				KeyBinds.TECHNIQUE_SLOTS[3])));
		// A list longer than its HashSet would mean that some mapping was registered twice.
		assertTrue(event.getKeyMappings().size() == new java.util.HashSet<KeyMapping>(event.getKeyMappings()).size());
	}

	@Test
	void aHeldKeyIsPhysicallyDownForEveryMappingOnIt() {
		assertFalse(KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE));
		InputConstants.setDown(KEY_C, true);
		assertTrue(KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE));
		// Both mappings sit on C, so one held key makes both report down.
		assertTrue(KeyBinds.isPhysicallyDown(KeyBinds.FURIA));
	}

	@Test
	void theFuryChordNeedsControlHeldToo() {
		InputConstants.setDown(KEY_C, true);
		// C alone is not enough for the FURIA chord; Control must be held as well.
		assertFalse(KeyBinds.isChordDown(KeyBinds.FURIA));
		InputConstants.setDown(LEFT_CONTROL, true);
		assertTrue(KeyBinds.isBarModifierActive(KeyModifier.CONTROL));
		assertTrue(KeyBinds.isChordDown(KeyBinds.FURIA));
	}
}
