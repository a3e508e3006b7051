package com.dragonminez.champions.titulos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;
import com.dragonminez.champions.titulos.cliente.TitulosTela;

import com.dragonminez.client.gui.character.util.MenuMemoria;
import host.Launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A bare {@code /titulo} opens the titles screen on the player's client; {@code /titulos testar} previews a title's notice there. */
class TitulosAbrirJobTest {

	@Test
	void theBareCommandOpensTheScreen() {
		Launcher host = Launcher.startClient("Visitor");
		try {
			ServerPlayer p = Palco.jogador(host.server(), "AbreTitulos", 2);
			Launcher.connectClient(p);
			Minecraft.m_91087_().m_91152_(null);
			Launcher.clientTick();
			assertNull(Minecraft.m_91087_().f_91080_);
			Launcher.runCommand(p, "/titulo");
			Launcher.clientTick();
			assertTrue(Minecraft.m_91087_().f_91080_ instanceof TitulosTela, String.valueOf(Minecraft.m_91087_().f_91080_));

			// Staff preview a title's notice on their own client.
			assertEquals(1, Launcher.runCommand(p, "/titulos testar campeao_tenkaichi"));
			Launcher.clientTick();
			assertEquals("campeao_tenkaichi", TitulosClienteEstado.teste());
		} finally {
			Minecraft.m_91087_().m_91152_(null);
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
