/*
 * Runs the ranked queue through chat commands on a live test server. Results are read from command
 * return codes (1 accepted, 0 refused) and from the last message each player received. The first
 * test walks the whole path: staff clears two players, both join the solo queue, ticks let them be
 * paired into one card, and both accepting removes it. The second test checks each refusal and the
 * message key it sends.
 */
package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The ranked queue: players cleared by staff join it, are matched, and accept the match. */
class RanqueadaJobTest {

	@Test
	void twoClearedPlayersAreMatchedAndAccept() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Juiz", 2);
		ServerPlayer cid = Palco.jogador(server, "Cid", 0);
		ServerPlayer dan = Palco.jogador(server, "Dan", 0);
		// Clearing must come first: the second test shows that an uncleared player's entry is
		// refused.
		assertEquals(1, Launcher.runCommand(staff, "/admranq liberar Cid"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/admranq liberar Dan"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(cid, "/ranqueada entrar solo"), Palco.falas(cid));
		assertEquals(1, Launcher.runCommand(dan, "/ranqueada entrar solo"), Palco.falas(dan));
		Launcher.runCommand(staff, "/admranq status");
		// This is read before any tick, so both entries still sit in the queue unpaired.
		assertTrue(Palco.ultima(staff).contains("2 na fila"), Palco.ultima(staff));

		// 200 ticks (ten seconds at the game's 20 per second) give the pairing time to run; the
		// test checks only that a card exists afterwards.
		Palco.ticks(server, 200);
		Launcher.runCommand(staff, "/admranq status");
		assertTrue(Palco.ultima(staff).contains("1 cartão"), Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(cid, "/ranqueada aceitar"), Palco.falas(cid));
		assertEquals(1, Launcher.runCommand(dan, "/ranqueada aceitar"), Palco.falas(dan));
		// A card accepted by both players is gone after 40 more ticks.
		Palco.ticks(server, 40);
		Launcher.runCommand(staff, "/admranq status");
		assertTrue(Palco.ultima(staff).contains("0 cartão"), Palco.ultima(staff));
	}

	@Test
	void queueRefusesNewAccountsDoubleEntryAndLeavingWhenOut() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Juiz", 2);
		ServerPlayer eva = Palco.jogador(server, "Eva", 0);
		assertEquals(0, Launcher.runCommand(eva, "/ranqueada entrar solo"));
		assertTrue(Palco.ultima(eva).contains("ranqueada.recusa.portao_saga"), Palco.ultima(eva));
		assertEquals(0, Launcher.runCommand(eva, "/ranqueada sair"));
		assertTrue(Palco.ultima(eva).contains("fora_da_fila"), Palco.ultima(eva));
		Launcher.runCommand(staff, "/admranq liberar Eva");
		assertEquals(1, Launcher.runCommand(eva, "/ranqueada entrar solo"), Palco.falas(eva));
		assertEquals(0, Launcher.runCommand(eva, "/ranqueada entrar solo"));
		assertTrue(Palco.ultima(eva).contains("ja_na_fila"), Palco.ultima(eva));
		assertEquals(1, Launcher.runCommand(eva, "/ranqueada sair"), Palco.falas(eva));
		assertEquals(0, Launcher.runCommand(eva, "/ranqueada aceitar"));
	}
}
