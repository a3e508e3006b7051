package com.dragonminez.common.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player, per-action limit on client requests: one accepted request per window. Callers pass
 * the clock and the window in the same unit (System.nanoTime() with nanoseconds, or
 * System.currentTimeMillis() with milliseconds), each action under its own key.
 */
public final class PacketRateLimiter {

	/** Last accepted time per player and key. */
	private static final Map<UUID, Map<String, Long>> LAST = new ConcurrentHashMap<>();

	private PacketRateLimiter() {}

	/**
	 * True when at least {@code interval} has passed since the last accepted request of this player
	 * under {@code key} (or there was none); the request is then recorded. A refused request is
	 * dropped and does not move the window.
	 */
	public static boolean allow(UUID player, String key, long now, long interval) {
		if (player == null || key == null) return false;
		Map<String, Long> perKey = LAST.computeIfAbsent(player, ignored -> new ConcurrentHashMap<>());
		boolean[] allowed = {false};
		perKey.compute(key, (k, last) -> {
			if (last == null || now - last >= interval) {
				allowed[0] = true;
				return now;
			}
			return last;
		});
		return allowed[0];
	}
}
