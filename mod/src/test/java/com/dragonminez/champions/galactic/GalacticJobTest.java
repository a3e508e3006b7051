/*
 * Runs /dmzgalactic as an op and as a plain player and checks the replies by the last message
 * received. The first test starts the Ginyu Force definition, lets 20 ticks pass, and reads status
 * before and after a stop. The second test checks three things: an unknown id starts nothing, a
 * modifier sets the training factor and clear returns it to 1, and a level 0 player cannot list.
 */
package com.dragonminez.champions.galactic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Galactic invasions started, inspected and stopped by /dmzgalactic. */
class GalacticJobTest {

	@Test
	void anInvasionStartsRunsAndStops() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		assertEquals(1, Launcher.runCommand(staff, "/dmzgalactic start forca_ginyu_namek"), Palco.falas(staff));
		Palco.ticks(server, 20);
		Launcher.runCommand(staff, "/dmzgalactic status");
		// Status reports the running invasion as text holding its JSON title, so the check looks
		// for the title pair inside the last message.
		assertTrue(Palco.ultima(staff).contains("\"title\":\"Ginyu Force\""), Palco.falas(staff));
		Launcher.runCommand(staff, "/dmzgalactic stop cancelled");
		Launcher.runCommand(staff, "/dmzgalactic status");
		assertEquals("dragonminez.galactic.cmd.none", Palco.ultima(staff));
	}

	@Test
	void unknownDefinitionsAreRefusedAndTheModifierIsSetAndCleared() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		// This command's result is not checked. What proves the unknown id started nothing is
		// status still answering with the none key.
		Launcher.runCommand(staff, "/dmzgalactic start invasao_inexistente");
		Launcher.runCommand(staff, "/dmzgalactic status");
		assertEquals("dragonminez.galactic.cmd.none", Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzgalactic modifier 2 30"), Palco.falas(staff));
		assertEquals(2.0, GalacticModifiers.trainingFactor(staff), 1e-9);
		Launcher.runCommand(staff, "/dmzgalactic modifier clear");
		assertEquals(1.0, GalacticModifiers.trainingFactor(staff), 1e-9);
		ServerPlayer p = Palco.jogador(server, "Plain", 0);
		// The player is at level 0, and any result other than 1 counts as refused.
		assertFalse(Launcher.runCommand(p, "/dmzgalactic list") == 1);
	}
}
