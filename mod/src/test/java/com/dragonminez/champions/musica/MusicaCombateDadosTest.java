package com.dragonminez.champions.musica;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The shipped combat music table gives the boss keys a track, so a fresh server sends it. */
class MusicaCombateDadosTest {

	@Test
	void aBossKeyPlaysFromTheShippedTable() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Ouvinte".getBytes(StandardCharsets.UTF_8)), "Ouvinte");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);

		MusicaCombate.tocar(player, "boss.mundial.pressagio");
		assertEquals("boss.mundial.pressagio", MusicaCombate.chaveDe(player));
	}
}
