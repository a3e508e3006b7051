package com.dragonminez.common.network.C2S.guard;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PacketRateLimiter;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Single write path for self-readable appearance/dimension/stat-derived state.
 *
 * <p>Appearance handlers stage the mutation here instead of publishing it directly:
 * <ul>
 *   <li><b>Coalescing:</b> stats snapshot + {@code AppearanceSyncS2C} + optional
 *       {@code refreshDimensions} collapse into at most one wave per player per
 *       {@link #MIN_PUBLISH_INTERVAL_NANOS}; repeated changes collapse to the LAST value.</li>
 *   <li><b>Ordering:</b> the first staged mutation captures the pre-change derived
 *       snapshot, the wave sends the post-change state.</li>
 *   <li><b>Bounded emission:</b> no pending state means no wave.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AppearanceIngress {

	/**
	 * 100 ms, so each player gets at most ten waves a second. A burst of changes inside one window
	 * gives one immediate wave plus one more at the first tick after the window ends.
	 */
	static final long MIN_PUBLISH_INTERVAL_NANOS = 100_000_000L;
	/**
	 * Self-resyncs are limited to one per second, through PacketRateLimiter under their own key.
	 */
	private static final long RESYNC_INTERVAL_NANOS = 1_000_000_000L;

	private static final class Pending {
		StatsEvents.DerivedStatsSnapshot before;
		boolean appearance;
		boolean dimensions;
	}

	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	private static final Map<UUID, Long> LAST_PUBLISH = new HashMap<>();

	private AppearanceIngress() {
	}

	/** Called BEFORE a packet mutates the player — captures the pre-change derived snapshot. */
	public static void beginStatMutation(ServerPlayer player, StatsData data) {
		// Only the first staged mutation sets before. Later ones in the same window keep it, so
		// the wave compares against the state from before the whole burst.
		Pending pending = PENDING.computeIfAbsent(player.m_20148_(), id -> new Pending());
		if (pending.before == null) {
			pending.before = StatsEvents.captureDerivedStats(data);
		}
	}

	/**
	 * Called AFTER a packet mutates pure appearance state; optionally requests a dimension
	 * refresh on the next publish.
	 */
	public static void markAppearance(ServerPlayer player, boolean refreshDimensions) {
		Pending pending = PENDING.computeIfAbsent(player.m_20148_(), id -> new Pending());
		pending.appearance = true;
		// OR-ing keeps an earlier refresh request, so a later call with false cannot cancel it.
		pending.dimensions |= refreshDimensions;
	}

	/** Publishes now or at the next tick boundary, whichever respects the publish interval. */
	public static void publishSoon(ServerPlayer player) {
		long now = System.nanoTime();
		Long last = LAST_PUBLISH.get(player.m_20148_());
		// Inside the window nothing is sent. The pending entry stays, and onServerTick flushes it
		// once the interval has passed.
		if (last == null || now - last >= MIN_PUBLISH_INTERVAL_NANOS) {
			publish(player, now);
		}
	}

	/** Unconditional wave, ignoring the publish interval. */
	public static void publishNow(ServerPlayer player) {
		publish(player, System.nanoTime());
	}

	/** Rate-limited resync of the player's own current appearance. */
	public static boolean resyncSelf(ServerPlayer player) {
		if (!PacketRateLimiter.allow(player.m_20148_(), "f_sec1_appearance_resync", System.nanoTime(),
				RESYNC_INTERVAL_NANOS)) {
			return false;
		}
		NetworkHandler.sendToPlayer(new AppearanceSyncS2C(player), player);
		return true;
	}

	public static void reject(ServerPlayer player, String packet, String reason) {
		// Logging shares the resync limit, so a flood of rejected packets logs at most once per
		// second per player.
		if (resyncSelf(player)) {
			LogUtil.warn(Env.SERVER, "[F-SEC1] Rejected {} from '{}': {}", packet, player.m_36316_().getName(), reason);
		}
	}

	private static void publish(ServerPlayer player, long now) {
		// The pending state is taken out first, so a wave uses it up even when a later step
		// returns early. Nothing is retried.
		Pending pending = PENDING.remove(player.m_20148_());
		if (pending == null) {
			return;
		}
		// The timestamp is recorded before the early returns, so a wave that sends nothing still
		// starts a new interval.
		LAST_PUBLISH.put(player.m_20148_(), now);
		if (player.m_9232_()) {
			return;
		}
		if (pending.dimensions) {
			player.m_6210_();
		}
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) {
			return;
		}
		// A stat wave is sent instead of the appearance-only packet, so the appearance flag is
		// used only when no snapshot was captured.
		if (pending.before != null) {
			StatsEvents.publishStatMutation(player, data, pending.before);
		} else if (pending.appearance) {
			// Appearance without stat mutation needs no stats snapshot.
			NetworkHandler.sendToTrackingEntityAndSelf(new AppearanceSyncS2C(player), player);
		}
	}

	/** Flush driver: publishes every pending player whose interval has elapsed. */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		long now = System.nanoTime();
		Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
		List<ServerPlayer> due = new ArrayList<>();
		while (it.hasNext()) {
			Map.Entry<UUID, Pending> entry = it.next();
			ServerPlayer player = server == null
					? null
					: server.m_6846_().m_11259_(entry.getKey());
			if (player == null) {
				it.remove(); // logged out mid-window
				continue;
			}
			Long last = LAST_PUBLISH.get(entry.getKey());
			if (last != null && now - last < MIN_PUBLISH_INTERVAL_NANOS) {
				continue; // still cooling down — published at a later tick boundary
			}
			due.add(player);
		}
		// publish() removes from PENDING, so it runs after the iteration above.
		for (ServerPlayer player : due) {
			try {
				publish(player, now);
			} catch (RuntimeException failure) {
				// A failing flush must not escape the tick: drop the broken entry and log it.
				PENDING.remove(player.m_20148_());
				LogUtils.getLogger()
						.warn("[F-SEC1] appearance publish failed for {}", player.m_36316_().getName(), failure);
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// LAST_PUBLISH is cleared too, so a player who logs back in publishes on the first
		// publishSoon.
		UUID id = event.getEntity().m_20148_();
		PENDING.remove(id);
		LAST_PUBLISH.remove(id);
	}
}
