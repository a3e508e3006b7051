/*
 * Turns the bosses engine on with a staff command, then checks that a plain player's /bosses
 * returns 1 and sends the message key championscore.menu.bosses. TournamentFeeLedgerTest.add gives
 * the staff player level 2 and the plain player level 0.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** With the bosses engine on, /bosses opens the menu through the callback the core handed over at start. */
class BossesMenuTest {

	@Test
	void bossesCommandAnswers() {
		MinecraftServer server = Launcher.start("Visitor").server();
		String run = Long.toString(System.nanoTime(), 36);
		ServerPlayer staff = TournamentFeeLedgerTest.add(server, "Staff" + run, 2);
		ServerPlayer player = TournamentFeeLedgerTest.add(server, "Boss" + run, 0);
		// The result of /admbosses ligar is not checked, and only the later /bosses outcome shows
		// that it took effect.
		Launcher.runCommand(staff, "/admbosses ligar");

		assertEquals(1, Launcher.runCommand(player, "/bosses"));
		assertTrue(player.receivedMessages().stream().anyMatch(m -> m.getString().equals("championscore.menu.bosses")));
		Launcher.stop(server);
	}
}
