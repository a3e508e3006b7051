/*
 * Writes the showcases' config file, reloads it through the admin command, and compares the
 * summary line the command reports. Out-of-range values come back clamped, and an unparsable file
 * comes back as the defaults.
 */
package com.dragonminez.champions.vitrines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The showcases' settings, reread with {@code /dmzvitrines recarregar}: values clamped to their ranges, a broken file gives the defaults. */
class VitrinesConfigJobTest {

	/**
	 * The command must succeed, and its summary is the last message the admin received.
	 */
	private static String recarregar(ServerPlayer adm) {
		assertEquals(1, Launcher.runCommand(adm, "/dmzvitrines recarregar"));
		return Palco.ultima(adm);
	}

	@Test
	void reloadClampsTheValuesAndFallsBackToDefaults() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer adm = Palco.jogador(server, "VitrinesAdm", 2);
		Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("vitrines.json");
		Files.createDirectories(arquivo.getParent());
		try {
			Files.writeString(arquivo, "{\"ativo\":false,\"v1\":{\"gravidadeFator\":9},\"v4\":{\"gatilhoVida\":0.9,\"pisoVida\":0.79}}");
			// gravidadeFator 9 is clamped to 6.0 and gatilhoVida 0.9 is clamped to 0.8. pisoVida
			// 0.79 is reported as 0.77, just below the clamped trigger.
			assertEquals("[vitrines] config relida: ativo=false, v1.gravidade=true x6.0, v4.ritual=true em 0.8 (piso 0.77)", recarregar(adm));
			Files.writeString(arquivo, "{ quebrado");
			// The broken JSON falls back to every default: active, x2.2, a trigger of 0.35 and a
			// floor of 0.12.
			assertEquals("[vitrines] config relida: ativo=true, v1.gravidade=true x2.2, v4.ritual=true em 0.35 (piso 0.12)", recarregar(adm));
		} finally {
			// Deleting the file and reloading afterwards leaves the running config at its defaults
			// for anything that follows.
			Files.deleteIfExists(arquivo);
			VitrinesConfig.recarregar();
		}
	}
}
