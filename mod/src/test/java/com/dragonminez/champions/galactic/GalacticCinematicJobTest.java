/*
 * Writes a one-wave invasion definition with no preparation time, then reloads and starts it by
 * command as an op player. The server is ticked until that player is in the opening scene. While
 * he is busy, 5 points of damage must leave his health unchanged. A stop command must then release
 * him within the same tick budget. The finally block stops the invasion, deletes the file and
 * reloads, so the definition does not outlive the test.
 */
package com.dragonminez.champions.galactic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The invasion's opening: a player near an invasion that starts is taken into its scene and shielded, and let go when it stops. */
class GalacticCinematicJobTest {

	/** An invasion with no preparation time, so its opening starts at once. */
	private static final Path DEF = Path.of("config/dragonminez/galactic_invasions/cena_teste.json");

	@Test
	void aViewerIsHeldAndShieldedWhileTheOpeningPlays() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Cinema", 2);
		Files.writeString(DEF, "{\"id\": \"cena_teste\", \"prepareSeconds\": 0,"
				+ " \"waves\": [{\"units\": [{\"entity\": \"dragonminez:saga_friezasoldier01\", \"count\": 1}]}]}");
		try {
			// Reload runs before start so the file just written is among the known definitions,
			// and start must return 1.
			Launcher.runCommand(staff, "/dmzgalactic reload");
			assertEquals(1, Launcher.runCommand(staff, "/dmzgalactic start cena_teste"), Palco.falas(staff));
			// At most 100 rounds of one tick plus a 10 ms sleep, about a second of waiting on top
			// of tick time, for the scene to claim staff.
			for (int i = 0; i < 100 && !GalacticCinematicService.busy(staff); i++) {
				Launcher.tick(server);
				Thread.sleep(10);
			}
			assertTrue(GalacticCinematicService.busy(staff), "the opening did not take the player in");
			float vida = staff.m_21223_();
			// The same health read before and after 5 points of damage shows that the scene blocks
			// the hit.
			staff.m_6469_(staff.m_269291_().m_269264_(), 5.0F);
			assertEquals(vida, staff.m_21223_(), "a viewer of the opening took damage");
			Launcher.runCommand(staff, "/dmzgalactic stop cancelled");
			for (int i = 0; i < 100 && GalacticCinematicService.busy(staff); i++) {
				Launcher.tick(server);
				Thread.sleep(10);
			}
			assertFalse(GalacticCinematicService.busy(staff), "the viewer was not released when the invasion stopped");
		} finally {
			Launcher.runCommand(staff, "/dmzgalactic stop cancelled");
			Files.deleteIfExists(DEF);
			Launcher.runCommand(staff, "/dmzgalactic reload");
		}
	}
}
