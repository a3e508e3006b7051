package com.dragonminez.champions.herdeiro.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dragonminez.champions.Palco;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The teachings screen: the player's command brings the server's state packet, which opens the named tree. */
class HerdeiroTelaJobTest {

	@Test
	void theTreeCommandOpensTheTeachingsScreenOnThatTree() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "TelaEnsina", 0);
		Launcher.connectClient(player);
		try {
			assertEquals(1, Launcher.runCommand(player, "/ensinamentos criacao"));
			Launcher.clientTick();
			var tela = assertInstanceOf(HerdeiroTela.class, Minecraft.m_91087_().f_91080_);
			assertEquals(Component.m_237115_("ensinamentos.arvore.criacao").getString(), tela.m_96636_().getString());
		} finally {
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
