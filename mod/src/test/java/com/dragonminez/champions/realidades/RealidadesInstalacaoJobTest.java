package com.dragonminez.champions.realidades;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.realidades.servidor.RealidadesInstalacao;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The twenty shipped scenarios are installed in the realities dimension as the server ticks. */
class RealidadesInstalacaoJobTest {

	@Test
	void shippedScenariosInstallTwentyOfTwenty() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Climber".getBytes(StandardCharsets.UTF_8)), "Climber");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 4);

		Launcher.runCommand(admin, "/admrealidades mapa instalar");
		for (int i = 0; i < 2000 && RealidadesInstalacao.recontar() < 20; i++) Launcher.tick(server);
		String status = RealidadesInstalacao.status();
		assertTrue(status.contains("20/20 prontos"), status);
	}
}
