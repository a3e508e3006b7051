/*
 * Checks that a rite resumes when its quest is started again. The rite config in a JUnit temp
 * folder names saiyan_saga:1 as its mission, and a done first step is stored for the player. The
 * START message is then handed straight to QuestActionC2S.handle with a server-bound context.
 * Afterwards the quest must be accepted or completed, objective 0 must be at its required amount,
 * and the player must have received the resume key.
 */
package com.dragonminez.champions.sagasuper.ritos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rite taken again through the quest message gets back the steps it had done before it fell. */
class RitoRetomadaJoinTest {
	/**
	 * JUnit creates this folder before the test and deletes it afterwards.
	 */
	@TempDir
	Path folder;

	@Test
	void startingTheRiteAgainRestoresItsDoneSteps() throws Exception {
		MinecraftServer server = Launcher.start("Visitor").server();
		Path config = folder.resolve("rito_retomada.json");
		// ativo is true, the prefix list is empty and the mission list holds only saiyan_saga:1.
		Files.writeString(config, "{\"ativo\": true, \"prefixos\": [], \"missoes\": [\"saiyan_saga:1\"]}", StandardCharsets.UTF_8);
		RitoRetomadaConfig.usarArquivo(config);
		try {
			// Begins behind the login's official build check, which turns every joining player away here.
			GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("RiteRunner".getBytes(StandardCharsets.UTF_8)), "RiteRunner");
			ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
			server.getPlayerList().addPlayer(player);
			// The rite fell earlier with its first step done.
			RitoRetomada.gravar(RitoRetomada.guardado(player), "saiyan_saga:1", new boolean[] {true}, System.currentTimeMillis());

			// handle is called directly with a context built as if the packet came from this
			// player, so nothing goes through network sending.
			QuestActionC2S.handle(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""),
					() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, player));

			PlayerQuestData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
					.getPlayerQuestData();
			Quest quest = QuestRegistry.getQuest("saiyan_saga:1");
			// Either state passes, since restoring a done step may already complete the quest.
			assertTrue(data.isQuestAccepted("saiyan_saga:1") || data.isQuestCompleted("saiyan_saga:1"));
			// Objective 0's progress must equal the required amount, which shows the stored true
			// became a full step.
			assertEquals(quest.getObjectiveRequired(data, "saiyan_saga:1", 0), data.getObjectiveProgress("saiyan_saga:1", 0));
			assertTrue(player.receivedMessages().stream().anyMatch(m -> m.getString().contains("dmz.rito.retomado")));
		} finally {
			RitoRetomadaConfig.usarArquivo(null);
		}
	}
}
