package com.dragonminez.champions.rostos.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.rostos.RostoCatalogo;
import com.dragonminez.champions.rostos.RostoMotor;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The face animation on the started client: an expression set by /dmzrosto on the player runs on his face's combat channel, and is cleared again. */
class RostoClienteJobTest {

	@Test
	void theExpressionSetOnThePlayerRunsInHisFaceAndIsCleared() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = Palco.jogador(host.server(), "Careta", 2);
		Launcher.connectClient(p);
		try {
			Launcher.runCommand(p, "/dmzrosto Careta raiva 100 combate");
			passos(host, 3);
			RostoMotor motor = RostoCliente.motor(Minecraft.m_91087_().f_91074_.m_19879_());
			assertNotNull(motor, "the client's face got no expression");
			assertEquals(RostoCatalogo.indice("raiva"), motor.expressaoDoCanal(RostoMotor.COMBATE));
			Launcher.runCommand(p, "/dmzrosto Careta limpar");
			passos(host, 3);
			assertEquals(-1, motor.expressaoDoCanal(RostoMotor.COMBATE));
		} finally {
			host.stop();
		}
	}

	private static void passos(Launcher host, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Launcher.tick(host.server());
			Launcher.clientTick();
			Thread.sleep(20);
		}
	}
}
