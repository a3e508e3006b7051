// Replacement for the core mod's API: clans, their members and each player's clan history.
package com.dbchampions.core.server.clan;

import com.dbchampions.core.api.model.ClanSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clans are founded and joined through the core's own commands and menus, which no caller
 * reaches; here they are read only, so no clan exists in this replacement.
 */
public final class ClanService {
	public static final ClanService INSTANCE = new ClanService();

	private record Membership(UUID clan, long joinedMillis, long leftMillis) {
	}

	private final Map<UUID, ClanSnapshot> clans = new ConcurrentHashMap<>();
	private final Map<UUID, Membership> current = new ConcurrentHashMap<>();
	private final Map<UUID, List<Membership>> history = new ConcurrentHashMap<>();

	private ClanService() {
	}

	public ClanSnapshot snapshot(UUID clan) {
		return clan == null ? null : clans.get(clan);
	}

	public UUID clanOf(UUID player) {
		Membership m = player == null ? null : current.get(player);
		return m == null ? null : m.clan();
	}

	public Collection<ClanSnapshot> all() {
		return List.copyOf(clans.values());
	}

	/** Seconds since the player joined the current clan; -1 without a clan. */
	public long memberSinceSeconds(UUID player) {
		Membership m = player == null ? null : current.get(player);
		return m == null ? -1L : (System.currentTimeMillis() - m.joinedMillis()) / 1000L;
	}

	/** Clans the player was in within the last {@code seconds}, the current one included. */
	public List<UUID> recentClans(UUID player, long seconds) {
		List<UUID> out = new ArrayList<>();
		if (player == null) return out;
		long since = System.currentTimeMillis() - seconds * 1000L;
		Membership m = current.get(player);
		if (m != null) out.add(m.clan());
		for (Membership old : history.getOrDefault(player, List.of())) {
			if (old.leftMillis() >= since && !out.contains(old.clan())) out.add(old.clan());
		}
		return out;
	}
}
