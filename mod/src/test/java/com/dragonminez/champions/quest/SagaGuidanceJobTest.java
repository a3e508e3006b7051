/*
 * Runs a real client against the server, sets a player's tracked quest and waits 21 ticks for the
 * guidance refresh to publish it to SagaGuidanceClientState. A known saga quest id must arrive on
 * the client as it was set. An unknown id must not stay tracked after the next refresh.
 */
package com.dragonminez.champions.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.client.gui.hud.SagaGuidanceClientState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The tracked saga quest reaches the player's client at the next guidance refresh; an unknown one is not kept tracked. */
class SagaGuidanceJobTest {

	@Test
	void theTrackedSagaQuestIsPublishedToTheClientAndAnUnknownOneDropped() throws Exception {
		// The language file is written before the client starts, with configured=true.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("GuideSeeker".getBytes(StandardCharsets.UTF_8)), "GuideSeeker");
		// The saved data of this fixed-UUID player is deleted so that quest state from an earlier
		// run is not loaded back.
		Files.deleteIfExists(Path.of("world", "playerdata", profile.getId() + ".dat"));
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow();
		// The character is marked created before the client connects.
		data.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			// The tracked id is set only after the client is connected, so it can reach the client
			// at the next refresh.
			data.getPlayerQuestData().setTrackedQuestId("saiyan_saga:1");
			Palco.ticks(server, 21);
			assertNotNull(SagaGuidanceClientState.get());
			// The client state holds the exact id that was set.
			assertEquals("saiyan_saga:1", SagaGuidanceClientState.get().questId());

			data.getPlayerQuestData().setTrackedQuestId("nenhuma_saga:9");
			Palco.ticks(server, 21);
			// Whatever replaces an unknown id is left open, and only keeping it tracked counts as
			// a failure.
			assertNotEquals("nenhuma_saga:9", data.getPlayerQuestData().getTrackedQuestId());
		} finally {
			// The host is stopped in finally, so a failed assertion does not leave the server and
			// client running.
			host.stop();
		}
	}
}
