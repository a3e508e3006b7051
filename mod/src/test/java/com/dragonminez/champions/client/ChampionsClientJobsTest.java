/*
 * Checks three client-side behaviours against a started client: setting the vanilla title screen
 * leaves ChampionsTitleScreen open instead, the radar key opens CosmosRadarScreen only when the
 * player is in the dragonminez:space level, and the instance id the server assigns is mirrored in
 * ChampionsInstanceClientState. Each test first writes a language file marked configured so the
 * first-login picker does not cover the screen being checked. Players come in through conectado,
 * which adds them to the server's player list before connecting the client. Every test ends by
 * stopping the host in a finally block.
 */
package com.dragonminez.champions.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.client.title.ChampionsTitleScreen;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The client's own screens and mirrors: the themed title screen, the radar key in space, the instance the server put the player in. */
class ChampionsClientJobsTest {

	/** The started client plays as a new player of that level, added behind the login's official build check. */
	private static ServerPlayer conectado(MinecraftServer server, ServerLevel level, String name) throws Exception {
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		// nameUUIDFromBytes gives the same UUID for the same name on every run, so a player file
		// saved by an earlier run would be loaded again; deleting it makes the player start fresh.
		Files.deleteIfExists(Path.of("world", "playerdata", profile.getId() + ".dat"));
		ServerPlayer player = new ServerPlayer(server, level, profile);
		server.getPlayerList().addPlayer(player);
		// The client connects only after the player is already on the server's player list.
		Launcher.connectClient(player);
		return player;
	}

	/**
	 * configured=true in this file keeps the required language picker from opening at login.
	 */
	private static void jaEscolheuALingua() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
	}

	@Test
	void theGamesTitleScreenOpensAsTheThemedOne() throws Exception {
		jaEscolheuALingua();
		Launcher.loadClient();
		Minecraft mc = Minecraft.m_91087_();
		try {
			// A plain TitleScreen is set, and the assertion checks that the themed class is what
			// ends up open.
			mc.m_91152_(new TitleScreen());
			assertInstanceOf(ChampionsTitleScreen.class, mc.f_91080_);
		} finally {
			// The screen is cleared even when the assertion fails, so later tests start with
			// nothing open.
			mc.m_91152_(null);
		}
	}

	@Test
	void theRadarKeyOpensTheRadarOnlyInSpace() throws Exception {
		jaEscolheuALingua();
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		Minecraft mc = Minecraft.m_91087_();
		try {
			conectado(server, server.overworld(), "RadarGround");
			// On the overworld the key must leave no screen open, which is the negative half of
			// the check.
			host.type("key key.dragonminez.cosmos_radar");
			assertNull(mc.f_91080_);

			ServerLevel space = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "space")));
			// A second player is connected in the space level and the same key is sent again; this
			// time the radar must open.
			conectado(server, space, "RadarPilot");
			host.type("key key.dragonminez.cosmos_radar");
			assertInstanceOf(CosmosRadarScreen.class, mc.f_91080_);
		} finally {
			mc.m_91152_(null);
			host.stop();
		}
	}

	@Test
	void theClientMirrorsTheInstanceItsPlayerJoins() throws Exception {
		jaEscolheuALingua();
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		try {
			ServerPlayer player = conectado(server, server.overworld(), "InstMirror");
			// create must report true for this id; the instance is removed again in the finally
			// block so it cannot outlive the test.
			assertTrue(ChampionsInstanceService.create(server, "dragonminez:teste_espelho", "minecraft:overworld", 400, 400));
			ChampionsInstanceService.join(player, "dragonminez:teste_espelho", false);
			assertEquals("dragonminez:teste_espelho", ChampionsInstanceClientState.instanceId());
			ChampionsInstanceService.leave(player);
			// Only inequality is asserted, so leaving may set any value other than the joined id,
			// null included.
			assertNotEquals("dragonminez:teste_espelho", ChampionsInstanceClientState.instanceId());
		} finally {
			ChampionsInstanceService.destroy(server, "dragonminez:teste_espelho");
			host.stop();
		}
	}
}
