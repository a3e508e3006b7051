package com.dragonminez.champions.cenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.cenario.comum.CenarioDef;
import com.dragonminez.champions.cenario.servidor.CenarioConfig;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The shipped scenario is placed at the admin's feet and sent to the players. */
class CenarioPadraoJobTest {

	@Test
	void shippedScenarioIsMarkedAndReadyForTheClients() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.randomUUID(), "Stager");
		ServerPlayer admin = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(admin);
		server.getPlayerList().op(profile, 4);

		assertEquals(1, Launcher.runCommand(admin, "/dmzcenario marcar padrao"));
		CenarioDef padrao = CenarioConfig.resolvido("padrao");
		assertTrue(padrao.ativo && padrao.marcado() && padrao.renders.size() == 1, String.valueOf(padrao.origem));
	}
}
