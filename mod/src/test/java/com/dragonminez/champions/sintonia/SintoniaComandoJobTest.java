/*
 * Drives the staff command /dmzsintonia and reads its effect back through the player's own
 * /sintonia summary. The first test sets grade 2 and 40 points on sentir, then zerar restores the
 * all-zero starting line. The second checks that an unknown seal, grade 4, and a command from the
 * level-0 player each return 0 and change nothing.
 */
package com.dragonminez.champions.sintonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Sintonia: staff set a seal's grade and points, and the player's /sintonia summary shows them. */
class SintoniaComandoJobTest {

	/**
	 * Records the message count, runs /sintonia, and returns the first line that arrived after it,
	 * or an empty string if none came.
	 */
	private static String resumo(ServerPlayer p) {
		int antes = p.receivedMessages().size();
		Launcher.runCommand(p, "/sintonia");
		// Skipping the earlier lines keeps older messages from passing for the summary.
		return Palco.falas(p).lines().skip(antes).findFirst().orElse("");
	}

	@Test
	void aSealSetByStaffShowsInThePlayersSummary() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer ana = Palco.jogador(server, "Ana", 0);
		// The summary line is two keys followed by the grade and two more numbers; the 40 points
		// appear among the latter.
		assertEquals("sintonia.texto.selo sintonia.selo.sentir 0 0 0", resumo(ana));
		assertEquals(1, Launcher.runCommand(staff, "/dmzsintonia grau Ana sentir 2"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzsintonia pontos Ana sentir 40"), Palco.falas(staff));
		String depois = resumo(ana);
		assertTrue(depois.startsWith("sintonia.texto.selo sintonia.selo.sentir 2 ") && depois.contains("40"), depois);
		assertEquals(1, Launcher.runCommand(staff, "/dmzsintonia zerar Ana"), Palco.falas(staff));
		assertEquals("sintonia.texto.selo sintonia.selo.sentir 0 0 0", resumo(ana));
	}

	@Test
	void unknownSealsAndGradesOutOfRangeAreRefused() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer ana = Palco.jogador(server, "Ana", 0);
		assertEquals(0, Launcher.runCommand(staff, "/dmzsintonia grau Ana voar 2"));
		assertEquals(0, Launcher.runCommand(staff, "/dmzsintonia grau Ana sentir 4"));
		// Same command as staff would use, refused only because this player was made at level 0.
		assertEquals(0, Launcher.runCommand(ana, "/dmzsintonia grau Ana sentir 2"));
		assertEquals("sintonia.texto.selo sintonia.selo.sentir 0 0 0", resumo(ana));
	}
}
