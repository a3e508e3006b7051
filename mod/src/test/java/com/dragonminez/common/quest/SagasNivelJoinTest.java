/*
 * Writes sagas_nivel.json into the world's dragonminez directory, naming quests 1 and 2 of
 * saiyan_saga. It reloads the quests and reads SagasNivel's counters. The finally block deletes
 * the file and reloads, after which the applied count is expected to drop to zero.
 */
package com.dragonminez.common.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** sagas_nivel.json, beside the world's sagas, sets the level of the quests it names as the sagas load. */
class SagasNivelJoinTest {

	@Test
	void theLevelsFileRewritesTheQuestsItNames() throws Exception {
		MinecraftServer server = Launcher.start("Visitor").server();
		Path file = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve(SagasNivel.ARQUIVO);
		// Both named quests, 1 and 2, exist in the Saiyan saga, so each entry can be applied.
		Files.writeString(file, "{\"saiyan_saga\": {\"1\": 7, \"2\": 9}}", StandardCharsets.UTF_8);
		try {
			QuestRegistry.loadAll(server);
			// quantas counts the file's entries and aplicadas the entries applied, here 2 of each.
			assertEquals(2, SagasNivel.quantas());
			assertEquals(2, SagasNivel.aplicadas());
		} finally {
			Files.delete(file);
			QuestRegistry.loadAll(server);
		}
		// After the file is deleted and the quests reloaded, the counter from the earlier load no
		// longer holds.
		assertEquals(0, SagasNivel.aplicadas());
	}
}
