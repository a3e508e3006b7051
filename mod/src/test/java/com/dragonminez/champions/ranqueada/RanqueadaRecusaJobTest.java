/*
 * Pairs two cleared players into one card. A single /ranqueada recusar then removes the card at
 * once, with no ticks in between, so the other player's accept finds nothing.
 */
package com.dragonminez.champions.ranqueada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /ranqueada recusar: one player declining the found match undoes the card for both. */
class RanqueadaRecusaJobTest {

	@Test
	void aDeclinedMatchIsUndoneForBoth() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "RecusaJuiz", 2);
		ServerPlayer ivo = Palco.jogador(server, "RecusaIvo", 0);
		ServerPlayer lia = Palco.jogador(server, "RecusaLia", 0);
		Launcher.runCommand(staff, "/admranq liberar RecusaIvo");
		Launcher.runCommand(staff, "/admranq liberar RecusaLia");
		assertEquals(1, Launcher.runCommand(ivo, "/ranqueada entrar solo"), Palco.falas(ivo));
		assertEquals(1, Launcher.runCommand(lia, "/ranqueada entrar solo"), Palco.falas(lia));
		// These are the same 200 ticks as in the accept test, enough for the two players to be
		// paired into one card.
		Palco.ticks(server, 200);
		Launcher.runCommand(staff, "/admranq status");
		assertTrue(Palco.ultima(staff).contains("1 cartão"), Palco.ultima(staff));

		assertEquals(1, Launcher.runCommand(ivo, "/ranqueada recusar"), Palco.falas(ivo));
		Launcher.runCommand(staff, "/admranq status");
		assertTrue(Palco.ultima(staff).contains("0 cartão"), Palco.ultima(staff));
		// Refused with sem_cartao, because the decline left no card for the partner either.
		assertEquals(0, Launcher.runCommand(lia, "/ranqueada aceitar"));
		assertTrue(Palco.ultima(lia).contains("sem_cartao"), Palco.ultima(lia));
		// Both are sent out of the queue whatever state the decline left them in; the results are
		// not checked.
		Launcher.runCommand(ivo, "/ranqueada sair");
		Launcher.runCommand(lia, "/ranqueada sair");
	}
}
