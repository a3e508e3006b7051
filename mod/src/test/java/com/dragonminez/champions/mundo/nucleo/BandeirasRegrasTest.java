package com.dragonminez.champions.mundo.nucleo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Band rewards: a reward list left out of the config pays 0 for that currency. */
class BandeirasRegrasTest {

	@Test
	void aMissingRewardListPaysNothingForItsCurrency() {
		assertArrayEquals(new int[]{0, 5, 0, 0},
				BandeirasRegras.premio(1, false, false, null, List.of(5), null, null, 0.0, 1));
	}
}
