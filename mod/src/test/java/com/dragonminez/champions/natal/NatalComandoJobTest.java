package com.dragonminez.champions.natal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The Christmas event's player wallet and its staff status. */
class NatalComandoJobTest {

	@Test
	void walletOfANewPlayerAndTheEventCalendar() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "NatalCarteira", 0);
		ServerPlayer op = Palco.jogador(server, "NatalOp", 2);

		assertEquals(1, Launcher.runCommand(player, "/natal status"));
		assertTrue(Palco.ultima(player).contains("Lascas 0 · Cristais 0 (carregando 0) · abates válidos 0 · presentes 0/28"),
				Palco.ultima(player));
		assertEquals(0, Launcher.runCommand(player, "/natal sair"));

		assertEquals(1, Launcher.runCommand(op, "/natalevento"));
		assertTrue(Palco.falas(op).contains("natal 2026-12-25 06:00"), Palco.falas(op));
	}
}
