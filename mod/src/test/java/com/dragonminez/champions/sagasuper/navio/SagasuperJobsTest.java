package com.dragonminez.champions.sagasuper.navio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The Super saga's ship admin: the anchor written, checked and removed; a player's spheres shown and reset. */
class SagasuperJobsTest {

	@Test
	void theAnchorIsWrittenCheckedAndRemoved() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ShipStaff", 2);
		Path pasta = Files.createTempDirectory("navio");
		NavioSagaConfig.usarArquivo(pasta.resolve("navio_saga.json"));
		try {
			assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio ancora 100 44 -200"));
			assertTrue(Files.readString(pasta.resolve("navio_saga.json")).contains("-200"));
			assertTrue(Palco.falas(staff).contains("ancora do navio: 100 44 -200"), Palco.falas(staff));
			staff.receivedMessages().clear();
			Launcher.runCommand(staff, "/dmzsaga navio remover");
			Launcher.runCommand(staff, "/dmzsaga navio conferir");
			assertTrue(Palco.falas(staff).contains("ancora: NENHUMA"), Palco.falas(staff));
		} finally {
			NavioSagaConfig.usarArquivo(null);
			NavioSagaConfig.carregar();
		}
	}

	@Test
	void aPlayersSpheresAreShownAndReset() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "SphereStaff", 2);
		ServerPlayer goku = Palco.jogador(server, "SphereGoku", 0);
		String missao = NavioSagaConfig.get().esferas.missao;
		NavioEsferas.gravar(goku, missao, 0b101);
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio esferas SphereGoku ver"));
		assertTrue(Palco.ultima(staff).contains("achadas 2 de"), Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzsaga navio esferas SphereGoku zerar"));
		assertEquals(0, NavioEsferas.mascara(goku, missao));
	}
}
