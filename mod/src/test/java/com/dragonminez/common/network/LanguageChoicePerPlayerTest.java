package com.dragonminez.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.common.network.C2S.ChampionsLanguageSelectC2S;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** With two players on the server, the language a client chooses is stored for that client's own player. */
class LanguageChoicePerPlayerTest {

	private static ServerPlayer join(MinecraftServer server, String name) {
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		return player;
	}

	@Test
	void eachClientsChoiceReachesItsOwnPlayer() throws Exception {
		// A returning player's saved choice, as the other client tests have: the first-login prompt cannot finish here.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer first = join(server, "First");
		ServerPlayer second = join(server, "Second");
		try {
			Launcher.connectClient(second);
			NetworkHandler.sendToServer(new ChampionsLanguageSelectC2S("es_es"));
			Launcher.connectClient(first);
			NetworkHandler.sendToServer(new ChampionsLanguageSelectC2S("fr_fr"));

			assertEquals("fr_fr", ChampionsLanguagePreference.get(first));
			assertEquals("es_es", ChampionsLanguagePreference.get(second));
		} finally {
			host.stop();
		}
	}
}
