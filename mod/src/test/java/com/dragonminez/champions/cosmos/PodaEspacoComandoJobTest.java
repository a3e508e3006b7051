/*
 * Checks /admcosmos podar with a level-4 player: agendar sets the mark that status then shows,
 * cancelar removes it, and a second cancelar reports there was nothing. A level-2 player's agendar
 * returns 0.
 */
package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** /admcosmos podar: the owner schedules the space pruning for the next boot, sees the mark, and cancels it. */
class PodaEspacoComandoJobTest {

	/**
	 * Runs status and returns the player's messages, ignoring the command's result code.
	 */
	private static String status(ServerPlayer dono) {
		Launcher.runCommand(dono, "/admcosmos podar status");
		return Palco.falas(dono);
	}

	@Test
	void aPruningIsScheduledShownAndCancelled() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer dono = Palco.jogador(server, "Dono", 4);
		try {
			assertEquals(1, Launcher.runCommand(dono, "/admcosmos podar agendar"), Palco.falas(dono));
			assertFalse(status(dono).contains("marca: nenhuma"), Palco.falas(dono));
		} finally {
			// Cancelled in finally so a failed check does not leave the pruning scheduled for the
			// next boot.
			assertEquals(1, Launcher.runCommand(dono, "/admcosmos podar cancelar"), Palco.falas(dono));
		}
		assertTrue(Palco.ultima(dono).contains("cancelada"), Palco.ultima(dono));
		assertTrue(status(dono).contains("marca: nenhuma"), Palco.falas(dono));
		// A second cancel with nothing scheduled answers with "não havia".
		Launcher.runCommand(dono, "/admcosmos podar cancelar");
		assertTrue(Palco.ultima(dono).contains("não havia"), Palco.ultima(dono));
	}

	@Test
	void aGameMasterBelowOwnerLevelCannotSchedule() {
		MinecraftServer server = Palco.servidor();
		// The level-4 player joins first, yet the level-2 player's request is still refused.
		Palco.jogador(server, "Dono", 4);
		ServerPlayer gm = Palco.jogador(server, "Mestre", 2);
		assertEquals(0, Launcher.runCommand(gm, "/admcosmos podar agendar"));
	}
}
