/*
 * Runs the artefact screen's actions as messages from the owner on one granted piece. Equipping
 * moves the piece from the bag into slot peca, and unequipping returns it. With the lock set by
 * argument 1, a dismantle leaves the bag unchanged. After unlocking with 0, the dismantle empties
 * the bag and raises fragmentos.
 */
package com.dragonminez.champions.artefatos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.artefatos.net.ArtefatosAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The artifacts screen's buttons: a granted piece is equipped, taken off, locked against dismantling, then dismantled. */
class ArtefatosAcoesJobTest {

	private static void acao(ServerPlayer p, int acao, String peca, String arg) {
		// revisao is read right before each send, so every action carries the account's current
		// revision.
		NetworkHandler.sendToServer(new ArtefatosAcaoC2S((byte) acao, peca, arg, ArtefatosConta.ler(p).revisao));
	}

	@Test
	void aPieceIsEquippedTakenOffLockedAndDismantled() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer dono = Palco.jogador(server, "Colecionador", 2);
		Palco.remetente(dono);
		assertEquals(1, Launcher.runCommand(dono, "/artefatosadmin dar Colecionador padrao peca comum 1"), Palco.falas(dono));
		String peca = ArtefatosConta.ler(dono).bolsa.get(0).id;

		acao(dono, ArtefatosIds.ACAO_EQUIPAR, peca, "");
		// Equipping must both empty the bag and key the piece under its slot name peca.
		assertTrue(ArtefatosConta.ler(dono).bolsa.isEmpty() && ArtefatosConta.ler(dono).slots.containsKey("peca"));
		acao(dono, ArtefatosIds.ACAO_DESEQUIPAR, peca, "");
		assertEquals(peca, ArtefatosConta.ler(dono).bolsa.get(0).id);

		acao(dono, ArtefatosIds.ACAO_BLOQUEAR, peca, "1");
		// The piece is locked, so this dismantle must leave the one piece in the bag.
		acao(dono, ArtefatosIds.ACAO_DESMONTAR, peca, "");
		assertEquals(1, ArtefatosConta.ler(dono).bolsa.size());
		acao(dono, ArtefatosIds.ACAO_BLOQUEAR, peca, "0");
		// Fragment count taken just before the real dismantle, to show that it grows.
		long antes = ArtefatosConta.ler(dono).fragmentos;
		acao(dono, ArtefatosIds.ACAO_DESMONTAR, peca, "");
		assertTrue(ArtefatosConta.ler(dono).bolsa.isEmpty());
		assertTrue(ArtefatosConta.ler(dono).fragmentos > antes);
	}
}
