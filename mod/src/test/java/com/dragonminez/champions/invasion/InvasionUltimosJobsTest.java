/*
 * Checks the invasion panel on a started client. A defender on a stone floor in Namek connects, an
 * ambush starts on him, and PlanetInvasionHud.area(400) is read after paired server and client
 * ticks. The area is null before any invasion and present while one runs. Once staff cancel the
 * invasion it is 20 pixels tall. The host is stopped in finally whatever the outcome.
 */
package com.dragonminez.champions.invasion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.client.PlanetInvasionHud;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Invasion notices: the defender's client shows the running invasion's panel, and its result when staff end it. */
class InvasionUltimosJobsTest {

	/**
	 * Runs one client tick after each server tick, so the client state follows the server step by
	 * step rather than in one jump.
	 */
	private static void passar(MinecraftServer server, int n) {
		for (int i = 0; i < n; i++) {
			Palco.ticks(server, 1);
			Launcher.clientTick();
		}
	}

	@Test
	void theDefendersClientShowsTheInvasionAndItsResult() throws Exception {
		// The language file is written before the client starts, so the start reads English with
		// configured set to true.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		// Begins behind the login's official build check, which turns every joining player away here.
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		ServerPlayer p = Palco.jogador(server, "DefensorVisto", 2);
		ServerLevel namek = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek")));
		// A 17 by 17 stone floor at y 63, from -8 to 8, gives ground around the coordinates 0.5,
		// 64, 0.5 used next.
		for (int x = -8; x <= 8; x++) {
			for (int z = -8; z <= 8; z++) namek.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		p.m_8999_(namek, 0.5, 64, 0.5, 0F, 0F);
		Launcher.connectClient(p);
		String id = null;
		try {
			passar(server, 2);
			assertNull(PlanetInvasionHud.area(400));
			assertEquals(1, Launcher.runCommand(p, "/dmzplanet invasion start patrulha_freeza"));
			id = Palco.ultima(p).substring("OK:".length());
			// Forty paired ticks give the running invasion time to reach the client before the
			// panel is read.
			passar(server, 40);
			assertNotNull(PlanetInvasionHud.area(400));
			assertEquals(1, Launcher.runCommand(p, "/dmzplanet invasion stop " + id + " cancelled"));
			// Clearing id tells the finally block the invasion is already stopped, so it is not
			// stopped twice.
			id = null;
			passar(server, 5);
			// The result banner is one 20-pixel row.
			assertEquals(20, PlanetInvasionHud.area(400).height());
		} finally {
			// If an assertion failed while the invasion ran, it is cancelled here so it does not
			// outlive the test.
			if (id != null) Launcher.runCommand(p, "/dmzplanet invasion stop " + id + " cancelled");
			host.stop();
		}
	}
}
