/*
 * Runs a flow combo against a zombie, then checks that a PURSUIT message sent right after the flow
 * ends is accepted and paid in stamina. The fighter gets the flowstate skill and becomes the
 * message sender, and FLOW_START opens the flow. While the flow stays active, a FLOW_RHYTHM
 * message goes out every fourth step with a rising beat count and sequence number. passo sleeps
 * TICK_MS before each tick so the combat clock keeps pace.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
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
 * The pursuit: right after the flow's finisher launches the mob, the pursuit input is
 * taken on the follow-up window and paid in stamina.
 */
class PursuitJobTest {

	private static void passo(MinecraftServer server) throws InterruptedException {
		Thread.sleep(ChampionsCombatClock.TICK_MS);
		Palco.ticks(server, 1);
	}

	@Test
	void thePursuitRushesAfterTheLaunchedMob() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "PersegueGoku", 0);
		p.m_6034_(0.0D, 64.0D, 80.0D);
		p.m_146922_(-90.0F);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		d.getSkills().setSkillLevel("flowstate", 1);
		Zombie alvo = EntityType.f_20501_.m_20615_(p.m_284548_());
		alvo.m_6034_(4.0D, 64.0D, 80.0D);
		alvo.m_21557_(true);
		p.m_284548_().m_7967_(alvo);

		Palco.remetente(p);
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.FLOW_START, alvo.m_19879_(), 1));
		assertTrue(ChampionsCombatService.isFlowActive(p));
		// Sequence 1 went with FLOW_START, so the rhythm and pursuit messages continue from 2.
		int seq = 2;
		for (int i = 0; i < 200 && ChampionsCombatService.isFlowActive(p); i++) {
			// On every fourth step, i / 4 gives beats 0, 1, 2 and so on; for example, i = 8 sends
			// beat 2 with the next sequence number.
			if (i % 4 == 0) NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.FLOW_RHYTHM, i / 4, seq++));
			passo(server);
		}
		// The flow must have ended within 200 steps before the pursuit is tried.
		assertFalse(ChampionsCombatService.isFlowActive(p));
		// Stamina is read after the flow, so only the pursuit's cost is measured.
		double antes = d.getResources().getCurrentStamina();
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.PURSUIT, alvo.m_19879_(), seq++));
		// Waits up to 40 steps for stamina to fall below the value read before the pursuit.
		for (int i = 0; i < 40 && d.getResources().getCurrentStamina() >= antes; i++) passo(server);
		assertTrue(d.getResources().getCurrentStamina() < antes, "the pursuit was taken and paid");
	}
}
