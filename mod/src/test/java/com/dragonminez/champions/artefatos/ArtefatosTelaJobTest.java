/*
 * Starts a client host and checks which screen /artefatos opens. A player without a created
 * character gets RaceSelectionScreen, one with a character gets ArtefatosScreen, and /artefatos
 * recompensa gets ArtefatosRecompensaPreferida. The language file is written first, with
 * configured=true. The tela helper clears the current screen, runs the command, ticks the client
 * once and returns whatever screen is then open.
 */
package com.dragonminez.champions.artefatos;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosRecompensaPreferida;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.gui.character.util.MenuMemoria;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** {@code /artefatos} opens the artifacts screen (race selection without a character); {@code recompensa} opens the reward choice. */
class ArtefatosTelaJobTest {

	/**
	 * The call before the command gives each check the same starting state, and the tick after it
	 * runs before the screen is read.
	 */
	private static Object tela(ServerPlayer p, String comando) {
		Minecraft.m_91087_().m_91152_(null);
		Launcher.runCommand(p, comando);
		Launcher.clientTick();
		return Minecraft.m_91087_().f_91080_;
	}

	@Test
	void theCommandOpensTheScreenOrTheRaceSelection() throws Exception {
		Files.createDirectories(Path.of("config"));
		// The language choice is written as already configured before the client starts.
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		try {
			ServerPlayer novo = Palco.jogador(host.server(), "Recruta", 0);
			Launcher.connectClient(novo);
			// Recruta has no created character, so the command opens race selection instead.
			assertTrue(tela(novo, "/artefatos") instanceof RaceSelectionScreen);
			ServerPlayer veterano = Palco.jogador(host.server(), "Veterano", 0);
			StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, veterano).orElseThrow(IllegalStateException::new);
			dados.getStatus().setHasCreatedCharacter(true);
			Launcher.connectClient(veterano);
			// Publishes the changed stats and ticks, so the client has the created character
			// before the command is checked.
			StatsEvents.publishCurrentState(veterano, dados);
			Launcher.clientTick();
			assertTrue(tela(veterano, "/artefatos") instanceof ArtefatosScreen);
			assertTrue(tela(veterano, "/artefatos recompensa") instanceof ArtefatosRecompensaPreferida);
		} finally {
			// The menu remembers its last tab for the run: the next stats key opens the stats again.
			MenuMemoria.limpar();
			// Runs after the menu memory is cleared, whether or not an assertion failed.
			host.stop();
		}
	}
}
