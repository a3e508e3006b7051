/*
 * Runs a server with a real client and drives both by hand to check that invasion state reaches
 * the client's HUD. passos advances server and client together, one tick each, with a 20 ms pause
 * between steps, so what the server sends has client ticks in which to arrive. The test reads the
 * panel area for a width of 320 and the badge flag around start, modifier and clear commands. In
 * finally it stops the invasion, clears the modifier and stops the host.
 */
package com.dragonminez.champions.galactic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.client.GalacticInvasionHud;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The galactic invasion's HUD on the started client: a running invasion near the player shows its panel, and the training modifier its badge. */
class GalacticHudJobTest {

	@Test
	void theInvasionPanelAndTheModifierBadgeReachTheClient() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer staff = Palco.jogador(host.server(), "Vigia", 2);
		Launcher.connectClient(staff);
		try {
			// Null before the start command, since no invasion is running yet to draw a panel for.
			assertNull(GalacticInvasionHud.area(320));
			assertEquals(1, Launcher.runCommand(staff, "/dmzgalactic start forca_ginyu_namek"), Palco.falas(staff));
			// 25 steps give the started invasion time to reach the client; the modifier changes
			// below get only 3 steps each.
			passos(host, 25);
			assertNotNull(GalacticInvasionHud.area(320), "no invasion panel on the client");

			// Factor 2 for 30, the same arguments GalacticJobTest reads back as a training factor
			// of 2.
			assertEquals(1, Launcher.runCommand(staff, "/dmzgalactic modifier 2 30"));
			passos(host, 3);
			assertTrue(GalacticInvasionHud.badgeVisible(), "no modifier badge on the client");
			Launcher.runCommand(staff, "/dmzgalactic modifier clear");
			passos(host, 3);
			assertFalse(GalacticInvasionHud.badgeVisible());
		} finally {
			Launcher.runCommand(staff, "/dmzgalactic stop cancelled");
			Launcher.runCommand(staff, "/dmzgalactic modifier clear");
			host.stop();
		}
	}

	private static void passos(Launcher host, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
