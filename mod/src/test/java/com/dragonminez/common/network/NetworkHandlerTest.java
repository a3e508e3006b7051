package com.dragonminez.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.common.network.C2S.ChampionsLanguageSelectC2S;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A message sent through NetworkHandler is encoded, decoded and handled on the other side. */
class NetworkHandlerTest {

	@Test
	void languageChosenOnTheClientIsStoredOnTheServer() {
		NetworkHandler.register();
		assertNotNull(NetworkHandler.INSTANCE);
		Launcher.loadMods();
		MinecraftServer server = Launcher.startServer();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("NetTester".getBytes(StandardCharsets.UTF_8)), "NetTester");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		assertEquals("en_us", ChampionsLanguagePreference.get(player));

		NetworkHandler.sendToServer(new ChampionsLanguageSelectC2S("es_es"));

		assertEquals("es_es", ChampionsLanguagePreference.get(player));
		assertEquals(true, ChampionsLanguagePreference.isConfigured(player));
	}

	@Test
	void aSecondSummonInsideTheRateLimitersWindowIsDropped() {
		NetworkHandler.register();
		Launcher.loadMods();
		MinecraftServer server = Launcher.startServer();
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("ShadowCaller".getBytes(StandardCharsets.UTF_8)), "ShadowCaller");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);

		NetworkHandler.sendToServer(new SummonPlayerShadowDummyC2S(50));
		UUID first = data.getStatus().getActiveShadowDummyUUID();
		assertNotNull(first);
		NetworkHandler.sendToServer(new SummonPlayerShadowDummyC2S(80));

		assertEquals(first, data.getStatus().getActiveShadowDummyUUID());
		assertEquals(50, data.getStatus().getShadowDummyPercent());
	}
}
