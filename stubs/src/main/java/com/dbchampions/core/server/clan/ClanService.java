// Replacement for the core mod's API: clans, their members and each player's clan history.
package com.dbchampions.core.server.clan;

import com.dbchampions.core.api.event.ClanEvent;
import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.CoreSaves;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.common.MinecraftForge;

/**
 * A player without a clan founds one under a free tag and leads it; the leader invites, and an
 * invited player without a clan joins. Each change posts a {@link ClanEvent}. Saved under
 * ./world/championscore/clans.json.
 */
public final class ClanService {
	public static final ClanService INSTANCE = new ClanService();

	private record Membership(UUID clan, long joinedMillis) {
	}

	private final Map<UUID, ClanSnapshot> clans = new ConcurrentHashMap<>();
	private final Map<UUID, Membership> current = new ConcurrentHashMap<>();
	private final Map<UUID, java.util.Set<UUID>> invites = new ConcurrentHashMap<>();

	private ClanService() {
	}

	public synchronized ClanSnapshot byTag(String tag) {
		for (ClanSnapshot c : clans.values()) if (c.tag().equalsIgnoreCase(tag)) return c;
		return null;
	}

	/** Founds a clan led by the player; null when the player has a clan or the tag is taken. */
	public synchronized ClanSnapshot create(UUID leader, String tag, String name) {
		if (leader == null || tag == null || tag.isBlank() || current.containsKey(leader) || byTag(tag) != null) return null;
		long now = System.currentTimeMillis();
		ClanSnapshot c = new ClanSnapshot(UUID.randomUUID(), name == null || name.isBlank() ? tag : name, tag, leader,
				Map.of(leader, "leader"), now);
		clans.put(c.id(), c);
		current.put(leader, new Membership(c.id(), now));
		MinecraftForge.EVENT_BUS.post(new ClanEvent("create", c.id(), leader));
		return c;
	}

	/** The leader invites a player; false when the inviter leads no clan. */
	public synchronized boolean invite(UUID leader, UUID player) {
		ClanSnapshot c = snapshot(clanOf(leader));
		if (c == null || !c.leader().equals(leader) || player == null) return false;
		invites.computeIfAbsent(c.id(), k -> new java.util.HashSet<>()).add(player);
		return true;
	}

	/** An invited player without a clan joins it; false otherwise. */
	public synchronized boolean join(UUID player, String tag) {
		ClanSnapshot c = byTag(tag);
		if (c == null || player == null || current.containsKey(player)
				|| !invites.getOrDefault(c.id(), java.util.Set.of()).contains(player)) return false;
		invites.get(c.id()).remove(player);
		Map<UUID, String> members = new java.util.LinkedHashMap<>(c.members());
		members.put(player, "member");
		clans.put(c.id(), new ClanSnapshot(c.id(), c.name(), c.tag(), c.leader(), members, c.createdMillis()));
		current.put(player, new Membership(c.id(), System.currentTimeMillis()));
		MinecraftForge.EVENT_BUS.post(new ClanEvent("join", c.id(), player));
		return true;
	}

	private record Saved(Map<UUID, ClanSnapshot> clans, Map<UUID, Membership> current) {
	}

	public CoreSaves.Store store() {
		return new CoreSaves.Store() {
			@Override
			public JsonElement save() {
				synchronized (ClanService.this) {
					return CoreSaves.GSON.toJsonTree(new Saved(clans, current));
				}
			}

			@Override
			public void load(JsonElement saved) {
				Saved s = saved == null ? new Saved(null, null) : CoreSaves.GSON.fromJson(saved, Saved.class);
				synchronized (ClanService.this) {
					clans.clear();
					current.clear();
					invites.clear();
					if (s.clans() != null) s.clans().forEach((id, c) -> clans.put(id, new ClanSnapshot(c.id(), c.name(),
							c.tag(), c.leader(), c.members() == null ? Map.of() : c.members(), c.createdMillis())));
					if (s.current() != null) current.putAll(s.current());
				}
			}
		};
	}

	public ClanSnapshot snapshot(UUID clan) {
		return clan == null ? null : clans.get(clan);
	}

	public UUID clanOf(UUID player) {
		Membership m = player == null ? null : current.get(player);
		return m == null ? null : m.clan();
	}

	/** Seconds since the player joined the current clan; -1 without a clan. */
	public long memberSinceSeconds(UUID player) {
		Membership m = player == null ? null : current.get(player);
		return m == null ? -1L : (System.currentTimeMillis() - m.joinedMillis()) / 1000L;
	}

	/** Clans the player was in within the last {@code seconds}: no one leaves a clan, so his current one. */
	public List<UUID> recentClans(UUID player, long seconds) {
		UUID clan = clanOf(player);
		return clan == null ? List.of() : List.of(clan);
	}
}
