package com.dragonminez.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.common.network.C2S.ChampionsLanguageSelectC2S;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A message sent through NetworkHandler is encoded, decoded and handled on the other side. */
class NetworkHandlerTest {

	@Test
	void languageChosenOnTheClientIsStoredOnTheServer() {
		NetworkHandler.register();
		assertNotNull(NetworkHandler.INSTANCE);
		MinecraftServer server = Launcher.startServer();
		ServerPlayer player = Launcher.join(server, "NetTester");
		assertEquals("en_us", ChampionsLanguagePreference.get(player));

		NetworkHandler.sendToServer(new ChampionsLanguageSelectC2S("es_es"));

		assertEquals("es_es", ChampionsLanguagePreference.get(player));
		assertEquals(true, ChampionsLanguagePreference.isConfigured(player));
	}
}
