package com.dragonminez.champions.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.network.TransformacaoPrefC2S;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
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

/**
 * The action key G, held, charges the next form on the server; let go, the charge stops. With the transformation scenes
 * on, a released key leaves the charge to its scene (TransformationPresentationService.manual), so this player has
 * turned them off, as the client's preference message does.
 */
class ActionKeyTransformTest {

	@Test
	void holdingTheActionKeyStartsTheFormCharge() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Changer".getBytes(StandardCharsets.UTF_8)), "Changer");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getStatus().setSelectedAction(ActionMode.FORM);
		player.m_143403_(GameType.CREATIVE);
		Launcher.connectClient(player);
		try {
			// In game: no screen left open.
			Minecraft.m_91087_().m_91152_(null);
			NetworkHandler.sendToServer(new TransformacaoPrefC2S("desligada"));
			// G held down over two client ticks, then let go.
			int g = KeyBinds.ACTION_KEY.getKey().m_84873_();
			InputConstants.setDown(g, true);
			Launcher.clientTick();
			Launcher.clientTick();
			assertTrue(data.getStatus().isActionCharging());
			InputConstants.setDown(g, false);
			Launcher.clientTick();
			assertFalse(data.getStatus().isActionCharging());
		} finally {
			host.stop();
		}
	}
}
