package com.dragonminez.champions.prestige;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.api.prestige.ChampionsPrestigeApi;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Prestige bonuses set through the API: kept per player on the server, and the attribute fractions synced to the clients. */
class PrestigeBonusesJobTest {

	@Test
	void bonusesAreKeptAndTheAttributesReachTheClient() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Ascendido".getBytes(StandardCharsets.UTF_8)), "Ascendido");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		Launcher.connectClient(player);
		try {
			assertTrue(ChampionsPrestigeApi.setTrainingBonus("Ascendido", "0.25"));
			assertEquals(1.25, PrestigeBonuses.trainingFactor(player), 1e-9);
			assertTrue(ChampionsPrestigeApi.setAttributeBonuses("Ascendido", "STR=0.3;ENE=0.1"));
			assertEquals("STR=0.3;SKP=0;RES=0;VIT=0;PWR=0;ENE=0.1", ChampionsPrestigeApi.getAttributeBonuses("Ascendido"));
			Launcher.clientTick();
			assertEquals(1.3, PrestigeBonuses.attributeFactor(Minecraft.m_91087_().f_91074_, "STR"), 1e-6);

			// out-of-range or unknown parts refuse the whole row and keep the stored one
			assertFalse(ChampionsPrestigeApi.setAttributeBonuses("Ascendido", "STR=0.5;RES=11"));
			assertFalse(ChampionsPrestigeApi.setAttributeBonuses("Ascendido", "LUCK=1"));
			assertFalse(ChampionsPrestigeApi.setTrainingBonus("Ascendido", "-1"));
			assertEquals(1.3, PrestigeBonuses.attributeFactor(player, "STR"), 1e-6);
		} finally {
			host.stop();
		}
	}
}
