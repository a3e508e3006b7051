package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The harvest event's staff status: phase, community bar and the shipped map. */
class ColheitaAdminStatusJobTest {

	@Test
	void statusReportsPhaseBarAndMap() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "ColheitaOp", 2);

		assertEquals(1, Launcher.runCommand(op, "/noiteadm status"));
		String falas = Palco.falas(op);
		assertTrue(falas.contains("barra 0 / 120000"), falas);
		assertTrue(falas.contains("3 cabine(s)"), falas);
	}
}
