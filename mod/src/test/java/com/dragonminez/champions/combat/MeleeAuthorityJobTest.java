/*
 * Sends melee strikes through CombatAttackRequestC2S the way the attack input does and checks how
 * the server handles them. The first strike hurts both the hinted zombie and the zombie beside it,
 * and a second strike one tick later leaves the target's health unchanged. zumbi spawns a zombie
 * at a given x and z, and golpe sends a request whose hint array holds only the target's id.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/**
 * The server-paced strike, sent as the client's attack input sends it: it lands on the hinted target and splashes the
 * mob beside it (PvE cleave); a second press inside the hand's cadence does not land again.
 */
class MeleeAuthorityJobTest {

	private static Zombie zumbi(ServerPlayer p, double x, double z) {
		Zombie zb = EntityType.f_20501_.m_20615_(p.m_284548_());
		zb.m_6034_(x, 64.0D, z);
		zb.m_21557_(true);
		p.m_284548_().m_7967_(zb);
		return zb;
	}

	private static void golpe(ServerPlayer p, Zombie alvo) {
		NetworkHandler.sendToServer(new CombatAttackRequestC2S(0, false, p.m_150109_().f_35977_, new int[] {alvo.m_19879_()}));
	}

	@Test
	void theStrikeLandsCleavesAndKeepsTheCadence() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Cleaver", 0);
		p.m_6034_(0.0D, 64.0D, 0.0D);
		p.m_146922_(-90.0F);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		Zombie alvo = zumbi(p, 1.5D, 0.0D);
		// Stands 0.7 to the side of the target at the same x, close enough for the cleave to reach
		// it.
		Zombie lado = zumbi(p, 1.5D, 0.7D);
		float cheia = alvo.m_21223_();

		Palco.remetente(p);
		golpe(p, alvo);
		// Two ticks let the server resolve the strike before health is read.
		Palco.ticks(server, 2);
		float depois = alvo.m_21223_();
		assertTrue(depois < cheia, "the strike landed");
		assertTrue(lado.m_21223_() < cheia, "the mob beside was cleaved");

		// Set to 0 before the second press, so this field cannot be what keeps the health
		// unchanged.
		alvo.f_19802_ = 0;
		golpe(p, alvo);
		Palco.ticks(server, 1);
		// Exact float equality: any damage at all from the second press fails the check.
		assertEquals(depois, alvo.m_21223_(), "a press inside the cadence does not land");
	}
}
