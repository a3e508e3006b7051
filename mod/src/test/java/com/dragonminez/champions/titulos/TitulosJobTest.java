/*
 * Exercises the staff command /titulos and the player command /titulo on campeao_tenkaichi. The
 * first test grants, lists, removes and re-equips the title, reading the equipped marker key in
 * the list. The second checks that a title not held cannot be equipped, that a level-0 player
 * cannot grant, and that a title taken away leaves the list.
 */
package com.dragonminez.champions.titulos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Titles: staff grant them with /titulos, the player lists, takes off and equips them with /titulo. */
class TitulosJobTest {

	/**
	 * Counts messages, runs /titulo lista, and joins only the lines that arrived after that count,
	 * so each call sees just its own output.
	 */
	private static String lista(ServerPlayer p) {
		int antes = p.receivedMessages().size();
		Launcher.runCommand(p, "/titulo lista");
		return Palco.falas(p).lines().skip(antes).collect(java.util.stream.Collectors.joining("\n"));
	}

	@Test
	void aGrantedTitleIsListedTakenOffAndEquipped() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer ana = Palco.jogador(server, "Ana", 0);
		// With no titles held, the list command returns 0.
		assertEquals(0, Launcher.runCommand(ana, "/titulo lista"));
		assertEquals(1, Launcher.runCommand(staff, "/titulos dar Ana campeao_tenkaichi"), Palco.falas(staff));
		assertTrue(lista(ana).contains("Tenkaichi Budokai Champion"), Palco.falas(ana));
		assertEquals(1, Launcher.runCommand(ana, "/titulo remover"));
		assertFalse(lista(ana).contains("titulos.lista.equipado"), Palco.falas(ana));
		assertEquals(1, Launcher.runCommand(ana, "/titulo equipar campeao_tenkaichi"), Palco.falas(ana));
		assertTrue(lista(ana).contains("titulos.lista.equipado"), Palco.falas(ana));
	}

	@Test
	void titlesNotHeldCannotBeEquippedAndTakenTitlesLeaveTheList() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer ana = Palco.jogador(server, "Ana", 0);
		assertEquals(0, Launcher.runCommand(ana, "/titulo equipar campeao_tenkaichi"));
		assertEquals(0, Launcher.runCommand(ana, "/titulos dar Ana campeao_tenkaichi"));
		// The return is not checked; this grant only sets up the removal below.
		Launcher.runCommand(staff, "/titulos dar Ana campeao_tenkaichi");
		assertEquals(1, Launcher.runCommand(staff, "/titulos tirar Ana campeao_tenkaichi"), Palco.falas(staff));
		assertFalse(lista(ana).contains("Tenkaichi Budokai Champion"), Palco.falas(ana));
	}
}
