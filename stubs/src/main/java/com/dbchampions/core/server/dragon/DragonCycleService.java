// Replacement for the core mod's API: the dragon ball cycle of each set, from the fall to the wish.
package com.dbchampions.core.server.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.api.ChampionsDragonShowApi;
import com.dbchampions.core.server.clan.ClanService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * A set's cycle: the seven balls fall (SURGE), picking one starts the HUNT, whoever holds all
 * seven starts the RITUAL at a shrine, which opens the SELECTION of a wish; the confirmed wish is
 * granted through its provider, and the set rests (REST) until it can fall again (DORMANT). The
 * fall, the pick-up and the ritual are driven by the core's own world events and blocks, which no
 * caller reaches, so in this replacement no set leaves DORMANT; the reads and the wish choice work
 * on whatever state exists.
 */
public final class DragonCycleService {
	public static final DragonCycleService INSTANCE = new DragonCycleService();

	public record Shrine(String id, String set, DragonCycle.Position position) {
	}

	/** Every cycle state kept by the service. */
	public final class Repository {
		public List<DragonCycle.State> all() {
			synchronized (DragonCycleService.this) {
				return List.copyOf(states.values());
			}
		}
	}

	/**
	 * Treasure caches granted by a wish (plain stand-in: a cache is recorded with its grant and
	 * dimension; nothing is placed in the world).
	 */
	public static final class Treasures {
		private final Map<UUID, String> begun = new LinkedHashMap<>();

		public synchronized ChampionsDragonApi.Delivery begin(DragonCycle.Grant grant, String dimension) {
			if (grant == null || dimension == null) return ChampionsDragonApi.Delivery.UNCERTAIN;
			begun.putIfAbsent(grant.id(), dimension);
			return ChampionsDragonApi.Delivery.APPLIED;
		}
	}

	private final Map<String, DragonCycle.State> states = new LinkedHashMap<>();
	private final Map<String, Shrine> shrines = new LinkedHashMap<>();
	private final Repository repository = new Repository();
	private final Treasures treasures = new Treasures();

	private DragonCycleService() {
	}

	public Repository repository() {
		return repository;
	}

	public Treasures treasures() {
		return treasures;
	}

	public static DragonCycle.Position position(ServerPlayer player) {
		return new DragonCycle.Position(player.m_9236_().m_46472_().m_135782_().toString(),
				player.m_20183_().m_123341_(), player.m_20183_().m_123342_(), player.m_20183_().m_123343_());
	}

	public synchronized List<Shrine> shrines() {
		return List.copyOf(shrines.values());
	}

	/** The set's main shrine: the one with id "set:&lt;set&gt;", else the first of the set. */
	public synchronized DragonCycle.Position shrine(String set) {
		Shrine main = shrines.get("set:" + set);
		if (main != null) return main.position();
		for (Shrine s : shrines.values()) if (s.set().equals(set)) return s.position();
		return null;
	}

	public synchronized DragonCycle.State snapshot(String set) {
		DragonCycle.State s = states.get(set);
		if (s == null) return null;
		long now = System.currentTimeMillis();
		if (s.phase() == DragonCycle.Phase.SELECTION && now - s.phaseSince() > s.config().selectionMillis()) {
			s = enterRest(s, now);
		}
		if (s.phase() == DragonCycle.Phase.REST && now - s.phaseSince() > s.config().restMillis()) {
			s = put(new DragonCycle.State(s.id(), set, DragonCycle.Phase.DORMANT, List.of(), null, s.grants(),
					s.config(), now), "phase");
		}
		return s;
	}

	private DragonCycle.State put(DragonCycle.State s, String event) {
		states.put(s.set(), s);
		ChampionsDragonApi.emit(new ChampionsDragonApi.Event(event, s.set()));
		return s;
	}

	private DragonCycle.State enterRest(DragonCycle.State s, long now) {
		DragonCycle.State rest = put(new DragonCycle.State(s.id(), s.set(), DragonCycle.Phase.REST, List.of(), null,
				s.grants(), s.config(), now), "phase");
		ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
		DragonCycle.Position shrine = s.ritual() != null ? s.ritual().shrine() : shrine(s.set());
		if (show != null && shrine != null) show.ended(s.set(), shrine, s.config().restMillis());
		return rest;
	}

	private static String holder(UUID player) {
		return "player:" + player;
	}

	/** True when the player holds a ball of any set. */
	public synchronized boolean carrying(UUID player) {
		for (DragonCycle.State s : states.values()) {
			for (DragonCycle.Ball b : s.balls()) if (holder(player).equals(b.holder())) return true;
		}
		return false;
	}

	/** Grants the chosen wishes of the ritual's summoner, then rests the set. */
	public synchronized String choose(ServerPlayer player, String set, List<DragonCycle.Wish> wishes) {
		DragonCycle.State s = snapshot(set);
		if (s == null || s.phase() != DragonCycle.Phase.SELECTION || s.ritual() == null) return "not_selecting";
		if (!player.m_20148_().equals(s.ritual().player())) return "not_summoner";
		List<DragonCycle.Grant> made = new ArrayList<>();
		for (DragonCycle.Wish wish : wishes) {
			DragonCycle.Grant grant = new DragonCycle.Grant(UUID.randomUUID(), player.m_20148_(),
					ClanService.INSTANCE.clanOf(player.m_20148_()), wish, System.currentTimeMillis());
			String eligible = ChampionsDragonApi.eligible(grant);
			if (!"success".equals(eligible)) return eligible;
			made.add(grant);
		}
		List<DragonCycle.Grant> grants = new ArrayList<>(s.grants());
		for (DragonCycle.Grant grant : made) {
			grants.add(grant);
			put(new DragonCycle.State(s.id(), set, s.phase(), s.balls(), s.ritual(), List.copyOf(grants), s.config(),
					s.phaseSince()), "wish_confirmed");
			ChampionsDragonApi.Delivery d = ChampionsDragonApi.deliver(grant);
			ChampionsDragonShowApi.Show show = ChampionsDragonShowApi.show();
			if (d == ChampionsDragonApi.Delivery.APPLIED && show != null) {
				show.granted(player, grant.wish().id(), grant.wish().title(), grant.wish().category());
			}
		}
		enterRest(states.get(set), System.currentTimeMillis());
		return "success";
	}
}
