/*
 * Checks that BossFightDefs.porMissao finds a definition for objective 0 of each of twenty Beerus
 * quests, and that problemas() reports nothing for any of them. It then checks that frieza_saga:1
 * resolves to frieza_ginyu. Launcher.start brings up the host first.
 */
package com.dragonminez.champions.bossfight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import org.junit.jupiter.api.Test;

/** Each Beerus boss quest finds its shipped encounter, read whole from index.json. */
class SagaEncontrosTest {

	@Test
	void beerusBossQuestsHaveTheirEncounters() {
		Launcher.start("Visitor");
		for (int quest : new int[]{4, 12, 14, 18, 22, 24, 25, 28, 33, 34, 35, 36, 37, 38, 39, 41, 47, 48, 50, 51}) {
			BossFightDef def = BossFightDefs.porMissao("beerus_saga:" + quest, 0);
			assertNotNull(def, "beerus_saga:" + quest);
			assertTrue(def.problemas().isEmpty(), def.id + " " + def.problemas());
		}
		assertEquals("frieza_ginyu", BossFightDefs.porMissao("frieza_saga:1", 0).id);
	}
}
