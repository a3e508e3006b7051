/*
 * Starts a server through Launcher and runs QuestRegistry.loadAll. It then checks that every
 * definition from BeerusSagaDefaults.definitions() matches its file under the world's
 * dragonminez/quests/BeerusSagaDefaults.PASTA directory, using QuestUpgrader.difereDoPadrao. Next
 * it changes the "secret" flag in the first file and loads again, expecting the edit to remain on
 * disk. The finally block writes the original text back and reloads, so the server's quests return
 * to the shipped defaults.
 */
package com.dragonminez.common.quest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** The Beerus saga's default files, written as the quests load, read back as the defaults; an edited one is kept. */
class SagaDefaultsJobTest {

	@Test
	void writtenDefaultsReadBackUnchangedAndAnEditedFileIsKept() throws Exception {
		MinecraftServer server = Launcher.start("SagaDefaultsG4").server();
		QuestRegistry.loadAll(server);
		// The directory is resolved from the server's world path, the same place the load wrote
		// the default files.
		Path pasta = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests")
				.resolve(BeerusSagaDefaults.PASTA);
		Map<String, JsonObject> padroes = BeerusSagaDefaults.definitions();
		for (Map.Entry<String, JsonObject> e : padroes.entrySet()) {
			// The file name is passed as the failure message, so a failing assertion names the
			// file that differs.
			assertFalse(QuestUpgrader.difereDoPadrao(pasta.resolve(e.getKey()), e.getValue()), e.getKey());
		}

		// The first entry in the map's iteration order is the one edited.
		Map.Entry<String, JsonObject> primeiro = padroes.entrySet().iterator().next();
		Path arquivo = pasta.resolve(primeiro.getKey());
		String original = Files.readString(arquivo, StandardCharsets.UTF_8);
		// This edit only changes the file if it holds the exact text "secret": false with that
		// spacing. The check below fails otherwise.
		Files.writeString(arquivo, original.replace("\"secret\": false", "\"secret\": true"), StandardCharsets.UTF_8);
		try {
			QuestRegistry.loadAll(server);
			assertTrue(Files.readString(arquivo, StandardCharsets.UTF_8).contains("\"secret\": true"));
			assertTrue(QuestUpgrader.difereDoPadrao(arquivo, primeiro.getValue()));
		} finally {
			// Restoring and reloading happen even when an assertion fails, so the edited file does
			// not outlast this test.
			Files.writeString(arquivo, original, StandardCharsets.UTF_8);
			QuestRegistry.loadAll(server);
		}
	}
}
