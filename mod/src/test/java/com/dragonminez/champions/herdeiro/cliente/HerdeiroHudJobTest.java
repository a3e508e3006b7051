package com.dragonminez.champions.herdeiro.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The heir HUD: the tree the server names for the heir reaches the HUD block with his unlocked passives. */
class HerdeiroHudJobTest {

	@Test
	void theHeirsTreeReachesTheHud() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(host.server(), "HudHerdeiroOp", 2);
		ServerPlayer herdeiro = Palco.jogador(host.server(), "HudHerdeiro", 0);
		Path config = Path.of("config", "dragonminez", "herdeiro_tecnicas.json");
		Launcher.runCommand(op, "/ensinamentos recarregar");
		String antes = Files.readString(config);
		Launcher.connectClient(herdeiro);
		try {
			Files.writeString(config, antes.replace("\"simulacaoAdmin\": false", "\"simulacaoAdmin\": true"));
			Launcher.runCommand(op, "/ensinamentos recarregar");
			Launcher.runCommand(op, "/ensinamentos simular HudHerdeiro anjo");
			Launcher.runCommand(op, "/ensinamentos epifania HudHerdeiro 1");
			assertEquals("anjo", HerdeiroCliente.HUD.arvore);
		} finally {
			Files.writeString(config, antes);
			Launcher.runCommand(op, "/ensinamentos recarregar");
			host.stop();
		}
	}
}
