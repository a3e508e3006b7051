package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsDuelApi;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Two players in a core duel hurt each other; an outsider cannot hurt a duellist until the duel ends. */
class DuelRulesTest {

	/** A melee hit a second after the last one, past the victim's hurt time. */
	private static boolean hit(ServerPlayer attacker, ServerPlayer victim) {
		for (int i = 0; i < 20; i++) Launcher.tick(attacker.f_8924_);
		return victim.m_6469_(victim.m_269291_().m_269075_(attacker), 1.0F);
	}

	@Test
	void duellistsFollowTheDuelRules() {
		MinecraftServer server = Launcher.start("Visitor").server();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer a = TournamentFeeLedgerTest.add(server, "Ana" + run, 0);
		ServerPlayer b = TournamentFeeLedgerTest.add(server, "Bia" + run, 0);
		ServerPlayer c = TournamentFeeLedgerTest.add(server, "Cid" + run, 0);
		ChampionsDuelApi.challenge(a.m_20149_(), b.m_20149_());
		assertTrue(ChampionsDuelApi.accept(b.m_20149_(), b.m_36316_().getName(), a.m_20149_(), a.m_36316_().getName()));

		// The one struck is staggered for a while by the mod's combat, so only the first opponent's hit is tried.
		assertTrue(hit(a, b));
		assertFalse(hit(c, a));
		assertFalse(hit(a, c));

		assertEquals(b.m_20149_(), ChampionsDuelApi.end(a.m_20149_()));
		assertTrue(hit(c, a));
		Launcher.stop(server);
	}
}
