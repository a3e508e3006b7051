/*
 * Starts an in-process client and server, builds a player by hand, gives him a created character
 * with FORM as the selected action and creative mode, and connects the client. Holding the action
 * key is simulated with InputConstants.setDown. The tests tick the client, and in the second test
 * the server as well, to see the server open a transformation scene, the client play it and, when
 * the key is held long enough, a new form applied. Each test writes a language file with
 * language=en_us and configured=true before starting, and stops the host in a finally block.
 */
package com.dragonminez.champions.transformation;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Holding the action key G to transform opens the transformation scene on the server, and its client plays it. */
class TransformationSceneJobTest {

	@Test
	void chargingAFormOpensTheScene() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Cenario".getBytes(StandardCharsets.UTF_8)), "Cenario");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		// Adding the player straight to the player list bypasses the login path described in the
		// comment above.
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		// The stats are set before the client connects, so its first ticks already see a created
		// character with FORM selected.
		data.getStatus().setHasCreatedCharacter(true);
		data.getStatus().setSelectedAction(ActionMode.FORM);
		player.m_143403_(GameType.CREATIVE);
		Launcher.connectClient(player);
		try {
			Minecraft.m_91087_().m_91152_(null);
			// Reads the key code bound to the action key, then marks that key as pressed.
			int g = KeyBinds.ACTION_KEY.getKey().m_84873_();
			InputConstants.setDown(g, true);
			Launcher.clientTick();
			// The server-side scene check comes after two client ticks with the key held.
			Launcher.clientTick();
			assertTrue(TransformacaoCinematicService.emCena(player));
			// the scene message reached the player's client, which plays it
			Launcher.clientTick();
			assertTrue(TransformacaoClient.cenaLocalAtiva());
			InputConstants.setDown(g, false);
		} finally {
			host.stop();
		}
	}

	@Test
	void holdingTheActionKeyRunsToTheRevealAndAppliesTheForm() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Revelado".getBytes(StandardCharsets.UTF_8)), "Revelado");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getStatus().setSelectedAction(ActionMode.FORM);
		player.m_143403_(GameType.CREATIVE);
		Launcher.connectClient(player);
		// The presentation identity before charging is the baseline, and the loop stops as soon as
		// it changes.
		String before = TransformationPresentationService.identity(data, ActionMode.FORM);
		try {
			Minecraft.m_91087_().m_91152_(null);
			InputConstants.setDown(KeyBinds.ACTION_KEY.getKey().m_84873_(), true);
			// The key held while the server ticks between the client's messages, as in play.
			for (int t = 0; t < 1200 && before.equals(TransformationPresentationService.identity(data, ActionMode.FORM)); t++) {
				Launcher.clientTick();
				Launcher.tick(host.server());
			}
			assertNotEquals(before, TransformationPresentationService.identity(data, ActionMode.FORM), "no form was applied");
		} finally {
			// The key is released in finally so that a failed assertion does not leave it marked
			// down.
			InputConstants.setDown(KeyBinds.ACTION_KEY.getKey().m_84873_(), false);
			host.stop();
		}
	}
}
