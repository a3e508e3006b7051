package com.dragonminez.champions.linhagem.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.linhagem.client.menu.LinhagemClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.RacialTreeScreen;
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

/** The racial tree screen: the client command opens it, and it asks the server for the player's tree. */
class LinhagemTelaJobTest {

	@Test
	void theCommandOpensTheTreeWhichFetchesThePlayersState() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Arvore".getBytes(StandardCharsets.UTF_8)), "Arvore");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		data.getCharacter().setRace("human");
		Launcher.connectClient(player);
		NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
		try {
			LinhagemClienteEstado.limpar();
			host.type("/linhagem");
			for (int i = 0; i < 5; i++) Launcher.clientTick();
			Minecraft mc = Minecraft.m_91087_();
			assertInstanceOf(RacialTreeScreen.class, mc.f_91080_, mc.f_91074_ + " " + (mc.f_91074_ == null ? "" : StatsProvider
				.get(StatsCapability.INSTANCE, mc.f_91074_).map(d -> d.getStatus().isHasCreatedCharacter()).orElse(null)));
			for (int i = 0; i < 5; i++) Launcher.tick(host.server());
			assertNotNull(LinhagemClienteEstado.atual());
		} finally {
			// The menu keeps its last tab for the game's whole run; the next test's game opens on its stats.
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
