/*
 * Runs the combo flow from start to finish on a zombie. The fighter, with stamina full and
 * flowstate at level 1, faces the zombie four blocks along x. Palco.remetente makes this fighter
 * the sender of client messages. FLOW_START begins the flow, and passo steps the server on the
 * real combat clock while FLOW_RHYTHM messages go out until the flow ends. The test then checks
 * the damage, the upward launch, the stamina spent and the cooldown, and that a second start is
 * refused.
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
 * The combo flow, started as the combat input starts it: the fighter rushes the mob, strikes it through the flow, launches it
 * with the finisher and pays stamina and a cooldown,
 * during which no new flow starts.
 */
class FlowJobTest {

	/**
	 * Sleeps one combat clock tick of real time before each server tick, so the flow's real-time
	 * clock and the tick count move together.
	 */
	private static void passo(MinecraftServer server) throws InterruptedException {
		Thread.sleep(ChampionsCombatClock.TICK_MS);
		Palco.ticks(server, 1);
	}

	@Test
	void theFlowRunsOnTheMobAndCostsStamina() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "FluxoGoku", 0);
		p.m_6034_(0.0D, 64.0D, 0.0D);
		// A yaw of -90 faces +x, toward the zombie at x 4.
		p.m_146922_(-90.0F);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getResources().refill();
		d.getSkills().setSkillLevel("flowstate", 1);
		Zombie alvo = EntityType.f_20501_.m_20615_(p.m_284548_());
		alvo.m_6034_(4.0D, 64.0D, 0.0D);
		alvo.m_21557_(true);
		p.m_284548_().m_7967_(alvo);
		float vida = alvo.m_21223_();
		double stamina = d.getResources().getCurrentStamina();

		Palco.remetente(p);
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.FLOW_START, alvo.m_19879_(), 1));
		assertTrue(ChampionsCombatService.isFlowActive(p));
		int seq = 2;
		// Runs at most 200 steps. Every fourth step sends a rhythm beat with the index i / 4 and
		// the next sequence number: step 0 sends beat 0 as seq 2, and step 4 sends beat 1 as seq
		// 3.
		for (int i = 0; i < 200 && ChampionsCombatService.isFlowActive(p); i++) {
			if (i % 4 == 0) NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.FLOW_RHYTHM, i / 4, seq++));
			passo(server);
		}
		assertFalse(ChampionsCombatService.isFlowActive(p));
		assertTrue(alvo.m_21223_() < vida, "the flow's strikes landed");
		// An upward velocity (y above zero) after the flow shows that the finisher launched the
		// zombie.
		assertTrue(alvo.m_20184_().f_82480_ > 0.0D, "the finisher launched the mob");
		assertTrue(d.getResources().getCurrentStamina() < stamina, "the flow cost stamina");
		assertTrue(d.getCooldowns().getCooldown("ChampionsFlowState") > 0, "the flow's cooldown runs");
		// This start uses the next unused sequence number, and the flow must still not start while
		// the cooldown runs.
		NetworkHandler.sendToServer(new ChampionsCombatActionC2S(ChampionsCombatActionC2S.Action.FLOW_START, alvo.m_19879_(), seq));
		assertFalse(ChampionsCombatService.isFlowActive(p), "no second flow while the cooldown runs");
	}
}
