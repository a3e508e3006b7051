package com.dragonminez.champions.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /dmzplanet: the planet level is set and read back, an invasion is started and stopped, the configs reload. */
class PlanetJobsTest {

	@Test
	void thePlanetLevelIsSetAndReadBack() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "PlanetAdm", 2);
		Palco.ticks(server, 5);
		int antes = Launcher.runCommand(admin, "/dmzplanet power");
		try {
			assertEquals(42, Launcher.runCommand(admin, "/dmzplanet power set 42"));
			assertEquals(42, Launcher.runCommand(admin, "/dmzplanet power"));
			assertTrue(Palco.ultima(admin).startsWith("dragonminez.planet.cmd.power dragonminez:earth 42 "), Palco.ultima(admin));
		} finally {
			Launcher.runCommand(admin, "/dmzplanet power set " + antes);
		}
	}

	@Test
	void anInvasionIsStartedListedAndStopped() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer admin = Palco.jogador(server, "InvasaoAdm", 2);
		Palco.ticks(server, 5);
		assertEquals(1, Launcher.runCommand(admin, "/dmzplanet invasion start cacadores_fauna"));
		String id = Palco.ultima(admin).substring("OK:".length());
		Launcher.runCommand(admin, "/dmzplanet invasion active");
		assertTrue(Palco.ultima(admin).contains("\"id\":\"" + id + "\""), Palco.ultima(admin));
		assertEquals(1, Launcher.runCommand(admin, "/dmzplanet invasion stop " + id + " cancelled"));
		Launcher.runCommand(admin, "/dmzplanet invasion active");
		assertTrue(!Palco.ultima(admin).contains(id), Palco.ultima(admin));
		Launcher.runCommand(admin, "/dmzplanet invasion history");
		assertTrue(Palco.ultima(admin).contains("\"invasion\":\"cacadores_fauna\",\"result\":\"cancelled\""), Palco.ultima(admin));
		assertEquals(1, Launcher.runCommand(admin, "/dmzplanet reload"));
		assertEquals("dragonminez.planet.cmd.reloaded", Palco.ultima(admin));
	}
}
