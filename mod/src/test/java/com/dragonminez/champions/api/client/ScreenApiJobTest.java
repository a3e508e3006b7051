/*
 * Starts a client host, adds a player straight to the server's player list, marks that player as
 * having created a character, and connects the client as that player. It then opens a mod screen
 * by id through ChampionsScreenApi. An unknown id is refused, and the opened id is read back as
 * the current screen. The host is stopped in finally, so a failed assertion does not leave it
 * running.
 */
package com.dragonminez.champions.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The client facade scripts call: a screen of the mod opened by its id and read back. */
class ScreenApiJobTest {

	@Test
	void aScreenIsOpenedByItsId() throws Exception {
		Files.createDirectories(Path.of("config"));
		// The language config, marked as configured, is written before the client host starts.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Telas".getBytes(StandardCharsets.UTF_8)), "Telas");
		// The player is built and added directly, with no login, as the comment above explains.
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// The screens here are opened for a player whose status says a character was already
		// created.
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			assertFalse(ChampionsScreenApi.open("nada"));
			assertTrue(ChampionsScreenApi.open("attributes"));
			assertEquals("attributes", ChampionsScreenApi.current());
		} finally {
			host.stop();
		}
	}
}
