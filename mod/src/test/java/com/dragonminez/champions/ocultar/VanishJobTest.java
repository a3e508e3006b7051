/*
 * Checks /dmzvanish with three players: two staff at permission level 2 and one plain player at 0.
 * Turning it on hides the first staff member from the plain player but not from the other staff
 * member, and the bare command turns it off. A level-0 player who types ligar stays visible.
 */
package com.dragonminez.champions.ocultar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Staff vanish: /dmzvanish hides a staff member from other players but not from staff; players cannot use it. */
class VanishJobTest {

	@Test
	void staffVanishesFromPlayersButNotFromStaff() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Sumido", 2);
		ServerPlayer colega = Palco.jogador(server, "Colega", 2);
		ServerPlayer comum = Palco.jogador(server, "Comum", 0);
		// Palco.falas(staff) only supplies the failure message.
		assertEquals(1, Launcher.runCommand(staff, "/dmzvanish ligar"), Palco.falas(staff));
		assertTrue(VanishServico.ativo(staff));
		assertTrue(VanishServico.escondeDe(staff, comum));
		assertFalse(VanishServico.escondeDe(staff, colega));
		Launcher.runCommand(staff, "/dmzvanish");
		assertFalse(VanishServico.ativo(staff));
		assertFalse(VanishServico.escondeDe(staff, comum));
	}

	@Test
	void aPlayerWithoutStaffRightsCannotVanish() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer comum = Palco.jogador(server, "Curioso", 0);
		// The command's return value is not checked; the test asserts only the state that results.
		Launcher.runCommand(comum, "/dmzvanish ligar");
		assertFalse(VanishServico.ativo(comum));
	}
}
