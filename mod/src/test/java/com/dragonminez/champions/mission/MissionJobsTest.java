package com.dragonminez.champions.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** A published API mission is started, progressed to its requirement and completed for a player. */
class MissionJobsTest {

	@Test
	void publishedMissionRunsFromStartToComplete() {
		MinecraftServer server = Palco.servidor();
		Palco.jogador(server, "Missionario", 0);
		assertTrue(ChampionsMissionApi.beginMission("g2:caca", "g2_cat"));
		assertTrue(ChampionsMissionApi.addObjective("g2:caca", "abates", 3));
		assertFalse(ChampionsMissionApi.startByName("Missionario", "g2:caca"));
		assertTrue(ChampionsMissionApi.publishMission("g2:caca"));
		assertTrue(ChampionsMissionApi.startByName("Missionario", "g2:caca"));
		assertTrue(ChampionsMissionApi.isActiveByName("Missionario", "g2:caca"));
		ChampionsMissionApi.addProgressByName("Missionario", "g2:caca", 0, 2);
		assertEquals(2, ChampionsMissionApi.getProgressByName("Missionario", "g2:caca", 0));
		assertTrue(ChampionsMissionApi.completeByName("Missionario", "g2:caca"));
		assertTrue(ChampionsMissionApi.isCompleteByName("Missionario", "g2:caca"));
		assertFalse(ChampionsMissionApi.isActiveByName("Missionario", "g2:caca"));
	}
}
