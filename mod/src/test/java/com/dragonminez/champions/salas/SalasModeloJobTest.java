package com.dragonminez.champions.salas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A room whose model ships is entered: the player is taken into the arenas dimension. */
class SalasModeloJobTest {

	@Test
	void staffTakesAPlayerIntoAShippedRoomModel() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Roomer".getBytes(StandardCharsets.UTF_8)), "Roomer");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		server.getPlayerList().op(profile, 2);

		Launcher.runCommand(player, "/salas ir cidade_avenida");
		for (int i = 0; i < 200 && !player.m_9236_().m_46472_().m_135782_().m_135815_().equals("arenas"); i++) Launcher.tick(server);
		assertEquals("dragonminez:arenas", player.m_9236_().m_46472_().m_135782_().toString());
	}
}
