// Replacement for the core mod's API: clans, their members and each player's clan history.
package com.dbchampions.core.server.clan;

import com.dbchampions.core.api.event.ClanEvent;
import com.dbchampions.core.api.model.ClanSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.common.MinecraftForge;

/** Each change posts a {@link ClanEvent} on the Forge bus. */
public final class ClanService {
	public static final ClanService INSTANCE = new ClanService();

	private record Membership(UUID clan, long joinedMillis, long leftMillis) {
	}

	private final Map<UUID, ClanSnapshot> clans = new ConcurrentHashMap<>();
	private final Map<UUID, Membership> current = new ConcurrentHashMap<>();
	private final Map<UUID, List<Membership>> history = new ConcurrentHashMap<>();

	private ClanService() {
	}

	public synchronized ClanSnapshot create(String name, String tag, UUID leader) {
		if (name == null || name.isBlank() || leader == null || current.containsKey(leader)) return null;
		for (ClanSnapshot c : clans.values()) {
			if (c.name().equalsIgnoreCase(name) || tag != null && tag.equalsIgnoreCase(c.tag())) return null;
		}
		UUID id = UUID.randomUUID();
		Map<UUID, String> members = new LinkedHashMap<>();
		members.put(leader, "leader");
		ClanSnapshot clan = new ClanSnapshot(id, name, tag == null ? "" : tag, leader, members, System.currentTimeMillis());
		clans.put(id, clan);
		current.put(leader, new Membership(id, System.currentTimeMillis(), 0L));
		MinecraftForge.EVENT_BUS.post(new ClanEvent("create", id, leader));
		return clan;
	}

	public synchronized boolean join(UUID clan, UUID player) {
		ClanSnapshot c = clan == null ? null : clans.get(clan);
		if (c == null || player == null || current.containsKey(player)) return false;
		Map<UUID, String> members = new LinkedHashMap<>(c.members());
		members.put(player, "member");
		clans.put(clan, new ClanSnapshot(c.id(), c.name(), c.tag(), c.leader(), members, c.createdMillis()));
		current.put(player, new Membership(clan, System.currentTimeMillis(), 0L));
		MinecraftForge.EVENT_BUS.post(new ClanEvent("join", clan, player));
		return true;
	}

	public synchronized boolean leave(UUID player) {
		Membership m = player == null ? null : current.remove(player);
		if (m == null) return false;
		history.computeIfAbsent(player, k -> new ArrayList<>())
				.add(new Membership(m.clan(), m.joinedMillis(), System.currentTimeMillis()));
		ClanSnapshot c = clans.get(m.clan());
		if (c != null) {
			Map<UUID, String> members = new LinkedHashMap<>(c.members());
			members.remove(player);
			if (members.isEmpty()) clans.remove(c.id());
			else clans.put(c.id(), new ClanSnapshot(c.id(), c.name(), c.tag(),
					player.equals(c.leader()) ? members.keySet().iterator().next() : c.leader(), members,
					c.createdMillis()));
		}
		MinecraftForge.EVENT_BUS.post(new ClanEvent("leave", m.clan(), player));
		return true;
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
