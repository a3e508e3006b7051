package com.dragonminez.champions.api.rewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The account's update request names the player by UUID, and the summary is asked for that player. */
class RecompensasContaAtualizarTest {

	@AfterEach
	void clear() {
		ChampionsRecompensasContaApi.limpar();
	}

	@Test
	void updateByUuidAsksTheSummaryOfThatPlayer() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Conta".getBytes(StandardCharsets.UTF_8)), "Conta");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		List<String> asked = new ArrayList<>();
		ChampionsRecompensasContaApi.configurar((nome, uuid) -> {
			asked.add(nome + " " + uuid);
			return "{\"total\":2}";
		});

		assertTrue(ChampionsRecompensasContaApi.atualizar(player.m_20149_()));
		assertEquals(List.of("Conta " + player.m_20149_()), asked);
	}
}
