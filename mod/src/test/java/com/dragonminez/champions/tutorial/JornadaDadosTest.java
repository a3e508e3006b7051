package com.dragonminez.champions.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The shipped journey script turns the guide's lines and conversations on: the first line reaches the player. */
class JornadaDadosTest {

	@Test
	void theJourneysFirstLineAndConversationArePushed() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Novato".getBytes(StandardCharsets.UTF_8)), "Novato");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);

		assertEquals("ok", ChampionsJornadaApi.ligar("Novato"));
		assertEquals("ok", ChampionsJornadaApi.fala("Novato", "boas_vindas", ""));
		assertEquals("ok", ChampionsJornadaApi.conversa("Novato", "boas_vindas", ""));
		assertEquals("invalida", ChampionsJornadaApi.fala("Novato", "nao_existe", ""));
	}
}
