package com.dragonminez.mixin;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.client.ChampionsLanguageScreen;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The pause menu (Escape in game) carries the mod's language button (PauseScreenMixin), which opens its language screen. */
class PauseMenuLanguageMixinTest {

	@Test
	void thePauseMenuLanguageButtonOpensTheLanguageScreen() throws Exception {
		// A returning player, whose language was chosen before (no first-login prompt).
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		MinecraftServer server = host.server();
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Pauser".getBytes(StandardCharsets.UTF_8)), "Pauser");
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		Launcher.connectClient(player);
		Minecraft mc = Minecraft.m_91087_();

		host.type("key key.keyboard.escape");
		assertInstanceOf(PauseScreen.class, mc.f_91080_);
		String label = Component.m_237115_("gui.dragonminez.language.change").getString();
		List<AbstractWidget> buttons = host.buttons();
		int n = 0;
		while (n < buttons.size() && !buttons.get(n).m_6035_().getString().equals(label)) n++;
		assertTrue(n < buttons.size(), "the pause menu has the language button");

		host.type("click " + (n + 1));
		assertInstanceOf(ChampionsLanguageScreen.class, mc.f_91080_);
	}
}
