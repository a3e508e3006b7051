/*
 * Round-trips two saved-data classes through a fresh CompoundTag: m_7176_ writes into the tag and
 * the static load builds a new object from it. m_77764_ is expected true right after each change,
 * so every test changes the data before checking that flag.
 */
package com.dragonminez.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.server.world.data.MutantSavedData;
import com.dragonminez.server.world.npc.NPCPlacementSavedData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The world's saved data reads back what it wrote, and marks itself for saving when it changes. */
class SavedDataRoundTripTest {

	@Test
	void mutantHoldersSurviveASaveAndReload() {
		UUID holder = UUID.randomUUID();
		MutantSavedData data = new MutantSavedData();
		// addHolder answers true for a new UUID and false for one already held, so a duplicate is
		// not added twice.
		assertTrue(data.addHolder(holder));
		assertTrue(data.m_77764_());
		assertFalse(data.addHolder(holder));
		MutantSavedData loaded = MutantSavedData.load(data.m_7176_(new CompoundTag()));
		assertTrue(loaded.isHolder(holder));
		// A random UUID checks that the loaded data does not answer true for every id.
		assertFalse(loaded.isHolder(UUID.randomUUID()));
	}

	@Test
	void npcPlacementsSurviveASaveAndReloadAndClear() {
		UUID bulma = UUID.randomUUID();
		NPCPlacementSavedData data = new NPCPlacementSavedData();
		data.record("npc_bulma_daima", bulma);
		assertTrue(data.m_77764_());
		NPCPlacementSavedData loaded = NPCPlacementSavedData.load(data.m_7176_(new CompoundTag()));
		assertEquals(bulma, loaded.get("npc_bulma_daima"));
		// Clearing a key on the loaded copy must set its own changed flag too. A second round trip
		// then shows the key is gone, with get giving null.
		loaded.clear("npc_bulma_daima");
		assertTrue(loaded.m_77764_());
		assertNull(NPCPlacementSavedData.load(loaded.m_7176_(new CompoundTag())).get("npc_bulma_daima"));
	}
}
