/*
 * Writes a dragon.json with one earth set in the overworld whose fall delay and ritual time are
 * zero. It then deletes the saved dragons file, starts a client host and ticks server and client
 * until EsferasCliente.queda is set. The fall must name the overworld and carry seven
 * destinations. The earlier config is read first and written back in finally, so later tests see
 * the files as they were.
 */
package com.dragonminez.champions.esferas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The Core's set falls in the player's dimension: his client gets the fall of the seven balls from the shrine. */
class EsferasQuedaJobTest {

	@Test
	void theFallOfTheSetReachesTheClientsInItsDimension() throws Exception {
		Path config = Path.of("config", "championscore", "dragon.json");
		// null records that no config existed, so cleanup deletes the file instead of rewriting
		// it.
		String antes = Files.exists(config) ? Files.readString(config) : null;
		Files.createDirectories(config.getParent());
		Files.writeString(config, """
				{"sets": {"earth": {"dimension": "minecraft:overworld", "radius": 20, "fallDelaySeconds": 0,
				  "ritualSeconds": 0, "selectionSeconds": 120, "restSeconds": 3600, "wishes": 1}}, "wishes": []}
				""");
		// The saved dragons file is deleted here and again in finally, so each run begins without
		// one.
		Files.deleteIfExists(Path.of("world", "championscore", "dragons.json"));
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		// Cleared so that a fall left over from an earlier test cannot end the loop below.
		EsferasCliente.queda = null;
		Launcher host = Launcher.startClient("Visitor");
		try {
			// Begins behind the login's official build check, which turns every joining player away here.
			ServerPlayer p = Palco.jogador(host.server(), "EsferasQueda", 0);
			Launcher.connectClient(p);
			// Up to 40 paired server and client ticks, ending early once a fall arrives. With
			// fallDelaySeconds at 0 there is no configured delay to wait out.
			for (int i = 0; i < 40 && EsferasCliente.queda == null; i++) {
				host.tick();
				Launcher.clientTick();
			}
			assertNotNull(EsferasCliente.queda, "no fall reached the client");
			assertEquals("minecraft:overworld", EsferasCliente.queda.dimensao());
			assertEquals(7, EsferasCliente.queda.destinos().size());
		} finally {
			host.stop();
			if (antes == null) Files.deleteIfExists(config);
			else Files.writeString(config, antes);
			Files.deleteIfExists(Path.of("world", "championscore", "dragons.json"));
		}
	}
}
