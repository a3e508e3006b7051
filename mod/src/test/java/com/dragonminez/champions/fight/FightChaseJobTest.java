package com.dragonminez.champions.fight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.fight.chase.ChaseEngagement;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Chase: a hit between two players close together engages the pair, each with the other as opponent. */
class FightChaseJobTest {

	@Test
	void aHitBetweenPlayersEngagesThePairForTheChase() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer a = Palco.jogador(server, "PerseguidorA", 0);
		ServerPlayer b = Palco.jogador(server, "PerseguidoB", 0);
		b.m_6027_(a.m_20185_() + 2, a.m_20186_(), a.m_20189_());
		assertEquals(-1, ChaseEngagement.opponentOf(a));

		assertTrue(b.m_6469_(b.m_269291_().m_269075_(a), 1F));

		assertEquals(b.m_19879_(), ChaseEngagement.opponentOf(a));
		assertEquals(a.m_19879_(), ChaseEngagement.opponentOf(b));
	}
}
