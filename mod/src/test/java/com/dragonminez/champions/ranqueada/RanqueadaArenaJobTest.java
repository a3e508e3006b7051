package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.ranqueada.servidor.RanqConfig;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Two players queued for ranked are matched and taken into the shipped default arena. */
class RanqueadaArenaJobTest {

	@Test
	void rankedMatchTakesBothPlayersIntoTheShippedArena() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Both test players share the stand-in's address and join now: no IP block, no empty-queue wait.
		RanqRegras regras = new RanqRegras();
		regras.fila.filaVaziaSegundos = 0;
		regras.antiAbuso.ipBloqueio = false;
		regras.antiAbuso.ipSubRede = false;
		RanqConfig.usar(regras);
		ServerPlayer a = join(server, "RankA");
		ServerPlayer b = join(server, "RankB");
		Launcher.runCommand(a, "/admranq liberar RankA");
		Launcher.runCommand(a, "/admranq liberar RankB");

		assertEquals(1, Launcher.runCommand(a, "/ranqueada entrar"));
		assertEquals(1, Launcher.runCommand(b, "/ranqueada entrar"));
		Launcher.tick(server);
		Launcher.runCommand(a, "/ranqueada aceitar");
		Launcher.runCommand(b, "/ranqueada aceitar");
		for (int i = 0; i < 100; i++) Launcher.tick(server);

		assertEquals("dragonminez:arenas", a.m_9236_().m_46472_().m_135782_().toString());
		assertEquals("dragonminez:arenas", b.m_9236_().m_46472_().m_135782_().toString());
		RanqConfig.usar(null);
	}

	private static ServerPlayer join(MinecraftServer server, String name) {
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.randomUUID(), name);
		ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(p);
		server.getPlayerList().op(profile, 4);
		return p;
	}
}
