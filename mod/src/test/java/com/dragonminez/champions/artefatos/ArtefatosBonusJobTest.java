package com.dragonminez.champions.artefatos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.character.BonusStats;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** An artefact of the shipped default set granted by an admin and worn applies its stat bonus. */
class ArtefatosBonusJobTest {

	@Test
	void wornPieceOfTheShippedSetAppliesItsStrengthBonus() {
		MinecraftServer server = Launcher.start("Visitor").server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Wearer".getBytes(StandardCharsets.UTF_8)), "Wearer");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		server.getPlayerList().op(profile, 2);

		assertEquals(1, Launcher.runCommand(player, "/artefatosadmin vestir Wearer padrao comum 1"));
		BonusStats bonus = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow().getBonusStats();
		assertTrue(bonus.getBonuses("STR").stream().anyMatch(b -> "champions_artifacts".equals(b.name) && b.value > 1.0),
				String.valueOf(bonus.getBonuses("STR")));
	}
}
