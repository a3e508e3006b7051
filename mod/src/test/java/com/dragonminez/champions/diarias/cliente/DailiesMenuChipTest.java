/*
 * Starts an integrated client and adds a player marked as having made a character, then connects
 * the client to that player. The test presses the stats-menu key and checks that the stats screen
 * opened. It then searches the host's buttons for the dailies title, clicks that button by its
 * index and checks that the dailies screen took the stats screen's place.
 */
package com.dragonminez.champions.diarias.cliente;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The stats menu's header holds the dailies chip, whose click opens the dailies screen. */
class DailiesMenuChipTest {

	@Test
	void theDailiesChipOfTheStatsMenuOpensTheDailies() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Daily".getBytes(StandardCharsets.UTF_8)), "Daily");
		// The profile's UUID is derived from the name's bytes, so each run uses the same player.
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// The character flag is set on the server player before the client connects.
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			host.type("key key.dragonminez.stats_menu");
			assertInstanceOf(CharacterStatsScreen.class, Minecraft.m_91087_().f_91080_);
			// Buttons are numbered from 1 for the click command, so the list is read at chip - 1.
			// The loop has no bound of its own and throws once it runs past the last button
			// without finding the title.
			int chip = 1;
			while (!host.buttons().get(chip - 1).m_6035_().getString().equals("gui.dragonminez.diarias.titulo")) chip++;
			host.type("click " + chip);
			assertInstanceOf(DiariasTela.class, Minecraft.m_91087_().f_91080_);
		} finally {
			host.stop();
		}
	}
}
