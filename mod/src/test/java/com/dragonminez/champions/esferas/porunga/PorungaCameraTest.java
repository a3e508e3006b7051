package com.dragonminez.champions.esferas.porunga;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Without the camera file the single fallback plan serves every player, not only the summoner. */
class PorungaCameraTest {

	@Test
	void aNonSummonerGetsTheFallbackPlan() {
		PorungaCamera.recarregar();
		int plano = PorungaCamera.plano(10f, false);
		assertEquals(70f, PorungaCamera.fov(plano, 10f));
		PorungaCamera.recarregar();
	}
}
