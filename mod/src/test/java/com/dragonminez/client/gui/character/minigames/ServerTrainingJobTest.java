package com.dragonminez.client.gui.character.minigames;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.training.TrainingService;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The minigames menu's rhythm button opens the server-checked training game, which the server starts for the player. */
class ServerTrainingJobTest {

	@Test
	void theRhythmButtonStartsAServerCheckedGame() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		Minecraft mc = Minecraft.m_91087_();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Ritmista", 0);
		StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(d -> d.getStatus().setHasCreatedCharacter(true));
		Launcher.connectClient(p);
		Palco.remetente(p);
		try {
			mc.m_91152_(new MinigamesScreen());
			String label = Component.m_237115_("gui.dragonminez.minigame.rhythm").getString();
			List<AbstractWidget> buttons = host.buttons();
			int n = 0;
			while (n < buttons.size() && !buttons.get(n).m_6035_().getString().equals(label)) n++;
			assertTrue(n < buttons.size(), "the menu has the rhythm button");

			host.type("click " + (n + 1));
			assertInstanceOf(ServerTrainingScreen.class, mc.f_91080_);
			// The game's own tick reads the keys through GLFW, whose native library the stand-in client lacks: the server is ticked only.
			host.tick();
			assertTrue(TrainingService.active(p), "the server did not start the game");
		} finally {
			mc.m_91152_(null);
			MenuMemoria.limpar();
			host.stop();
		}
	}
}
