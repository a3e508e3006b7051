package com.dragonminez.champions.desafios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.desafios.api.ChampionsDesafiosApi;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A challenge run opened through the mod's API takes its member into the run's own instance and goes on past its entry. */
class ChallengeRunInstanceTest {

	@Test
	void aRiftRunMovesItsMemberIntoTheRunInstanceAndReachesItsFirstRoom() throws InterruptedException {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Runner".getBytes(StandardCharsets.UTF_8)), "Runner");
		ServerPlayer runner = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(runner);
		String json = "{\"sistema\":\"rifts\",\"catalogo\":\"rift_1\",\"arena\":\"rift_1\","
				+ "\"destino\":{\"dim\":\"minecraft:overworld\",\"x\":0.5,\"y\":64,\"z\":0.5},"
				+ "\"membros\":[{\"uuid\":\"" + runner.m_20148_() + "\",\"nome\":\"Runner\"}]}";

		assertEquals("", ChampionsDesafiosApi.iniciar("inst1", json));
		// The run's clock follows real time, so the server is ticked at its normal 20 per second.
		for (int i = 0; i < 200 && !ChampionsDesafiosApi.estadoJson("inst1").contains("\"fase\":\"SALA\""); i++) {
			Launcher.tick(server);
			Thread.sleep(50);
		}

		assertEquals("champions_run:inst1", ChampionsInstanceService.instanceId(runner));
		assertTrue(ChampionsDesafiosApi.estadoJson("inst1").contains("\"fase\":\"SALA\""),
				"the run did not reach its first room: " + ChampionsDesafiosApi.estadoJson("inst1"));
	}
}
