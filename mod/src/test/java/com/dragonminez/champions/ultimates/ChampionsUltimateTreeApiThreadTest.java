package com.dragonminez.champions.ultimates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.ultimates.ChampionsUltimateTreeApi;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The tree's editing calls: one made off the server thread is refused and leaves the tree as it was. */
class ChampionsUltimateTreeApiThreadTest {

	@Test
	void aCostSetOffTheServerThreadChangesNothing() throws Exception {
		Palco.servidor();
		int custo = ChampionsUltimateTreeApi.costOf("calmaria_ultimate");
		int outro = custo == 7 ? 8 : 7;
		boolean feito = CompletableFuture.supplyAsync(() -> ChampionsUltimateTreeApi.setCost("calmaria_ultimate", outro)).get();
		assertFalse(feito);
		assertEquals("not on the server thread", ChampionsUltimateTreeApi.lastError());
		assertEquals(custo, ChampionsUltimateTreeApi.costOf("calmaria_ultimate"));
	}
}
