/*
 * Builds seats for 2 universes and puts holder a in universe 1's hakaishin seat and b in universe
 * 2's. It then migrates with a lookup that maps a to 2 and b to 1, and expects each holder to take
 * the other's seat.
 */
package com.dragonminez.champions.mundo.herdeiro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Scope migration: holders whose universes were swapped trade seats. */
class HerdeiroRegrasTest {

	@Test
	void holdersOfSwappedUniversesTradeSeats() {
		HerdeiroConfig cfg = new HerdeiroConfig();
		HerdeiroDados dados = new HerdeiroDados();
		HerdeiroRegras.garantirCadeiras(dados, cfg, 2);
		dados.cadeiras.get("1:hakaishin").ocupante = "a";
		dados.cadeiras.get("2:hakaishin").ocupante = "b";

		HerdeiroRegras.migrarEscopo(cfg, dados, 2, Map.of("a", 2, "b", 1)::get, 0L);

		assertEquals("2:hakaishin", HerdeiroRegras.cadeiraDe(dados, "a"));
		assertEquals("1:hakaishin", HerdeiroRegras.cadeiraDe(dados, "b"));
	}
}
