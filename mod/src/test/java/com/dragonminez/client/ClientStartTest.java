package com.dragonminez.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;
import com.dragonminez.champions.mission.ChampionsMissionService;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.MissionBoardScreen;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The game client started through the launcher: the mod's menu key opens its menu, the menu's own
 * category key leads to the missions board, and the board's button acts on the server; the mod's
 * HUD overlays stand among the game's own; typed commands go to the client's commands first, then
 * to the server.
 */
class ClientStartTest {

	/** Before the first client of these tests starts: the client reads the choice once, at its first login. */
	@BeforeAll
	static void aReturningPlayer() throws Exception {
		// A returning player, whose language was chosen before: the first-login prompt cannot
		// finish here, as the tree lacks the lang files its check reads.
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
	}

	@Test
	void theStatsKeyOpensTheMenuWhoseMissionButtonUntracksTheQuestOnTheServer() throws Exception {
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		Minecraft mc = Minecraft.m_91087_();
		assertNull(mc.f_91074_, "the build check turns the joining player and its client away");

		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
		// A new player: the quest an earlier run left him on would be refused as taken already.
		Files.deleteIfExists(Path.of("world", "playerdata", profile.getId() + ".dat"));
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new)
				.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, "saiyan_saga:1", ""));
			assertTrue(ChampionsMissionService.trackedCsv(player).contains("saiyan_saga:1"));

			host.type("key key.dragonminez.stats_menu");
			assertInstanceOf(CharacterStatsScreen.class, mc.f_91080_);
			// The menu's third category (adventure) opens on its missions tab, once the page has faded.
			host.type("key key.keyboard.3");
			for (int i = 0; i < 60 && !(mc.f_91080_ instanceof MissionBoardScreen); i++) {
				Thread.sleep(50L);
				Launcher.clientTick();
			}
			assertInstanceOf(MissionBoardScreen.class, mc.f_91080_);
			int untrack = 1;
			while (!host.buttons().get(untrack - 1).m_6035_().getString().equals("gui.dragonminez.missions.untrack")) untrack++;
			host.type("click " + untrack);

			assertEquals("", ChampionsMissionService.trackedCsv(player));
		} finally {
			// The menu keeps its last tab for the game's whole run; the next test's game opens on its stats.
			MenuMemoria.limpar();
			host.stop();
		}
	}

	@Test
	void theModsNoticesAreDrawnJustAboveTheHealthBar() {
		Launcher.loadClient();
		List<ResourceLocation> order = GuiOverlayManager.getOverlays().stream().map(NamedGuiOverlay::id).toList();
		int health = order.indexOf(VanillaGuiOverlay.PLAYER_HEALTH.id());
		int toast = order.indexOf(new ResourceLocation("dragonminez", "champions_saga_goals_toast"));
		assertTrue(health >= 0 && toast > health && toast < order.indexOf(VanillaGuiOverlay.ARMOR_LEVEL.id()),
				"the goals toast stands between the health bar and the armor bar: " + order);
	}

	@Test
	void aTypedCommandRunsAsAClientCommandFirstAndElseOnTheServer() {
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Typist".getBytes(StandardCharsets.UTF_8)), "Typist");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		server.getPlayerList().op(profile, 2);
		Launcher.connectClient(player);
		try {
			host.type("/linhagem hud faixa off");
			assertFalse(LinhagemClienteConfig.ligado("faixa"));

			host.type("/dmzvanish ligar");
			List<Component> replies = player.receivedMessages();
			assertEquals("\u00a7eVanish ativado.", replies.get(replies.size() - 1).getString());
		} finally {
			host.type("/linhagem hud faixa on");
			host.stop();
		}
	}
}
