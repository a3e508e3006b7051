/*
 * Runs /arenas commands as Palco players, passing 2 for the staff players and 0 for the author,
 * and checks the results. The tool command puts the marker item in the inventory. Going to slot 0
 * fails until bypass is switched on, and then it lands in the arenas dimension. A community draft
 * is refused for a player who lacks the required saga, and no draft is stored. A command result of
 * 1 means success and 0 means refusal.
 */
package com.dragonminez.champions.arenas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.servidor.edicao.RascunhosServico;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The arenas: the marker tool, a slot visited only with the protection bypassed, a community draft refused before the required saga. */
class ArenasJobsTest {

	@Test
	void theToolCommandGivesTheMarker() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ArenaTool", 2);
		assertEquals(1, Launcher.runCommand(staff, "/arenas ferramenta"));
		// The inventory check compares against a fresh stack of the registered marker item.
		assertTrue(staff.m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(ArenasRegistro.MARCADOR.get())));
	}

	@Test
	void aSlotIsVisitedOnlyWithTheBypassOn() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "ArenaVisit", 2);
		// Without bypass the command returns 0, and the last reply carries the precisa_bypass key.
		assertEquals(0, Launcher.runCommand(staff, "/arenas ir 0"));
		assertTrue(Palco.ultima(staff).contains("arenas.cmd.precisa_bypass"), Palco.ultima(staff));
		assertEquals(1, Launcher.runCommand(staff, "/arenas bypass"));
		assertEquals(1, Launcher.runCommand(staff, "/arenas ir 0"));
		assertEquals(ChampionsArenasApi.DIMENSAO, staff.m_9236_().m_46472_());
		// Bypass is a toggle, so this second call switches it off again.
		Launcher.runCommand(staff, "/arenas bypass");
	}

	@Test
	void aPlayerWhoHasNotFinishedTheRequiredSagaIsRefusedADraft() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer autor = Palco.jogador(server, "ArenaAuthor", 0);
		assertEquals(0, Launcher.runCommand(autor, "/arenas minha nova Torre do Teste"));
		assertTrue(Palco.ultima(autor).startsWith("arenas.comunidade.recusa.saga"), Palco.ultima(autor));
		// After the refusal, no draft is stored under the author's UUID.
		assertNull(RascunhosServico.de(autor.m_20148_()));
	}
}
