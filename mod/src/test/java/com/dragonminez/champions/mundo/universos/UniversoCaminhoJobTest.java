/*
 * Drives the universes page with the action message a client would send, always sent as the test
 * player. A path pick made before the player passes the gate is ignored. A staff command then
 * moves him to stage 1, and he joins the first universe on offer, which the staff view confirms.
 * After the pause between picks, the same path request takes effect, and the path is reset at the
 * end.
 */
package com.dragonminez.champions.mundo.universos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.mundo.rede.MundoAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The universes page: a player past the gate joins an offered universe, then picks a path in it. */
class UniversoCaminhoJobTest {

	/**
	 * Sets p as the sender first so that the MundoAcaoC2S sent next, on the "universos" page, is
	 * handled as coming from p.
	 */
	private static void clicar(ServerPlayer p, String acao, String arg) {
		Palco.remetente(p);
		NetworkHandler.sendToServer(new MundoAcaoC2S("universos", acao, arg));
	}

	@Test
	void anOfferedUniverseIsJoinedThenAPathChosen() throws InterruptedException {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "UniversoStaff", 2);
		ServerPlayer p = Palco.jogador(server, "Viajante", 0);
		clicar(p, "caminho", "anjo");
		// An empty path shows the request was refused while the player was still before the gate.
		assertEquals("", CandidaturaServico.caminhoDe(p.m_20148_()));
		// A return of 1 means the command succeeded; on failure the staff's messages are printed
		// to explain why.
		assertEquals(1, Launcher.runCommand(staff, "/admmundo legado estagio Viajante 1"), Palco.falas(staff));
		// Takes the first offered universe; an empty offer list would throw here and fail the
		// test.
		int u = UniversoServico.ofertas().get(0);
		Thread.sleep(150);
		clicar(p, "escolher", String.valueOf(u));
		Launcher.runCommand(staff, "/admmundo universos Viajante ver");
		// With u = 7 the staff line must begin "Viajante: universo=7".
		assertTrue(Palco.ultima(staff).startsWith("Viajante: universo=" + u), Palco.ultima(staff));

		// Trades between picks wait three seconds.
		Thread.sleep(3100);
		clicar(p, "caminho", "anjo");
		// The request that was refused before the gate now sets the path.
		assertEquals("anjo", CandidaturaServico.caminhoDe(p.m_20148_()));
		Launcher.runCommand(staff, "/admmundo caminho resetar Viajante");
	}
}
