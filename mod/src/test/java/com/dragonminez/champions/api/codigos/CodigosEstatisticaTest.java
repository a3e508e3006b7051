package com.dragonminez.champions.api.codigos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A code's statistics count the redemptions of that code. */
class CodigosEstatisticaTest {

	@Test
	void redeemedCodeShowsItsUse() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Resgata".getBytes(StandardCharsets.UTF_8)), "Resgata");
		server.getPlayerList().addPlayer(new ServerPlayer(server, server.overworld(), profile));

		// The book is saved under ./world, so each run makes a code of its own.
		String n = Long.toString(System.currentTimeMillis(), 36);
		assertEquals("ok:boas" + n, ChampionsCodigosApi.criar("BEMVINDO" + n, "id=boas" + n + " premio=item:minecraft:dirt:1 campanha=Natal", "teste"));
		assertEquals("SUCESSO", ChampionsCodigosApi.resgatar("Resgata", "BEMVINDO" + n));
		JsonObject est = JsonParser.parseString(ChampionsCodigosApi.estatistica("boas" + n)).getAsJsonObject();
		assertEquals(1, est.get("resgates").getAsInt());
	}
}
