package com.dragonminez.common.network.C2S.guard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared throttle for toggle, click-to-gain and one-shot packets: a per-player, per-action
 * token bucket. Normal tapping stays within the bursts below; a flood is bounded to
 * burst + rate × elapsed.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ToggleThrottle {

	// --- Shared profiles ---

	/** One-shot toggles. */
	public static final int BURST_TOGGLE = 8;
	/**
	 * Eight taps at once, then one every 250 ms. Twenty presses within one second let about 8 + 4
	 * = 12 through.
	 */
	public static final double RATE_TOGGLE = 4.0;

	/** Click-to-gain actions: roomier for a fast click cadence, still bounded. */
	public static final int BURST_CLICK = 16;
	public static final double RATE_CLICK = 8.0;

	/** Analog scroll ticks: wide burst so a fast scroll is not cut off. */
	public static final int BURST_SCROLL = 40;
	public static final double RATE_SCROLL = 20.0;

	/** Rare one-time actions: one press plus about one more every 2s. */
	public static final int BURST_WORLD = 2;
	public static final double RATE_WORLD = 0.5;

	/**
	 * Both levels use ConcurrentHashMap, so computeIfAbsent creates at most one bucket per player
	 * and key.
	 */
	private static final Map<UUID, Map<String, Bucket>> BUCKETS = new ConcurrentHashMap<>();

	private ToggleThrottle() {
	}

	/** Token bucket keyed per action; a {@code burst} below 1 is treated as 1. */
	public static boolean allow(ServerPlayer player, String key, int burst, double ratePerSecond) {
		if (player == null || key == null) return false;
		Bucket b = BUCKETS.computeIfAbsent(player.m_20148_(), id -> new ConcurrentHashMap<>())
				.computeIfAbsent(key, k -> new Bucket(burst));
		return b.take(System.nanoTime(), burst, ratePerSecond);
	}

	/** One token bucket; synchronized so concurrent callers cannot lose a refill. */
	static final class Bucket {
		private double tokens;
		private long last = Long.MIN_VALUE;

		Bucket(int burst) {
			this.tokens = Math.max(1, burst); // a fresh key starts FULL: the first toggle is free
		}

		synchronized boolean take(long nowNanos, int burst, double ratePerSecond) {
			double cap = Math.max(1, burst);
			// A refill needs an earlier take and a clock that moved forward. An equal or earlier
			// nanoTime adds nothing.
			if (last != Long.MIN_VALUE && nowNanos > last) {
				// For example, 0.5 s at RATE_TOGGLE 4.0 adds 2 tokens, capped at the burst. A
				// negative rate counts as 0.
				double refill = (nowNanos - last) / 1_000_000_000.0 * Math.max(0.0, ratePerSecond);
				tokens = Math.min(cap, tokens + refill);
			}
			// last never moves backward, so a stale timestamp cannot earn a refill on a later
			// call.
			last = Math.max(last, nowNanos);
			// Fractional tokens carry over. At 0.75 the call is refused until the balance reaches
			// 1.
			if (tokens < 1.0) return false;
			tokens -= 1.0;
			return true;
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// After the next login every bucket starts full again.
		BUCKETS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		BUCKETS.clear();
	}
}
