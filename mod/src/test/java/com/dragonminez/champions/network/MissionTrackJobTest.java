/*
 * Sends mission and quest messages as one player and reads his quest data directly. A saga quest
 * is started and then tracked at once. An untrack sent right after is ignored, and one sent after
 * a few ticks clears the tracked quest.
 */
package com.dragonminez.champions.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The mission tracker's requests: a taken saga quest is tracked and untracked through the mission message. */
class MissionTrackJobTest {

	@Test
	void aTakenQuestIsTrackedThenUntrackedAndRepeatsAreThrottled() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Rastro", 0);
		Palco.remetente(p);
		// The stats capability must be present; orElseThrow fails the test otherwise.
		PlayerQuestData quests = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new)
			.getPlayerQuestData();
		NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
		// Five ticks let the start take hold before tracking is asked for.
		Palco.ticks(server, 5);
		NetworkHandler.sendToServer(new MissionActionC2S(MissionActionC2S.Action.TRACK, "saiyan_saga:1"));
		assertEquals("saiyan_saga:1", quests.getTrackedQuestId());
		NetworkHandler.sendToServer(new MissionActionC2S(MissionActionC2S.Action.UNTRACK, "saiyan_saga:1"));
		// The untrack sent straight after the track changes nothing, so repeats are held back.
		assertEquals("saiyan_saga:1", quests.getTrackedQuestId());
		Palco.ticks(server, 5);
		// After five more ticks the same untrack goes through.
		NetworkHandler.sendToServer(new MissionActionC2S(MissionActionC2S.Action.UNTRACK, "saiyan_saga:1"));
		String depois = quests.getTrackedQuestId();
		// Accepts either null or an empty string as "nothing tracked".
		assertTrue(depois == null || depois.isEmpty(), depois);
	}
}
