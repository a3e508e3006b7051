/*
 * Drives the /vistalonge command on a test server through one view's life. It defines a view named
 * vraio by radius, centred at 0,0 with 64. It then switches the view on with 30 and reads its
 * status before and after switching it off, checking the last chat line the operator received.
 */
package com.dragonminez.champions.vistalonge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A view defined by radius is switched on for a while and off again. */
class VistaLongeLigarJobTest {

	@Test
	void viewIsSwitchedOnAndOff() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "VistaOp", 2);
		assertEquals(1, Launcher.runCommand(op, "/vistalonge raio vraio 0 0 64"));
		assertEquals(1, Launcher.runCommand(op, "/vistalonge ligar vraio 30"));
		Launcher.runCommand(op, "/vistalonge status vraio");
		// The span -5..5 on both axes is 11 chunks a side, so the count is 11 × 11 = 121, and the
		// view must read as on.
		assertTrue(Palco.ultima(op).contains("chunks -5,-5..5,5 (121) · ligada"), Palco.ultima(op));
		assertEquals(1, Launcher.runCommand(op, "/vistalonge desligar vraio"));
		Launcher.runCommand(op, "/vistalonge status vraio");
		// Only the on marker is checked, so the status line may still list the chunks after the
		// view is switched off.
		assertFalse(Palco.ultima(op).contains("· ligada"), Palco.ultima(op));
	}
}
