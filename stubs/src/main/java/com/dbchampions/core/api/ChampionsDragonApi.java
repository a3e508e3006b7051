// Replacement for the core mod's API: the dragon cycle's hooks, wishes, rewards and travel rules.
package com.dbchampions.core.api;

import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.dragon.DragonBoons;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dbchampions.core.server.dragon.DragonCycleService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ChampionsDragonApi {
	/** How a grant or credit went: APPLIED is final; RETRY and UNCERTAIN are tried again; REFUSED is not. */
	public enum Delivery {
		APPLIED, RETRY, UNCERTAIN, REFUSED
	}

	/** A step of a set's cycle: "phase", "picked", "ritual_started", "ritual_forced", "wish_confirmed". */
	public record Event(String type, String set) {
	}

	/** What the game side provides for the cycle. */
	public interface Integration {
		String formatAmount(String amount);

		boolean supportsEffect(String effect);

		ItemStack sphere(String set, int star);

		void radar(ServerPlayer player, String set, List<DragonCycle.Position> balls);

		void presentation(ServerPlayer player, String phase, DragonCycle.Ritual ritual, long now);

		String eligible(DragonCycle.Grant grant);

		void delivered(DragonCycle.Grant grant);

		Delivery grant(DragonCycle.Grant grant);
	}

	/** A provider for one wish effect. */
	public interface WishProvider {
		String eligible(DragonCycle.Grant grant);

		Delivery grant(DragonCycle.Grant grant);
	}

	public interface WorldPolicy {
		boolean spawnAllowed(ServerLevel level, BlockPos pos);
	}

	public interface Rewards {
		Delivery credit(UUID operation, UUID player, String resource, String amount);
	}

	private static volatile Integration integration;
	private static final Map<String, WishProvider> PROVIDERS = new LinkedHashMap<>();
	private static final List<Consumer<Event>> LISTENERS = new CopyOnWriteArrayList<>();
	private static final Set<UUID> CREDITED = new HashSet<>();

	/** Credits go to the resource ledger, once per operation: an operation counts as credited once its credit went in. */
	private static final Rewards LEDGER_REWARDS = (operation, player, resource, amount) -> {
		long value;
		try {
			value = Long.parseLong(amount == null ? "0" : amount.trim());
		} catch (NumberFormatException bad) {
			return Delivery.REFUSED;
		}
		synchronized (CREDITED) {
			if (operation != null && CREDITED.contains(operation)) return Delivery.APPLIED;
			if (!ChampionsResourceBridgeApi.credit(player, resource, value)) return Delivery.REFUSED;
			if (operation != null) CREDITED.add(operation);
			return Delivery.APPLIED;
		}
	};

	/** Spawns are allowed outside base core areas. */
	private static final WorldPolicy CORE_AREAS = (level, pos) ->
			!ChampionsBaseCoreApi.isProtected(level.m_46472_().m_135782_().toString(), pos);

	private ChampionsDragonApi() {
	}

	public static void integration(Integration value) {
		integration = value;
	}

	public static Integration integrationOrNull() {
		return integration;
	}

	public static synchronized void registerWishEffect(String effect, WishProvider provider) {
		if (effect == null || provider == null) throw new IllegalArgumentException("wish provider");
		PROVIDERS.put(effect, provider);
	}

	public static synchronized boolean unregisterWishEffect(String effect, WishProvider provider) {
		return PROVIDERS.remove(effect, provider);
	}

	/** Drops the integration, the wish providers and the listeners (server stop). */
	public static synchronized void clear() {
		integration = null;
		PROVIDERS.clear();
		LISTENERS.clear();
	}

	public static AutoCloseable listen(Consumer<Event> listener) {
		LISTENERS.add(listener);
		return () -> LISTENERS.remove(listener);
	}

	public static void emit(Event event) {
		for (Consumer<Event> l : LISTENERS) {
			try {
				l.accept(event);
			} catch (RuntimeException ignored) {
				// a listener's failure stays with that listener
			}
		}
	}

	public static DragonCycle.State snapshot(String set) {
		return DragonCycleService.INSTANCE.snapshot(set);
	}

	public static List<DragonCycleService.Shrine> shrines() {
		return DragonCycleService.INSTANCE.shrines();
	}

	public static Rewards rewards() {
		return LEDGER_REWARDS;
	}

	public static WorldPolicy worldPolicy() {
		return CORE_AREAS;
	}

	/**
	 * The wishes a summoner may pick: those of the wish table (./config/championscore/dragon.json)
	 * whose effect has a provider, is supported by the game, or is a boon (training, clan_tp).
	 */
	public static synchronized List<DragonCycle.Wish> wishes() {
		List<DragonCycle.Wish> out = new ArrayList<>();
		Integration i = integration;
		for (DragonCycle.Wish w : DragonCycleService.INSTANCE.config().wishes()) {
			String effect = w.effect();
			if (PROVIDERS.containsKey(effect) || i != null && i.supportsEffect(effect)
					|| effect.equals("training") || effect.equals("clan_tp")) out.add(w);
		}
		return out;
	}

	/** "success" or the reason the grant cannot be made now. */
	public static String eligible(DragonCycle.Grant grant) {
		WishProvider p;
		synchronized (ChampionsDragonApi.class) {
			p = PROVIDERS.get(grant.wish().effect());
		}
		if (p != null) return p.eligible(grant);
		Integration i = integration;
		if (i != null && i.supportsEffect(grant.wish().effect())) return i.eligible(grant);
		return DragonBoons.INSTANCE.eligible(grant);
	}

	/** Delivers a grant through its provider; the game is told of each applied one. */
	public static Delivery deliver(DragonCycle.Grant grant) {
		WishProvider p;
		synchronized (ChampionsDragonApi.class) {
			p = PROVIDERS.get(grant.wish().effect());
		}
		Integration i = integration;
		Delivery d = p != null ? p.grant(grant)
				: i != null && i.supportsEffect(grant.wish().effect()) ? i.grant(grant)
				: DragonBoons.INSTANCE.grant(grant);
		if (d == Delivery.APPLIED && i != null) i.delivered(grant);
		return d;
	}

	/** {min, max} of a wish's amount under key (params "&lt;key&gt;_min"/"&lt;key&gt;_max"), or null. */
	public static long[] zeniRange(DragonCycle.Wish wish, String key) {
		if (wish == null || wish.params() == null) return null;
		String min = wish.params().get(key + "_min"), max = wish.params().get(key + "_max");
		if (min == null || max == null) return null;
		try {
			long a = Long.parseLong(min), b = Long.parseLong(max);
			return new long[]{Math.min(a, b), Math.max(a, b)};
		} catch (NumberFormatException bad) {
			return null;
		}
	}

	/** A value in [min, max] fixed by the seed and key, so a retry rolls the same. */
	public static long rollZeni(long min, long max, UUID seed, String key) {
		if (max <= min) return min;
		long h = UUID.nameUUIDFromBytes((seed + ":" + key).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
		return min + Math.floorMod(h, max - min + 1);
	}

	/** The largest active clan_tp boon of the player's clan; 1 without one. */
	public static double clanTpMultiplier(UUID player) {
		UUID clan = ClanService.INSTANCE.clanOf(player);
		double m = 1.0;
		if (clan == null) return m;
		for (DragonBoons.Boon b : DragonBoons.INSTANCE.active()) {
			if ("clan_tp".equals(b.kind()) && clan.equals(b.clan())) m = Math.max(m, b.multiplier());
		}
		return m;
	}

	/** A ball carrier may not travel. */
	public static boolean canTravel(ServerPlayer player) {
		return player == null || !DragonCycleService.INSTANCE.carrying(player.m_20148_());
	}

	/** Refuses (and tells the player) when a ball carrier tries to teleport. */
	public static boolean refuseTravel(ServerPlayer player) {
		if (canTravel(player)) return false;
		player.m_5661_(message(player, "championscore.dragon.teleport_refused"), true);
		return true;
	}

	public static Component message(ServerPlayer player, String key) {
		return Component.m_237115_(key);
	}

	/** The set's variant of a message key: earth keeps the key, other planets add their name. */
	public static String setKey(String planet, String key) {
		return planet == null || planet.equals("earth") ? key : key + "." + planet;
	}
}
