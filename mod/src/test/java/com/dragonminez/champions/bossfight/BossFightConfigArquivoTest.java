/*
 * Writes a bossfights.json with a syntax error, runs the reload command, and asserts that it
 * returns 1 and that the file's text is left unchanged. The earlier file, or its absence, is put
 * back in finally before a reload.
 */
package com.dragonminez.champions.bossfight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Boss fights' config: staff reload a bossfights.json that has a typo, and the file stays theirs. */
class BossFightConfigArquivoTest {

	@Test
	void aReloadKeepsAFileWithATypo() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Zelador", 2);
		Path f = BossFightConfig.arquivo();
		// null marks that no file existed, so finally deletes the one the test wrote.
		String antes = Files.isRegularFile(f) ? Files.readString(f, StandardCharsets.UTF_8) : null;
		// The closing brace is missing.
		String doDono = "{\n  \"ativo\": true,\n  \"falas\": false,\n  \"desativados\": [\"frieza_ginyu\"]\n";
		try {
			// The config folder may not exist yet, and writeString would fail without it.
			Files.createDirectories(f.getParent());
			Files.writeString(f, doDono, StandardCharsets.UTF_8);
			assertEquals(1, Launcher.runCommand(staff, "/dmzbossfight recarregar"));
			assertEquals(doDono, Files.readString(f, StandardCharsets.UTF_8));
		} finally {
			if (antes == null) Files.deleteIfExists(f);
			else Files.writeString(f, antes, StandardCharsets.UTF_8);
			// Reloading after the restore puts the earlier settings back into effect.
			BossFightConfig.recarregar();
		}
	}
}
