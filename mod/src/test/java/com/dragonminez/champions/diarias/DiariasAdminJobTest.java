/*
 * Checks the staff reload of the daily config file under the game's config directory. The test
 * saves the file's text and reloads, expecting 18 houses and 8 missions. It then writes a lone
 * brace to break the file and expects an error. Finally it restores the saved text and reloads
 * again.
 */
package com.dragonminez.champions.diarias;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** /dmzdiarias recarregar rereads diarias.json; a broken file is refused and the config in force stays. */
class DiariasAdminJobTest {

	@Test
	void reloadReadsTheFileAndRefusesABrokenOne() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "DailyAdmin", 2);
		// The file is read from the FML config directory, so the test edits the same copy the
		// reload reads.
		Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("diarias.json");
		String original = Files.readString(arquivo, StandardCharsets.UTF_8);

		Launcher.runCommand(staff, "/dmzdiarias recarregar");
		assertTrue(Palco.ultima(staff).contains("Recarregado: 18 casas, 8 missões"), Palco.ultima(staff));

		Files.writeString(arquivo, "{", StandardCharsets.UTF_8);
		try {
			Launcher.runCommand(staff, "/dmzdiarias recarregar");
			assertTrue(Palco.ultima(staff).contains("Erro no diarias.json"), Palco.ultima(staff));
		} finally {
			// Restoring the file in finally keeps it intact for later tests even when the error
			// check fails. The reload that follows puts it back in force, as the last assertion
			// confirms.
			Files.writeString(arquivo, original, StandardCharsets.UTF_8);
			Launcher.runCommand(staff, "/dmzdiarias recarregar");
		}
		assertTrue(Palco.ultima(staff).contains("Recarregado"), Palco.ultima(staff));
	}
}
