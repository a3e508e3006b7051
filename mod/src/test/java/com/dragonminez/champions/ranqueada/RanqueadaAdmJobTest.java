/*
 * Covers the ranked staff commands. A tier and points set with /admranq ajustar must show in the
 * player's /ranqueada eu line and in the top list. An unknown tier and a bad target are refused
 * with their error keys. travar locks the gate again so queueing is refused. The season ends only
 * when confirmar is given.
 */
package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Ranked staff tools: a rank set by staff shows in the player's own line, the gate locks again, the season ends on confirmation. */
class RanqueadaAdmJobTest {

	@Test
	void staffSetARankThePlayerSeesAndLockTheGateAgain() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Juiz", 2);
		ServerPlayer gil = Palco.jogador(server, "Gil", 0);
		// "ouro:2 40" sets tier ouro, division 2, 40 points, and the player's line shows it as
		// "ouro II 40".
		assertEquals(1, Launcher.runCommand(staff, "/admranq ajustar Gil solo ouro:2 40"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(gil, "/ranqueada eu solo"));
		assertTrue(Palco.ultima(gil).contains("ranqueada.eu.linha ranqueada.elo.ouro II 40"), Palco.falas(gil));
		assertEquals(1, Launcher.runCommand(gil, "/ranqueada top solo"));
		// The top list shows the same rank followed by two spaces and the player's name.
		assertTrue(Palco.falas(gil).contains("ranqueada.elo.ouro II · ranqueada.ui.pdl_curto 40  Gil"), Palco.falas(gil));
		// Both refusals return 0 and leave an error key as the staff's last line.
		assertEquals(0, Launcher.runCommand(staff, "/admranq ajustar Gil solo lendario:2"));
		assertEquals("elo_invalido", Palco.ultima(staff));
		assertEquals(0, Launcher.runCommand(staff, "/admranq ajustar Gil solo ?"));
		assertEquals("alvo_invalido", Palco.ultima(staff));

		// The gate is unlocked first, so the lock that follows is a real change, and the return of
		// this call is not checked.
		Launcher.runCommand(staff, "/admranq liberar Gil");
		assertEquals(1, Launcher.runCommand(staff, "/admranq travar Gil"));
		// Once locked, the player's queue attempt is refused with the saga-gate reason.
		assertEquals(0, Launcher.runCommand(gil, "/ranqueada entrar solo"));
		assertTrue(Palco.ultima(gil).contains("ranqueada.recusa.portao_saga"), Palco.ultima(gil));
	}

	@Test
	void theSeasonEndsOnlyOnConfirmation() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Juiz", 2);
		// Without confirmar the command returns 0.
		assertEquals(0, Launcher.runCommand(staff, "/admranq temporada encerrar"));
		assertEquals(1, Launcher.runCommand(staff, "/admranq temporada encerrar confirmar"));
		assertEquals("[Ranqueada] temporada encerrada; a nova começou", Palco.ultima(staff));
	}
}
