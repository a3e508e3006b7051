package com.dragonminez.champions.chat.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.chat.comum.ChatCanal;
import com.dragonminez.champions.chat.servidor.ChatServidor;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The new chat screen: opening the game's chat while the new chat is on shows the mod's screen, with the text it was opened with; off, the game's stays. */
class ChatTelaNovaJobTest {

	@Test
	void openingTheChatShowsTheNewScreenWithItsTextOnlyWhileTheNewChatIsOn() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "ChatTela", 0);
		Launcher.connectClient(player);
		Minecraft mc = Minecraft.m_91087_();
		try {
			ChatServidor.modo(player.m_20148_(), "ChatTela", "novo", "ChatTelaNovaJobTest");
			mc.m_91152_(new ChatScreen("/tell Goku "));
			ChampionsChatScreen tela = assertInstanceOf(ChampionsChatScreen.class, mc.f_91080_);
			assertEquals(new ChampionsChatScreen.Destino(ChatCanal.PRIVADO, "Goku", false), tela.destino());
			tela.m_7933_(263, 0, 0);
			mc.m_91152_(null);

			ChatServidor.modo(player.m_20148_(), "ChatTela", "classico", "ChatTelaNovaJobTest");
			ChatScreen vanilla = new ChatScreen("");
			mc.m_91152_(vanilla);
			assertSame(vanilla, mc.f_91080_);
		} finally {
			mc.m_91152_(null);
			ChatServidor.modo(player.m_20148_(), "ChatTela", "padrao", "ChatTelaNovaJobTest");
			host.stop();
		}
	}
}
