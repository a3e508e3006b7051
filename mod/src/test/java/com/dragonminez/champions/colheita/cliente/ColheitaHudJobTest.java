package com.dragonminez.champions.colheita.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Event HUD: the open event and its shared soul bar reach the player's HUD state. */
class ColheitaHudJobTest {

	@Test
	void theOpenEventAndItsSoulBarReachTheHud() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(host.server(), "ColheitaHudOp", 2);
		ServerPlayer player = Palco.jogador(host.server(), "ColheitaHud", 0);
		Launcher.connectClient(player);
		try {
			Launcher.runCommand(op, "/noiteadm fase ativo");
			Launcher.runCommand(op, "/noiteadm barra set 37");
			Palco.ticks(host.server(), 40);
			assertTrue(ColheitaCliente.ativo(), "fase " + ColheitaCliente.fase());
			assertEquals(37, ColheitaCliente.barra().almas());
		} finally {
			Launcher.runCommand(op, "/noiteadm barra set 0");
			Launcher.runCommand(op, "/noiteadm fase auto");
			host.stop();
		}
	}
}
