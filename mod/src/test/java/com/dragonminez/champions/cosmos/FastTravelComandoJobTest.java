/*
 * Runs /dmzviagem liberar, lista and bloquear as a level-2 player on a level-0 player, where 1
 * means done and 0 refused.
 */
package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Interplanetary fast travel's admin command: bodies unlocked, listed and locked again per player. */
class FastTravelComandoJobTest {

	/**
	 * First body landable both by its own flag and by its kind; orElseThrow fails the test if
	 * there is none.
	 */
	private static String corpo() {
		return ChampionsCosmosService.definitions().stream()
			.filter(d -> d.landable() && d.kind().landable()).map(d -> d.id().toString()).findFirst().orElseThrow();
	}

	@Test
	void aBodyIsUnlockedListedAndLocked() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		Palco.jogador(server, "Viajante", 0);
		String corpo = corpo();
		assertEquals(1, Launcher.runCommand(staff, "/dmzviagem liberar Viajante " + corpo), Palco.falas(staff));
		// Unlocking the same body again returns 0.
		assertEquals(0, Launcher.runCommand(staff, "/dmzviagem liberar Viajante " + corpo), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzviagem lista Viajante"), Palco.falas(staff));
		assertTrue(Palco.ultima(staff).contains(corpo), Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(staff, "/dmzviagem bloquear Viajante " + corpo), Palco.falas(staff));
		// With its only body locked again, the list returns 0.
		assertEquals(0, Launcher.runCommand(staff, "/dmzviagem lista Viajante"));
		// An unknown body id is refused.
		assertEquals(0, Launcher.runCommand(staff, "/dmzviagem liberar Viajante dragonminez:nada_aqui"));
	}
}
