/*
 * Checks the notice bus in ChampionsAvisosApi. A listener registered under an id with a type
 * pattern gets only the notices that match, and only once the server has ticked. Stopping an id
 * ends delivery. Both tests append to the shared ouvidos list. The AfterEach hook unregisters both
 * ids, so a test that fails midway leaves no listener behind for the next one.
 */
package com.dragonminez.champions.avisos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The notice bus: a listener subscribed with a type filter gets the ranked queue's notice on the next tick. */
class AvisosJobTest {

	/**
	 * JUnit 5 makes a new test instance per method by default, so this list starts empty in each
	 * test.
	 */
	private final List<String> ouvidos = new ArrayList<>();

	@AfterEach
	void parar() {
		ChampionsAvisosApi.parar("teste.fila");
		ChampionsAvisosApi.parar("teste.outro");
	}

	@Test
	void aFilteredListenerGetsTheQueueNoticeOnTheNextTick() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer eva = Palco.jogador(server, "Eva", 0);
		// ouvir returns an empty string on success. The second listener's "divino.*" filter must
		// not match the queue notice, otherwise an "errado" entry lands in the list and the exact
		// list check after the tick fails.
		assertEquals("", ChampionsAvisosApi.ouvir("teste.fila", "ranqueada.fila.*", a -> ouvidos.add(a.tipo() + " " + a.nome())));
		assertEquals("", ChampionsAvisosApi.ouvir("teste.outro", "divino.*", a -> ouvidos.add("errado " + a.tipo())));
		Launcher.runCommand(staff, "/admranq liberar Eva");
		assertEquals(1, Launcher.runCommand(eva, "/ranqueada entrar solo"), Palco.falas(eva));
		// Delivery waits for a tick: right after the join command succeeds, nothing has been heard
		// yet.
		assertTrue(ouvidos.isEmpty(), String.valueOf(ouvidos));
		Palco.ticks(server, 1);
		assertEquals(List.of("ranqueada.fila.entrou Eva"), ouvidos);
		// Eva leaves the queue so she is not still queued when later tests run on the same server.
		Launcher.runCommand(eva, "/ranqueada sair");
	}

	@Test
	void aStoppedListenerHearsNothingMore() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "Staff", 2);
		ServerPlayer eva = Palco.jogador(server, "Eva", 0);
		ChampionsAvisosApi.ouvir("teste.fila", "ranqueada.*", a -> ouvidos.add(a.tipo()));
		assertTrue(ChampionsAvisosApi.parar("teste.fila"));
		// A second stop of the same id returns false, which shows the first call really removed
		// the listener.
		assertFalse(ChampionsAvisosApi.parar("teste.fila"));
		Launcher.runCommand(staff, "/admranq liberar Eva");
		Launcher.runCommand(eva, "/ranqueada entrar solo");
		Palco.ticks(server, 1);
		assertTrue(ouvidos.isEmpty(), String.valueOf(ouvidos));
		Launcher.runCommand(eva, "/ranqueada sair");
	}
}
