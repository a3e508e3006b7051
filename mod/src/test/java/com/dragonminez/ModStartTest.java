package com.dragonminez;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The mod started through the launcher's own path: constructed, subscribers registered, events delivered. */
class ModStartTest {

	@Test
	void serverTickReachesTheModsCombatClock() {
		Launcher host = Launcher.start("Tester");
		assertInstanceOf(ModMain.class, Launcher.loadMods().get(Reference.MOD_ID));

		long beforeTick = System.nanoTime();
		host.tick();

		assertTrue(ChampionsCombatClock.spanEndNs() >= beforeTick,
				"the combat clock's ServerTickEvent subscriber did not run");
	}
}
