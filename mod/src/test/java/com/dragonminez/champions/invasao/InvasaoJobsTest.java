/*
 * Holds two command checks. The first replaces invasao.json with a file that switches the new mode
 * off and expects the reload to say so. It then writes truncated JSON and expects a refusal, after
 * which /dmzgalactic invasao estado still reports the mode as off. The original file is restored
 * and reloaded in finally, and the last message must then report the mode on. The second runs
 * /pacto for a player in no invasion and expects success with the "invasao.pacto.fora" key.
 */
package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** /dmzgalactic invasao recarregar reads invasao.json again and keeps the last good one when refused; /pacto outside an invasion. */
class InvasaoJobsTest {

	@Test
	void aReloadTurnsTheNewModeOffAndARefusedFileKeepsTheLastGoodOne() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvasaoAdm", 2);
		Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("invasao.json");
		String original = Files.readString(arquivo, StandardCharsets.UTF_8);
		try {
			Files.writeString(arquivo, "{\"ativo\": false}", StandardCharsets.UTF_8);
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic invasao recarregar"));
			assertTrue(Palco.ultima(op).startsWith("invasao.json relido; modo novo desligado"), Palco.ultima(op));

			// The text stops after the colon, so it cannot parse; the state must stay the one from
			// the previous, accepted file.
			Files.writeString(arquivo, "{\"ativo\": ", StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			assertTrue(Palco.ultima(op).startsWith("RECUSADO, segue o último válido"), Palco.ultima(op));
			Launcher.runCommand(op, "/dmzgalactic invasao estado");
			assertEquals("modo novo desligado", Palco.ultima(op));
		} finally {
			Files.writeString(arquivo, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
		}
		// Checked after finally, so the test also requires that the original file on disk has the
		// new mode on.
		assertTrue(Palco.ultima(op).contains("modo novo LIGADO"), Palco.ultima(op));
	}

	@Test
	void aPlayerOutsideAnInvasionHasNoPact() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "SemPacto", 0);
		assertEquals(1, Launcher.runCommand(p, "/pacto"));
		assertEquals("invasao.pacto.fora", Palco.ultima(p));
	}
}
