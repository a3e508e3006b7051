package com.dragonminez.champions.vistalonge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The far-view admin command: a view made with {@code /vistalonge criar} covers the chunks of its area and shows in its status. */
class VistaLongeComandoJobTest {

	@Test
	void createdViewCoversItsChunks() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "VistaLongeOp", 2);

		assertEquals(1, Launcher.runCommand(op, "/vistalonge criar t2vista 0 0 64 64"));
		assertEquals(1, Launcher.runCommand(op, "/vistalonge status t2vista"));
		String status = Palco.ultima(op);
		assertTrue(status.contains("t2vista: minecraft:overworld chunks -1,-1..5,5 (49)"), status);
	}
}
