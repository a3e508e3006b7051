package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The dawn finale: staff schedule it, every player sees it scheduled, and a cancel takes it back. */
class AmanhecerJobsTest {

	@Test
	void aScheduledShowIsSeenByPlayersUntilCancelled() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "AmanhecerOp", 2);
		ServerPlayer player = Palco.jogador(server, "AmanhecerVe", 0);

		assertEquals(1, Launcher.runCommand(op, "/amanheceradm agendar em 60"));
		assertTrue(Palco.falas(op).contains("colheita.amanhecer.adm.ok.agendar"), Palco.falas(op));
		assertEquals(1, Launcher.runCommand(player, "/amanhecer status"));
		String agendado = Palco.ultima(player);
		assertEquals(1, Launcher.runCommand(op, "/amanheceradm cancelar"));
		assertEquals(1, Launcher.runCommand(player, "/amanhecer status"));
		assertTrue(!agendado.equals(Palco.ultima(player)), agendado);
	}
}
