/*
 * Exercises the /salas room commands on a test server through level-2 players. Rooms are in the
 * dragonminez:arenas dimension. Moves there and back are waited for by ticking up to 200 times
 * until the player's dimension id changes. Commands return 1 on success and 0 on refusal, and
 * replies are read from the chat.
 */
package com.dragonminez.champions.salas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /salas: a player leaves the room he is in and is back where he came from; the staff's lists. */
class SalasJobsTest {

	/**
	 * Gives the player's level dimension key as namespace:path text, for example
	 * minecraft:overworld.
	 */
	private static String dim(ServerPlayer p) {
		return p.m_9236_().m_46472_().m_135782_().toString();
	}

	@Test
	void aPlayerLeavesHisRoomAndIsBackInTheOverworld() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "SalaSaida", 2);
		// Leaving while in no room is refused, and the last message is the fora_de_sala key.
		assertEquals(0, Launcher.runCommand(p, "/salas sair"));
		assertEquals("salas.aviso.fora_de_sala", Palco.ultima(p));

		Launcher.runCommand(p, "/salas ir cidade_avenida");
		// The move is not instant: the loop ends early once the arena dimension is reached, and
		// the assertion after it fails if 200 ticks were not enough.
		for (int i = 0; i < 200 && !dim(p).equals("dragonminez:arenas"); i++) Launcher.tick(server);
		assertEquals("dragonminez:arenas", dim(p));
		assertEquals(1, Launcher.runCommand(p, "/salas ativas"));
		assertTrue(Palco.falas(p).contains("cidade_avenida"), Palco.falas(p));

		assertEquals(1, Launcher.runCommand(p, "/salas sair"));
		for (int i = 0; i < 200 && !dim(p).equals("minecraft:overworld"); i++) Launcher.tick(server);
		assertEquals("minecraft:overworld", dim(p));
	}

	@Test
	void staffListsReloadsAndIsToldWhoIsNotInARoom() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "SalaStaff", 2);
		assertEquals(1, Launcher.runCommand(staff, "/salas listar"));
		assertTrue(Palco.falas(staff).contains(" • cidade_avenida — arena:"), Palco.falas(staff));
		assertEquals(1, Launcher.runCommand(staff, "/salas recarregar"));
		assertTrue(Palco.ultima(staff).startsWith("salas.json lido ("), Palco.ultima(staff));
		// devolver refuses a player who is not in a room; here the staff asks about himself and is
		// told so by name.
		assertEquals(0, Launcher.runCommand(staff, "/salas devolver SalaStaff"));
		assertEquals("SalaStaff não está numa sala", Palco.ultima(staff));
		// importar on cidade_avenida is expected to be refused with 0.
		assertEquals(0, Launcher.runCommand(staff, "/salas importar cidade_avenida"));
	}
}
