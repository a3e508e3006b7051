/*
 * Runs two server checks on mission state kept in a player's capability. The first builds,
 * publishes and starts an API mission, adds progress, kills the player and reads the state back by
 * name after respawn. The second sends quest and mission messages as the player, ticking the
 * server after each one. It then checks that a dropped quest refuses an immediate restart with a
 * wait message.
 */
package com.dragonminez.champions.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import com.dragonminez.champions.network.MissionActionC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import org.junit.jupiter.api.Test;

/** The mission state a player carries survives his death; a quest dropped from the tracker cannot be taken again at once. */
class MissionCapabilityJobTest {

	@Test
	void aRunningMissionSurvivesDeath() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer player = Palco.jogador(server, "MissaoFenix", 0);
		assertTrue(ChampionsMissionApi.beginMission("teste:fenix", "teste_categoria"));
		assertTrue(ChampionsMissionApi.addObjective("teste:fenix", "abates", 5));
		// The mission is begun, given an objective and published before any player starts it.
		assertTrue(ChampionsMissionApi.publishMission("teste:fenix"));
		assertTrue(ChampionsMissionApi.startByName("MissaoFenix", "teste:fenix"));
		// Adds 3 of the 5 kills on objective 0.
		ChampionsMissionApi.addProgressByName("MissaoFenix", "teste:fenix", 0, 3);

		// Float.MAX_VALUE damage kills the player outright.
		player.m_6469_(player.m_269291_().m_269079_(DamageTypes.f_286979_), Float.MAX_VALUE);
		// Thirty ticks pass so the respawn is done before the lookup by UUID.
		Palco.ticks(server, 30);
		ServerPlayer back = server.getPlayerList().getPlayer(player.m_20148_());
		// The lookup returns a new player object, so the state below was carried across, not read
		// from the dead one.
		assertNotSame(player, back);
		assertTrue(ChampionsMissionApi.isActiveByName("MissaoFenix", "teste:fenix"));
		assertEquals(3, ChampionsMissionApi.getProgressByName("MissaoFenix", "teste:fenix", 0));
	}

	@Test
	void aDroppedQuestCannotBeRestartedWithinItsCooldown() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "LargaMissao", 0);
		// Makes p the sender of the messages below.
		Palco.remetente(p);
		PlayerQuestData quests = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow().getPlayerQuestData();
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
		Palco.ticks(server, 5);
		assertTrue(quests.isQuestAccepted("saiyan_saga:1"));
		// The drop goes through MissionActionC2S, not through the quest message.
		NetworkHandler.sendToServer(new MissionActionC2S(MissionActionC2S.Action.DROP, "saiyan_saga:1"));
		Palco.ticks(server, 5);
		assertFalse(quests.isQuestAccepted("saiyan_saga:1"));
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
		Palco.ticks(server, 5);
		// The second START, sent straight away, is refused during the cooldown.
		assertFalse(quests.isQuestAccepted("saiyan_saga:1"));
		// The refusal shows up by its translation key among the player's messages.
		assertTrue(Palco.falas(p).contains("message.dragonminez.mission.restart_wait"), Palco.falas(p));
	}
}
