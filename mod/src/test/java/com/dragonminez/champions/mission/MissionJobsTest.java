/*
 * Walks an API mission through its life for a named player on the stage server: begin with an
 * objective, publish, start, add progress and complete. The ChampionsMissionApi calls take the
 * mission id and the player's name, and the checked ones return whether they took effect.
 */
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
		assertTrue(ChampionsMissionApi.beginMission("teste:caca", "teste_categoria"));
		assertTrue(ChampionsMissionApi.addObjective("teste:caca", "abates", 3));
		// Starting fails while the mission is still unpublished.
		assertFalse(ChampionsMissionApi.startByName("Missionario", "teste:caca"));
		assertTrue(ChampionsMissionApi.publishMission("teste:caca"));
		assertTrue(ChampionsMissionApi.startByName("Missionario", "teste:caca"));
		assertTrue(ChampionsMissionApi.isActiveByName("Missionario", "teste:caca"));
		ChampionsMissionApi.addProgressByName("Missionario", "teste:caca", 0, 2);
		// Progress on objective 0 reads back exactly what was added.
		assertEquals(2, ChampionsMissionApi.getProgressByName("Missionario", "teste:caca", 0));
		// Completing moves the mission out of the active set, so it reads as complete and no
		// longer active.
		assertTrue(ChampionsMissionApi.completeByName("Missionario", "teste:caca"));
		assertTrue(ChampionsMissionApi.isCompleteByName("Missionario", "teste:caca"));
		assertFalse(ChampionsMissionApi.isActiveByName("Missionario", "teste:caca"));
	}
}
