/*
 * Starts a client with a local server, connects a new player named ShyClient, and types
 * /dmzocultar ligar and then desligar on that client. After each command the client-side
 * OcultarJogadoresCliente.ativo flag must match the switch, as the value set on the server is
 * synced to the client. The server is stopped in a finally.
 */
package com.dragonminez.champions.ocultar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.ocultar.client.OcultarJogadoresCliente;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The hide-players switch typed on the client reaches the client's own filter through the server's sync. */
class OcultarClienteJobTest {

	@Test
	void theSwitchTypedOnTheClientTurnsItsFilterOnAndOff() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("ShyClient".getBytes(StandardCharsets.UTF_8)), "ShyClient");
		// nameUUIDFromBytes gives the same UUID on every run. Deleting this file keeps a switch
		// saved by an earlier run from carrying into this one.
		Files.deleteIfExists(Path.of("world", "playerdata", profile.getId() + ".dat"));
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		Launcher.connectClient(player);
		try {
			host.type("/dmzocultar ligar");
			assertTrue(OcultarJogadoresCliente.ativo());
			host.type("/dmzocultar desligar");
			assertFalse(OcultarJogadoresCliente.ativo());
		} finally {
			host.stop();
		}
	}
}
