package com.dragonminez.common.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** One request per window per player and key; a request inside the window is dropped. */
class PacketRateLimiterTest {

	private static final long WINDOW = 100_000_000L; // the 100 ms reward-choice window, in ns

	@Test
	void requestInsideTheWindowIsDropped() {
		UUID player = UUID.randomUUID();
		long t = 5_000_000_000L;
		assertTrue(PacketRateLimiter.allow(player, "rewardChoice", t, WINDOW));
		assertFalse(PacketRateLimiter.allow(player, "rewardChoice", t + WINDOW - 1, WINDOW));
		// another key and another player are not held back
		assertTrue(PacketRateLimiter.allow(player, "mundo_acao", t + 1, WINDOW));
		assertTrue(PacketRateLimiter.allow(UUID.randomUUID(), "rewardChoice", t + 1, WINDOW));
		// the dropped request did not move the window
		assertTrue(PacketRateLimiter.allow(player, "rewardChoice", t + WINDOW, WINDOW));
	}
}
