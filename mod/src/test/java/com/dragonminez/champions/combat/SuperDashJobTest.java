/*
 * Sends SuperDashRequestC2S the way the dash input does and checks that a straight dash starts
 * only for a fighter holding the superdash skill. lutador sets the skill only when its level
 * argument is above 0. The target stands 12 along x from both dashers, and each request is checked
 * with no ticks run between sending and reading.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.SuperDashRequestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The super dash request, sent as the dash input sends it: a fighter with the skill dashes at the target; one without it is refused. */
class SuperDashJobTest {

	/**
	 * skill is a level, not a flag: any positive value is written as that superdash level.
	 */
	private static ServerPlayer lutador(MinecraftServer server, String nome, double x, int skill) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		p.m_6034_(x, 64.0D, 0.0D);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		if (skill > 0) d.getSkills().setSkillLevel("superdash", skill);
		return p;
	}

	@Test
	void theDashStartsTowardTheTargetOnlyWithTheSkill() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer alvo = lutador(server, "DashAlvo", 12.0D, 0);
		ServerPlayer novato = lutador(server, "DashNovato", 0.0D, 0);
		// Each request needs its own sender set first, so the novice and then the dasher are
		// switched in before their messages.
		Palco.remetente(novato);
		NetworkHandler.sendToServer(new SuperDashRequestC2S(alvo.m_19879_(), SuperDashMode.STRAIGHT));
		// Read at once: the refused request leaves no active dash for the novice.
		assertFalse(SuperDashService.isActive(novato));

		ServerPlayer dasher = lutador(server, "Dasher", 0.0D, 1);
		dasher.m_146922_(-90.0F);
		Palco.remetente(dasher);
		NetworkHandler.sendToServer(new SuperDashRequestC2S(alvo.m_19879_(), SuperDashMode.STRAIGHT));
		assertTrue(SuperDashService.isActive(dasher));
	}
}
