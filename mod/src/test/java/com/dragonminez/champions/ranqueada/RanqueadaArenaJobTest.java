package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.ranqueada.servidor.RanqConfig;
import com.dragonminez.champions.ranqueada.servidor.RanqServico;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Two players queued for ranked are matched, fight in the shipped default arena and the match counts its result. */
class RanqueadaArenaJobTest {

	@Test
	void rankedMatchIsFoughtToItsResultInTheShippedArena() {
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

		// A hits B until the rounds are won and both are sent back.
		long fim = System.currentTimeMillis() + 30_000L;
		while (System.currentTimeMillis() < fim && a.m_9236_().m_46472_().m_135782_().m_135815_().equals("arenas")) {
			Launcher.tick(server);
			b.m_6469_(a.m_269291_().m_269075_(a), 1000.0F);
			try { Thread.sleep(50L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		ContaRanq contaA = RanqServico.conta(a.m_20148_(), "RankA");
		ContaRanq contaB = RanqServico.conta(b.m_20148_(), "RankB");
		assertEquals(1, contaA.solo.vitorias);
		assertEquals(1, contaB.solo.derrotas);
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
