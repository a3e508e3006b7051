package com.dragonminez.champions.ambiente.cliente;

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

/** The ambient on the client: a theme the server sets for the player becomes the client's target. */
class AmbienteClienteJobTest {

	@Test
	void aThemeSetForThePlayerReachesHisClient() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Nevoeiro".getBytes(StandardCharsets.UTF_8)), "Nevoeiro");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		host.server().getPlayerList().op(profile, 2);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			host.type("/dmzambiente jogador Nevoeiro halloween");
			for (int i = 0; i < 40; i++) Launcher.tick(host.server());
			// The fade itself advances on rendered frames, which this host does not draw.
			assertTrue(AmbienteCliente.auditInfo().contains("alvo=halloween"), AmbienteCliente.auditInfo());
		} finally {
			host.type("/dmzambiente jogador Nevoeiro nenhum");
			host.stop();
		}
	}
}
