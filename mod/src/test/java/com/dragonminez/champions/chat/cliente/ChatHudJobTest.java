package com.dragonminez.champions.chat.cliente;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.chat.servidor.ChatServidor;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** The chat HUD: while the new chat is on, the game's chat panel is hidden (the mod draws its own); with the classic chat it stays. */
class ChatHudJobTest {

	@Test
	void theNewChatHidesTheGamesChatPanel() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer player = Palco.jogador(host.server(), "ChatPainel", 0);
		Launcher.connectClient(player);
		try {
			ChatServidor.modo(player.m_20148_(), "ChatPainel", "novo", "ChatHudJobTest");
			assertTrue(painel().isCanceled());
			ChatServidor.modo(player.m_20148_(), "ChatPainel", "classico", "ChatHudJobTest");
			assertFalse(painel().isCanceled());
		} finally {
			ChatServidor.modo(player.m_20148_(), "ChatPainel", "padrao", "ChatHudJobTest");
			host.stop();
		}
	}

	private static RenderGuiOverlayEvent.Pre painel() {
		Minecraft mc = Minecraft.m_91087_();
		RenderGuiOverlayEvent.Pre pre = new RenderGuiOverlayEvent.Pre(mc.m_91268_(),
				new GuiGraphics(mc, mc.m_91269_().m_110104_()), 0.0F, VanillaGuiOverlay.CHAT_PANEL.type());
		MinecraftForge.EVENT_BUS.post(pre);
		return pre;
	}
}
