package com.dragonminez.champions.sagamotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The shipped choice of Beerus quest 49 turns the talk to Whis into a question instead of advancing it. */
class EscolhaSagaTest {

	@Test
	void talkObjectiveWithAChoiceWaitsForTheAnswer() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Aluno".getBytes(StandardCharsets.UTF_8)), "Aluno");
		ServerPlayer aluno = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(aluno);

		assertNotNull(QuestRegistry.getQuest("beerus_saga:49"));
		PlayerQuestData data = StatsProvider.get(StatsCapability.INSTANCE, aluno).orElse(null).getPlayerQuestData();
		data.acceptQuest("beerus_saga:49");
		// Talking to Whis asks the question; the objective waits for the answer.
		QuestService.talkTo(aluno, "whis");
		assertEquals(0, data.getObjectiveProgress("beerus_saga:49", 0));
		assertEquals(3, EscolhaServico.defs().get("beerus_saga:49").opcoes().size());
	}
}
