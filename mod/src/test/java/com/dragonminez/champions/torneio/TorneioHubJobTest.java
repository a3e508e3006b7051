package com.dragonminez.champions.torneio;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosTela;

import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A bare {@code /torneio} opens the tournament hub on the player's client. */
class TorneioHubJobTest {

	@Test
	void theBareCommandOpensTheHub() {
		Launcher host = Launcher.startClient("Visitor");
		try {
			ServerPlayer p = Palco.jogador(host.server(), "HubTorneio", 0);
			Launcher.connectClient(p);
			Minecraft.m_91087_().m_91152_(null);
			Launcher.clientTick();
			assertNull(Minecraft.m_91087_().f_91080_);
			Launcher.runCommand(p, "/torneio");
			Launcher.clientTick();
			assertTrue(Minecraft.m_91087_().f_91080_ instanceof TorneiosTela, String.valueOf(Minecraft.m_91087_().f_91080_));
		} finally {
			Minecraft.m_91087_().m_91152_(null);
			host.stop();
		}
	}
}
