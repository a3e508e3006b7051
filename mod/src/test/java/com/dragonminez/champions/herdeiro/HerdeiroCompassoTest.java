package com.dragonminez.champions.herdeiro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The Angel's rhythm bar: once idle past the grace, it loses one level per decay step. */
class HerdeiroCompassoTest {

	@Test
	void anIdleBarLosesOneLevelPerStepNotOnEveryCall() {
		// The defaults: 3 s of grace, then one level every 2 s.
		HerdeiroConfig.Anjo anjo = new HerdeiroConfig.Anjo();
		HerdeiroRegras.Compasso bar = new HerdeiroRegras.Compasso();
		bar.nivel = 3;
		bar.ultimoGanhoMs = 0;
		bar.decair(3_500, anjo);
		assertEquals(2, bar.nivel);
		bar.decair(3_510, anjo);
		assertEquals(2, bar.nivel);
		bar.decair(5_000, anjo);
		assertEquals(1, bar.nivel);
	}
}
