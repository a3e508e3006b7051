/*
 * Starts a client and joins an operator whose character is already marked created. It then types
 * /salas ir planeta_kaio on the client and polls CeuSalaCliente.auditInfo until the room's
 * outro_mundo profile shows up.
 */
package com.dragonminez.champions.ceusala.cliente;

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

/** The room sky on the client: the profile the server picks for the room reaches the sky renderer. */
class CeuSalaClienteJobTest {

	@Test
	void theRoomsSkyProfileReachesTheClient() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Abobada".getBytes(StandardCharsets.UTF_8)), "Abobada");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		host.server().getPlayerList().op(profile, 2);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			host.type("/salas ir planeta_kaio");
			// Polls for up to 240 server ticks and stops as soon as the profile appears. If it
			// never does, the assertion below reports the last audit text.
			for (int i = 0; i < 240 && !CeuSalaCliente.auditInfo().contains("perfil=outro_mundo"); i++) {
				Launcher.tick(host.server());
			}
			assertTrue(CeuSalaCliente.auditInfo().contains("perfil=outro_mundo"), CeuSalaCliente.auditInfo());
		} finally {
			host.stop();
		}
	}
}
