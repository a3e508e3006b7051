package com.dragonminez.champions.ambiente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The ambience admin command: a global theme set with {@code /dmzambiente global} shows in its status and "nenhum" clears it. */
class AmbienteGlobalComandoJobTest {

	@Test
	void globalThemeIsSetShownAndCleared() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "AmbGlobalOp", 2);

		assertEquals(1, Launcher.runCommand(op, "/dmzambiente global natal"));
		Launcher.runCommand(op, "/dmzambiente status");
		assertTrue(Palco.falas(op).contains("global natal em [minecraft:overworld]"), Palco.falas(op));

		assertEquals(1, Launcher.runCommand(op, "/dmzambiente global nenhum"));
		Launcher.runCommand(op, "/dmzambiente status");
		assertTrue(Palco.ultima(op).contains("| global - |"), Palco.ultima(op));
	}
}
