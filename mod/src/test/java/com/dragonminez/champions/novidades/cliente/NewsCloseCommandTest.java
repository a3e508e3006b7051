/*
 * Starts a client with a local server, builds an op player with a created character and connects
 * him. It then opens a news screen with an empty list on the client. Staff type the close command
 * for that player, and after one client tick no screen is open. The host is always stopped, even
 * when an assertion fails.
 */
package com.dragonminez.champions.novidades.cliente;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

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

/** "/novidades fechar" closes the news screen the player's client has open. */
class NewsCloseCommandTest {

	@Test
	void theCloseCommandClosesTheOpenNewsScreen() throws Exception {
		// The language file is written before the client starts and is marked configured.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Reader".getBytes(StandardCharsets.UTF_8)), "Reader");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// Op level 2 is given so the player may run the staff close command himself.
		host.server().getPlayerList().op(profile, 2);
		// A created character is set before connecting.
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			Minecraft mc = Minecraft.m_91087_();
			mc.m_91152_(new NovidadesTela(NovidadesAba.Lista.VAZIA, false));
			// Confirms the news screen is the current screen before the command runs.
			assertInstanceOf(NovidadesTela.class, mc.f_91080_);
			host.type("/novidades fechar Reader");
			// One client tick processes the server's reply, after which no screen should be open.
			Launcher.clientTick();
			assertNull(mc.f_91080_);
		} finally {
			host.stop();
		}
	}
}
