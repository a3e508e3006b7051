/*
 * Runs the /dmzinvisivel staff command through Launcher.runCommand, reading 1 as success and 0 as
 * refusal. One test switches the watchdog off and on, reads the state line after each, and asks
 * for a pair diagnosis. Another resends a pair and checks the reply's last line. The last runs the
 * command as a player made with level 0 instead of 2 and expects refusal.
 */
package com.dragonminez.champions.invisivel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The visibility watchdog's staff command: switched off and on, and a pair diagnosed. */
class InvisivelComandoJobTest {

	@Test
	void staffSwitchTheWatchdogAndDiagnoseAPair() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		Palco.jogador(server, "Alvo", 0);
		// Each success assertion carries the staff's messages, so a failure shows the command's
		// own reply.
		assertEquals(1, Launcher.runCommand(staff, "/dmzinvisivel desligar"), Palco.falas(staff));
		Launcher.runCommand(staff, "/dmzinvisivel estado");
		assertTrue(Palco.falas(staff).contains("ligado=false"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzinvisivel ligar"), Palco.falas(staff));
		Launcher.runCommand(staff, "/dmzinvisivel estado");
		assertTrue(Palco.falas(staff).contains("ligado=true"), Palco.falas(staff));
		// The diagnosis is checked only by the growth of the message count, so its wording is not
		// fixed by this test.
		int antes = staff.receivedMessages().size();
		assertEquals(1, Launcher.runCommand(staff, "/dmzinvisivel par Staff Alvo"), Palco.falas(staff));
		assertTrue(staff.receivedMessages().size() > antes);
	}

	@Test
	void staffResendAPairThroughTheEntityTracker() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "StaffRe", 2);
		Palco.jogador(server, "AlvoRe", 0);
		Palco.ticks(server, 1);
		assertEquals(1, Launcher.runCommand(staff, "/dmzinvisivel reenviar StaffRe AlvoRe"), Palco.falas(staff));
		assertTrue(Palco.ultima(staff).endsWith("StaffRe <- AlvoRe: ok"), Palco.falas(staff));
	}

	@Test
	void playersWhoAreNotStaffCannotRunIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "Plain", 0);
		Palco.jogador(server, "Owner", 0);
		assertEquals(0, Launcher.runCommand(p, "/dmzinvisivel estado"));
	}
}
