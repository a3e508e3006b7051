// Replacement for the core mod's API: how the dragon cycle is shown to players (the game registers the show).
package com.dbchampions.core.api;

import com.dbchampions.core.server.dragon.DragonCycle;
import com.dbchampions.core.server.dragon.DragonCycleService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsDragonShowApi {
	public interface Show {
		void fallWarning(String set, DragonCycle.Position shrine, long inMillis);

		void fall(String set, DragonCycle.Position shrine, List<DragonCycle.Position> spots, long fallMillis);

		void radar(ServerPlayer player, String set, View view);

		boolean wishMenu(ServerPlayer player, Menu menu);

		void ended(String set, DragonCycle.Position shrine, long restMillis);

		void altarChannel(ServerPlayer player, DragonCycle.Position altar, long durationMillis, int state);

		void picked(ServerPlayer player, int star, int held);

		void granted(ServerPlayer player, String wishId, String title, String category);
	}

	/** {@code kind}: "ground", "carried", "container" or "crystal". */
	public record Mark(int star, String kind, DragonCycle.Position position) {
	}

	public record View(List<Mark> marks, List<DragonCycle.Position> glows, long restMillis, boolean falling) {
	}

	public record Entry(String id, String category, String title, String description, String icon, boolean enabled,
			String reason, List<String> details) {
	}

	public record Ball(int star, String kind, String where) {
	}

	public record Menu(boolean selecting, long remainingMillis, List<Entry> entries, List<Ball> balls, long restMillis,
			List<String> history, String set, int slots) {
	}

	private static volatile Show show;

	private ChampionsDragonShowApi() {
	}

	public static void register(Show value) {
		show = value;
	}

	public static void clear() {
		show = null;
	}

	public static Show show() {
		return show;
	}

	/** The wish menu of the set's state for the player. */
	public static Menu menu(ServerPlayer player, DragonCycle.State state) {
		List<Entry> entries = new ArrayList<>();
		for (DragonCycle.Wish w : ChampionsDragonApi.wishes()) {
			DragonCycle.Grant probe = new DragonCycle.Grant(java.util.UUID.randomUUID(), player.m_20148_(), null, w, 0L);
			String reason;
			try {
				reason = ChampionsDragonApi.eligible(probe);
			} catch (RuntimeException failed) {
				reason = "providers_unavailable";
			}
			entries.add(new Entry(w.id(), w.category(), w.title(), w.title() + ".description", "", "success".equals(reason),
					"success".equals(reason) ? "" : reason, List.of()));
		}
		List<Ball> balls = new ArrayList<>();
		for (DragonCycle.Ball b : state.balls()) {
			balls.add(new Ball(b.star(), b.holder().startsWith("player:") ? "carried" : b.holder().startsWith("container:")
					? "container" : "ground", b.position().dimension()));
		}
		List<String> history = new ArrayList<>();
		for (DragonCycle.Grant g : state.grants()) history.add(g.wish().id());
		boolean selecting = state.phase() == DragonCycle.Phase.SELECTION;
		long remaining = selecting ? Math.max(0L, state.config().selectionMillis()
				- (System.currentTimeMillis() - state.phaseSince())) : 0L;
		return new Menu(selecting, remaining, entries, balls, state.config().restMillis(), history, state.set(), 1);
	}

	private static String choose(ServerPlayer player, List<String> wishIds, String set) {
		List<DragonCycle.Wish> picked = new ArrayList<>();
		for (String id : wishIds) {
			DragonCycle.Wish w = ChampionsDragonApi.wishes().stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
			if (w == null) return "invalid";
			picked.add(w);
		}
		return DragonCycleService.INSTANCE.choose(player, set, picked);
	}

	/** Confirms the player's wish in the set they are summoning; "success" when granted. */
	public static String choose(ServerPlayer player, String wishId) {
		return choose(player, List.of(wishId));
	}

	public static String choose(ServerPlayer player, List<String> wishIds) {
		if (player == null || wishIds == null || wishIds.isEmpty()) return "invalid";
		for (DragonCycle.State s : DragonCycleService.INSTANCE.repository().all()) {
			if (s.phase() == DragonCycle.Phase.SELECTION && s.ritual() != null
					&& player.m_20148_().equals(s.ritual().player())) {
				return choose(player, wishIds, s.set());
			}
		}
		return "not_selecting";
	}
}
