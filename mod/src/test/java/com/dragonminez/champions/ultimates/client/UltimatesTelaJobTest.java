package com.dragonminez.champions.ultimates.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The ultimates screen: the guide's tab key leads from the racial tree to it, and it fetches the player's tree. */
class UltimatesTelaJobTest {

	@Test
	void theGuidesNextTabOpensTheUltimatesWhichFetchTheTree() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Guia".getBytes(StandardCharsets.UTF_8)), "Guia");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setRace("human");
		Launcher.connectClient(player);
		NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
		try {
			UltimatesClientState.clear();
			Minecraft mc = Minecraft.m_91087_();
			host.type("/linhagem");
			host.type("key key.keyboard.tab");
			for (int i = 0; i < 60 && !(mc.f_91080_ instanceof UltimatesScreen); i++) {
				Thread.sleep(50L);
				Launcher.clientTick();
			}
			assertInstanceOf(UltimatesScreen.class, mc.f_91080_);
			for (int i = 0; i < 5; i++) Launcher.tick(host.server());
			assertNotNull(UltimatesClientState.view());
		} finally {
			// The menu keeps its last tab for the game's whole run; the next test's game opens on its stats.
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
