package com.dragonminez.server.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Memory diagnostics: {@code /dmzmem on|off} switch the monitor, and its status says so. */
class MemoryMonitorComandoJobTest {

	@Test
	void monitorTurnsOnAndOff() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "MemMonitorOp", 4);

		assertEquals(1, Launcher.runCommand(op, "/dmzmem on"));
		Launcher.runCommand(op, "/dmzmem status");
		assertTrue(Palco.ultima(op).startsWith("DMZ memory monitor on |"), Palco.ultima(op));
		assertEquals(1, Launcher.runCommand(op, "/dmzmem off"));
		Launcher.runCommand(op, "/dmzmem status");
		assertTrue(Palco.ultima(op).startsWith("DMZ memory monitor off |"), Palco.ultima(op));
	}
}
