/*
 * Spawns a Beerus master at x and z 3000.5 with a boolean flag set, then ticks the server. After
 * 1100 ticks alone he must still be awake and after 1210 asleep. One tick after a player is placed
 * 3 blocks away, he must be awake again.
 */
package com.dragonminez.champions.npc.beerus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The Beerus master NPC falls asleep after about a minute with nobody near, and wakes when a player comes close. */
class BeerusSonoJobTest {

	@Test
	void beerusSleepsWhenAloneAndWakesWhenAPlayerComes() {
		MinecraftServer server = Palco.servidor();
		ServerLevel overworld = server.overworld();
		BeerusEntity beerus = MainEntities.MASTER_BEERUS.get().m_20615_(overworld);
		beerus.m_6034_(3000.5D, 64.0D, 3000.5D);
		beerus.m_20242_(true);
		overworld.m_7967_(beerus);
		try {
			// At 20 ticks a second, 1100 ticks is 55 seconds, just short of the minute.
			Palco.ticks(server, 1100);
			assertFalse(beerus.isDormindo(), "asleep before a minute alone");
			// Brings the total to 1210 ticks, 60.5 seconds, just past the minute.
			Palco.ticks(server, 110);
			assertTrue(beerus.isDormindo(), "still awake after a minute alone");
			ServerPlayer visita = Palco.jogador(server, "VisitaBills", 0);
			visita.m_6034_(3003.5D, 64.0D, 3000.5D);
			Palco.ticks(server, 1);
			assertFalse(beerus.isDormindo(), "a player 3 blocks away did not wake him");
		} finally {
			// Removes Beerus even when an assertion fails, so he does not stay in the level.
			beerus.m_146870_();
		}
	}
}
