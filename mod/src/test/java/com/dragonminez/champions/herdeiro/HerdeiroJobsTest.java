/*
 * Drives the teachings commands as real players on the shared test server and checks the reply
 * keys they leave in chat. The first test has no heir seat at all, the second leaves admin
 * simulation off as the config file ships it, and the third turns it on by rewriting that file and
 * reloading. It then makes a destruction heir, runs epifania with 5 and unlocks the root node
 * d_toque. The finally block writes the file back and reloads, so later tests see the original
 * config.
 */
package com.dragonminez.champions.herdeiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The teachings: the tree state, an unlock judged on the server, the admin's simulation of an heir and the heir API's summary. */
class HerdeiroJobsTest {

	@Test
	void statusShowsNoSeatAndAnUnlockIsRefusedInTheGodsVoice() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "EnsinaSemPosto", 0);

		assertEquals(1, Launcher.runCommand(player, "/ensinamentos estado"));
		// Replies arrive as raw translation keys, so the status line is matched by its key prefix.
		assertTrue(Palco.ultima(player).startsWith("ensinamentos.srv.estado.posto - "), Palco.ultima(player));
		// A result of 0 means the command failed, and the last reply holds the refusal key naming
		// the missing seat.
		assertEquals(0, Launcher.runCommand(player, "/ensinamentos liberar d_toque"));
		assertTrue(Palco.ultima(player).contains("recusa.sem_posto"), Palco.ultima(player));
	}

	@Test
	void simulatingAnHeirIsRefusedWhileTheConfigKeepsItOff() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "EnsinaOp", 2);

		// With simulacaoAdmin false, even a level-2 op gets 0 and the simulation-off key.
		assertEquals(0, Launcher.runCommand(op, "/ensinamentos simular EnsinaOp destruicao"));
		assertEquals("ensinamentos.srv.simulacao_desligada", Palco.ultima(op));
	}

	@Test
	void anHeirSimulatedByStaffUnlocksTheRootOfTheTree() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "EnsinaSimOp", 2);
		ServerPlayer herdeiro = Palco.jogador(server, "EnsinaHerdeiro", 0);
		Path config = Path.of("config", "dragonminez", "herdeiro_tecnicas.json");
		String antes = Files.readString(config);
		try {
			// The replace matches only that exact spacing, and the new value takes effect only
			// through the reload on the next line.
			Files.writeString(config, antes.replace("\"simulacaoAdmin\": false", "\"simulacaoAdmin\": true"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos recarregar"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos simular EnsinaHerdeiro destruicao"));
			assertEquals(1, Launcher.runCommand(op, "/ensinamentos epifania EnsinaHerdeiro 5"));

			assertEquals(1, Launcher.runCommand(herdeiro, "/ensinamentos liberar d_toque"));
			assertTrue(Palco.falas(herdeiro).contains("ensinamentos.srv.liberou ensinamentos.no.d_toque 1"), Palco.falas(herdeiro));
			// The heir API (read by the boss fights) sums the tree up.
			String resumo = HerdeiroTecnicasApi.resumo(herdeiro);
			assertTrue(resumo.startsWith("{\"arvore\":\"destruicao\"") && resumo.contains("\"nos\":1,"), resumo);
		} finally {
			// Restored before the reload so the server drops the simulation switch again.
			Files.writeString(config, antes);
			Launcher.runCommand(op, "/ensinamentos recarregar");
		}
	}
}
