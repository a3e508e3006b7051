package com.dragonminez.champions.esferas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** /esferascliente, a client command, switches a dragon-ball option off and on. */
class EsferasJobsTest {

	@Test
	void theFallCameraIsSwitchedOffAndOnFromTheClient() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		Launcher.connectClient(Palco.jogador(host.server(), "EsferasCliente", 0));
		try {
			host.type("/esferascliente camera false");
			assertFalse(EsferasConfig.cameraQueda());
			host.type("/esferascliente camera true");
			assertTrue(EsferasConfig.cameraQueda());
		} finally {
			host.stop();
		}
	}
}
