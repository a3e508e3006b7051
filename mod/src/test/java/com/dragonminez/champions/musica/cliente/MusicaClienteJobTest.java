package com.dragonminez.champions.musica.cliente;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A boss key played to a player by staff reaches his client, which streams the shipped track, and stops it on parar. */
class MusicaClienteJobTest {

	@Test
	void aPlayedKeyStreamsOnTheClientUntilStopped() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		try {
			ServerPlayer op = Palco.jogador(host.server(), "MusicaAdm", 2);
			// Begins behind the login's official build check, which turns every joining player away here.
			ServerPlayer p = Palco.jogador(host.server(), "MusicaOuve", 0);
			Launcher.connectClient(p);
			Launcher.runCommand(op, "/admmusica tocar MusicaOuve boss.mundial.luta");
			Launcher.clientTick();
			assertTrue(MusicaCombateCliente.tocando(), "the track does not play");

			Launcher.runCommand(op, "/admmusica parar MusicaOuve");
			for (int i = 0; i < 200 && MusicaCombateCliente.tocando(); i++) {
				Thread.sleep(20);
				Launcher.clientTick();
			}
			assertFalse(MusicaCombateCliente.tocando(), "the track is not stopped");
		} finally {
			host.stop();
		}
	}
}
