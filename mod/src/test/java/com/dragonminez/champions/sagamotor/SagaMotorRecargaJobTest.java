/*
 * Checks that the saga engine reads its config again on command. A level-2 staff player overwrites
 * the file with hakai off, runs the reload command, then runs info and expects hakai=false in the
 * chat.
 */
package com.dragonminez.champions.sagamotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Saga engine admin: `/dmzsagamotor recarregar` reads saga_motor.json again, and `info` shows the flag it turned off. */
class SagaMotorRecargaJobTest {

	@Test
	void reloadReadsTheEditedConfig() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Recarga", 2);
		Path arquivo = SagaMotorConfig.arquivo();
		// Null records that no file existed, so the finally block deletes the test's file instead
		// of writing old bytes back. The last reload then puts the engine back on whatever file is
		// left.
		byte[] antes = Files.exists(arquivo) ? Files.readAllBytes(arquivo) : null;
		try {
			Files.createDirectories(arquivo.getParent());
			Files.writeString(arquivo, "{\"hakai\": false}");
			assertEquals(1, Launcher.runCommand(staff, "/dmzsagamotor recarregar"));
			assertTrue(Palco.falas(staff).contains("[saga_motor] lido "), Palco.falas(staff));
			assertEquals(1, Launcher.runCommand(staff, "/dmzsagamotor info"));
			assertTrue(Palco.falas(staff).contains(" hakai=false "), Palco.falas(staff));
		} finally {
			if (antes == null) Files.deleteIfExists(arquivo);
			else Files.write(arquivo, antes);
			SagaMotorConfig.recarregar();
		}
	}
}
