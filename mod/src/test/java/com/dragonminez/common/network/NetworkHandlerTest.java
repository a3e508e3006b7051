/*
 * Sends client-to-server messages through NetworkHandler to a started server whose players are
 * added straight to the player list, then checks the effect on the server. A chosen language is
 * stored and marked as configured. A second summon inside the rate limiter's window leaves the
 * first dummy and percent in place. A client whose extra channel reports an older protocol version
 * is dropped, while one matching the build stays on.
 */
package com.dragonminez.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.ChampionsBuildInfo;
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
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** A message sent through NetworkHandler is encoded, decoded and handled on the other side. */
class NetworkHandlerTest {

	@Test
	void languageChosenOnTheClientIsStoredOnTheServer() {
		// The channel is registered before the mods load and the server starts, and INSTANCE must
		// exist after it.
		NetworkHandler.register();
		assertNotNull(NetworkHandler.INSTANCE);
		Launcher.loadMods();
		MinecraftServer server = Launcher.startServer();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("NetTester".getBytes(StandardCharsets.UTF_8)), "NetTester");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		// A fresh player starts on en_us before any message is sent.
		assertEquals("en_us", ChampionsLanguagePreference.get(player));

		// The value is checked right after the send with no ticking, so the server handler must
		// have run within this call.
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
		// The summon is made with a created character, as set here.
		data.getStatus().setHasCreatedCharacter(true);

		// The first request at 50 spawns a dummy and records its id. The one at 80 follows at
		// once, so it must be dropped, keeping both the id and 50.
		NetworkHandler.sendToServer(new SummonPlayerShadowDummyC2S(50));
		UUID first = data.getStatus().getActiveShadowDummyUUID();
		assertNotNull(first);
		NetworkHandler.sendToServer(new SummonPlayerShadowDummyC2S(80));

		assertEquals(first, data.getStatus().getActiveShadowDummyUUID());
		assertEquals(50, data.getStatus().getShadowDummyPercent());
	}

	@Test
	void aClientWhoseChannelIsOfAnotherBuildIsDisconnected() {
		// A channel pinned to the build as the main one is, which this client has at the old version "1".
		AtomicReference<String> version = new AtomicReference<>("1");
		// Both sides accept versions through the build's check, so the version this channel
		// reports decides the outcome: "1" is refused and the build's protocol is accepted.
		NetworkRegistry.ChannelBuilder.named(new ResourceLocation("dragonminez", "other_build"))
				.networkProtocolVersion(version::get)
				.clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
				.serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
				.simpleChannel();
		Launcher host = Launcher.startClient("Visitor");
		try {
			assertFalse(connects(host.server(), "OldBuild"));
			// Switched only after the first connect, so one channel covers both outcomes.
			version.set(ChampionsBuildInfo.NETWORK_PROTOCOL);
			assertTrue(connects(host.server(), "SameBuild"));
		} finally {
			// Reset in finally so a failed assertion cannot leave the channel on the old version.
			version.set(ChampionsBuildInfo.NETWORK_PROTOCOL);
			host.stop();
		}
	}

	/** A player added behind the login's official build check, whose client then connects; true when it stays on. */
	private static boolean connects(MinecraftServer server, String name) {
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		Launcher.connectClient(player);
		// A connection counts as kept only if the player is still on the server's list after
		// connectClient returns.
		return server.getPlayerList().getPlayers().contains(player);
	}
}
