package com.dragonminez;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

	@Test
	void aJoiningPlayerMeetsTheOfficialBuildCheckAndIsRefused() {
		// No official server identity is configured here, so the mod's login handshake turns the player away.
		Launcher host = Launcher.start("Visitor");

		assertFalse(host.server().getPlayerList().getPlayers().contains(host.player()));
	}
}
