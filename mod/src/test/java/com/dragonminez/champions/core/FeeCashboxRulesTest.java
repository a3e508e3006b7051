/*
 * Exercises the fee cashbox directly against the core's resource ledger, with one random player
 * and one operation key, op-1. A charge made before any credit is refused with SALDO. After a
 * credit of 150, the same key charges 100 once. A refund restores the balance once, even when it
 * is asked for twice. After the refund the key no longer charges, and a refund for an unknown
 * transaction fails.
 */
package com.dragonminez.champions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dragonminez.champions.torneio.servidor.CaixaCore;
import com.dragonminez.champions.torneio.servidor.CaixaLumens;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The tournament's fee cashbox over the core's ledger: repeated operations, refusals and refunds. */
class FeeCashboxRulesTest {

	@Test
	void chargesAreIdempotentRefusalsLeaveTheKeyFreeAndRefundsHappenOnce() {
		CaixaCore caixa = new CaixaCore();
		UUID player = UUID.randomUUID();
		assertEquals(CaixaLumens.Resultado.SALDO, caixa.cobrar(player, "lumens", 100, "fee", "op-1").resultado());

		ChampionsResourceBridgeApi.credit(player, "lumens", 150);
		CaixaLumens.Cobranca paid = caixa.cobrar(player, "lumens", 100, "fee", "op-1");
		assertTrue(paid.ok());
		// A repeat of the same key and amount must return the same transaction. The balance check
		// below proves that only one 100 was taken: 150 - 100 = 50.
		assertEquals(paid.transacao(), caixa.cobrar(player, "lumens", 100, "fee", "op-1").transacao());
		assertEquals(50L, ChampionsResourceBridgeApi.balanceOf(player, "lumens"));

		assertTrue(caixa.devolver(paid.transacao(), "lumens"));
		assertTrue(caixa.devolver(paid.transacao(), "lumens"));
		assertEquals(150L, ChampionsResourceBridgeApi.balanceOf(player, "lumens"));
		assertFalse(caixa.cobrar(player, "lumens", 100, "fee", "op-1").ok());
		assertFalse(caixa.devolver(UUID.randomUUID(), "lumens"));
	}
}
