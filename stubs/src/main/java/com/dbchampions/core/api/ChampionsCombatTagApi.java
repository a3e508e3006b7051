// Replacement for the core mod's API: combat tags that last until untagged or run out.
package com.dbchampions.core.api;

import com.dbchampions.core.server.ChampionsCoreServer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsCombatTagApi {
	/** How long a tag lasts, in seconds, unless renewed or removed. */
	public static final long TAG_SECONDS = Long.getLong("championscore.combattag.seconds", 15L);
	private static final Map<UUID, Long> UNTIL = new ConcurrentHashMap<>();

	private ChampionsCombatTagApi() {
	}

	/** The tags and when each runs out, saved under ./world/championscore/combattags.json. */
	public static com.dbchampions.core.server.CoreSaves.Store store() {
		return new com.dbchampions.core.server.CoreSaves.Store() {
			@Override
			public com.google.gson.JsonElement save() {
				return com.dbchampions.core.server.CoreSaves.GSON.toJsonTree(Map.copyOf(UNTIL));
			}

			@Override
			public void load(com.google.gson.JsonElement saved) {
				UNTIL.clear();
				if (saved == null) return;
				Map<UUID, Long> in = com.dbchampions.core.server.CoreSaves.GSON.fromJson(saved,
						new com.google.gson.reflect.TypeToken<Map<UUID, Long>>() { }.getType());
				if (in != null) UNTIL.putAll(in);
			}
		};
	}

	private static UUID parse(String id) {
		if (id == null) return null;
		try {
			return UUID.fromString(id);
		} catch (IllegalArgumentException notUuid) {
			// A player name: resolved through the running server's player list.
			ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
			ServerPlayer p = core == null ? null : core.server().m_6846_().m_11255_(id);
			return p == null ? null : p.m_20148_();
		}
	}

	public static void tag(UUID player) {
		if (player != null) UNTIL.put(player, System.currentTimeMillis() + TAG_SECONDS * 1000L);
	}

	public static void tag(String player) {
		tag(parse(player));
	}

	public static boolean untag(UUID player) {
		return player != null && UNTIL.remove(player) != null;
	}

	public static boolean untag(String player) {
		return untag(parse(player));
	}

	public static boolean isTagged(UUID player) {
		return remainingMillis(player) > 0L;
	}

	public static boolean isTagged(String player) {
		return isTagged(parse(player));
	}

	private static long remainingMillis(UUID player) {
		if (player == null) return 0L;
		Long until = UNTIL.get(player);
		if (until == null) return 0L;
		long left = until - System.currentTimeMillis();
		if (left <= 0L) UNTIL.remove(player, until);
		return Math.max(0L, left);
	}

	public static long remainingSeconds(UUID player) {
		return (remainingMillis(player) + 999L) / 1000L;
	}

	public static long remainingSeconds(String player) {
		return remainingSeconds(parse(player));
	}
}
