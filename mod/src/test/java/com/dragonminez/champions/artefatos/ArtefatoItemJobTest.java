/*
 * Checks that a piece withdrawn from an artefact bag becomes an inventory item and that depositing
 * that item brings the same piece back. Depositing a saved copy afterwards adds nothing to the bag
 * but one entry to quarentena, and still empties the slot. Actions reach the server as
 * ArtefatosAcaoC2S messages sent as the owner.
 */
package com.dragonminez.champions.artefatos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.artefatos.net.ArtefatosAcaoC2S;
import com.dragonminez.common.network.NetworkHandler;

import host.Launcher;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A piece withdrawn from the bag lives as an item and goes back in; a copy of that item is quarantined, never a second piece. */
class ArtefatoItemJobTest {

	private static void acao(ServerPlayer p, int acao, String peca, String arg) {
		// revisao is read from the account right before each send, so every action carries the
		// current revision.
		NetworkHandler.sendToServer(new ArtefatosAcaoC2S((byte) acao, peca, arg, ArtefatosConta.ler(p).revisao));
	}

	@Test
	void aWithdrawnPieceReturnsButItsCopyIsQuarantined() {
		ServerPlayer dono = Palco.jogador(Palco.servidor(), "Ourives", 2);
		Palco.remetente(dono);
		// Grants one comum piece of set padrao for slot peca; its id is then the first bag entry.
		assertEquals(1, Launcher.runCommand(dono, "/artefatosadmin dar Ourives padrao peca comum 1"), Palco.falas(dono));
		String peca = ArtefatosConta.ler(dono).bolsa.get(0).id;

		acao(dono, ArtefatosIds.ACAO_RETIRAR, peca, "");
		assertTrue(ArtefatosConta.ler(dono).bolsa.isEmpty());
		int slot = -1;
		// Scans slots 0 to 35 and stops at the first that holds an artefact item.
		for (int i = 0; i < 36 && slot < 0; i++) if (ArtefatoItem.eArtefato(dono.m_150109_().m_8020_(i))) slot = i;
		assertTrue(slot >= 0, "the piece did not come out as an item");
		// The stack is copied before the deposit so the same item can be put back later as a
		// duplicate.
		ItemStack copia = dono.m_150109_().m_8020_(slot).m_41777_();

		acao(dono, ArtefatosIds.ACAO_DEPOSITAR, peca, Integer.toString(slot));
		assertEquals(peca, ArtefatosConta.ler(dono).bolsa.get(0).id);
		assertTrue(dono.m_150109_().m_8020_(slot).m_41619_());

		dono.m_150109_().m_6836_(slot, copia);
		// Same piece id and slot as the first deposit, but that piece is already back in the bag.
		acao(dono, ArtefatosIds.ACAO_DEPOSITAR, peca, Integer.toString(slot));
		assertEquals(1, ArtefatosConta.ler(dono).bolsa.size());
		assertEquals(1, ArtefatosConta.ler(dono).quarentena.size());
		// The copy is also taken from the slot, so the duplicate does not stay in the inventory.
		assertTrue(dono.m_150109_().m_8020_(slot).m_41619_());
	}
}
