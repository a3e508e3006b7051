package com.dragonminez.champions.mundo.hakai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** {@code /hakai estado}: a player who never sentenced anyone is ready, and sees the active sentences against the limit. */
class HakaiEstadoComandoJobTest {

	@Test
	void newPlayerIsReadyWithNoActiveSentences() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(server, "HakaiEstadoNovo", 0);

		assertEquals(1, Launcher.runCommand(player, "/hakai estado"));
		List<Component> falas = player.receivedMessages();
		assertEquals("dmz.hakai.estado.pronto", falas.get(falas.size() - 2).getString());
		assertEquals("dmz.hakai.estado.ativas 0 2", falas.get(falas.size() - 1).getString());
	}
}
