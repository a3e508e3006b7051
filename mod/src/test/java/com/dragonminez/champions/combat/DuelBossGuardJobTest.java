/*
 * Checks the guard on duel bosses. lutador gives each player a created character at a fixed spot,
 * and zumbi spawns a zombie 1.5 blocks along x from that player. Two such zombies take the same
 * player hit. The one marked champions_duel_boss must refuse the hit and keep its health, while
 * the unmarked one loses health.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** Duel boss guard on a hit: a duel boss takes no damage the core did not confirm, while an ordinary mob does. */
class DuelBossGuardJobTest {

	private static StatsData stats(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
	}

	private static ServerPlayer lutador(MinecraftServer server, String nome, double x) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(x, 64.0D, 0.0D);
		stats(p).getStatus().setHasCreatedCharacter(true);
		return p;
	}

	/**
	 * Built with the Zombie constructor, placed next to the player and added to the player's
	 * level.
	 */
	private static Zombie zumbi(ServerPlayer perto) {
		Zombie z = new Zombie(perto.m_9236_());
		z.m_6034_(perto.m_20185_() + 1.5D, perto.m_20186_(), perto.m_20189_());
		perto.m_9236_().m_7967_(z);
		return z;
	}

	@Test
	void aDuelBossTakesNoDamageTheCoreDidNotConfirm() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer goku = lutador(server, "GuardaGoku", 0.0D);
		Zombie comum = zumbi(goku);
		Zombie chefe = zumbi(goku);
		// The marker string is what makes this zombie a duel boss. The other zombie stays
		// ordinary.
		chefe.m_20049_("champions_duel_boss");
		// Both zombies are of one type and neither is hurt yet. So this one value is the starting
		// health of both, and the ordinary zombie's loss can be compared with it.
		float antes = chefe.m_21223_();
		assertTrue(comum.m_6469_(comum.m_269291_().m_269075_(goku), 4.0F));
		assertTrue(comum.m_21223_() < antes);
		// A direct hit from a player, not confirmed by the core, returns false and leaves the
		// boss's health exactly as it was.
		assertFalse(chefe.m_6469_(chefe.m_269291_().m_269075_(goku), 4.0F));
		assertEquals(antes, chefe.m_21223_());
	}
}
