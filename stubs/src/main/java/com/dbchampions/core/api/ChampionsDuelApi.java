// Replacement for the core mod's API: duels and their participants while they run.
package com.dbchampions.core.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A duel holds its participants (player UUID strings) from start to end. Inside a duel, players
 * hurt only each other; outside, players hurt each other freely. Duel bosses are entity UUID
 * strings bound to a duel: only that duel's participants damage them, and each boss is defeated
 * once, by one of them.
 */
public final class ChampionsDuelApi {
	private static final Map<String, UUID> DUEL_OF = new ConcurrentHashMap<>();
	private static final Map<String, UUID> BOSS_DUEL = new ConcurrentHashMap<>();
	private static final Set<String> DEFEATED = ConcurrentHashMap.newKeySet();

	private ChampionsDuelApi() {
	}

	/** Starts a duel between the given players; refused when one of them already duels. */
	public static UUID start(String... participants) {
		if (participants == null || participants.length < 2) return null;
		for (String p : participants) if (p == null || DUEL_OF.containsKey(p)) return null;
		UUID duel = UUID.randomUUID();
		for (String p : participants) DUEL_OF.put(p, duel);
		return duel;
	}

	/** Ends the duel the participant is in; everyone in it stops being a participant. */
	public static boolean end(String participant) {
		UUID duel = participant == null ? null : DUEL_OF.get(participant);
		if (duel == null) return false;
		DUEL_OF.values().removeIf(duel::equals);
		BOSS_DUEL.entrySet().removeIf(e -> {
			boolean gone = duel.equals(e.getValue());
			if (gone) DEFEATED.remove(e.getKey());
			return gone;
		});
		return true;
	}

	/** Binds a boss entity to the duel of a participant. */
	public static boolean addBoss(String participant, String boss) {
		UUID duel = participant == null ? null : DUEL_OF.get(participant);
		if (duel == null || boss == null) return false;
		BOSS_DUEL.put(boss, duel);
		return true;
	}

	public static boolean isParticipant(String player) {
		return player != null && DUEL_OF.containsKey(player);
	}

	public static boolean playerDamageAllowed(String attacker, String victim) {
		UUID a = attacker == null ? null : DUEL_OF.get(attacker);
		UUID v = victim == null ? null : DUEL_OF.get(victim);
		return a == null && v == null || a != null && a.equals(v);
	}

	public static boolean isDuelBoss(String entity) {
		return entity != null && BOSS_DUEL.containsKey(entity);
	}

	public static boolean bossDamageAllowed(String boss, String attacker) {
		UUID duel = boss == null ? null : BOSS_DUEL.get(boss);
		return duel != null && attacker != null && duel.equals(DUEL_OF.get(attacker));
	}

	/**
	 * True when the boss must not drop below 1 health: while no participant of its duel is left to
	 * defeat it. Duels here are lethal, so a boss with participants has no floor.
	 */
	public static boolean bossHealthFloor(String boss) {
		UUID duel = boss == null ? null : BOSS_DUEL.get(boss);
		return duel != null && !DUEL_OF.containsValue(duel);
	}

	public static boolean bossDefeated(String boss, String killer) {
		UUID duel = boss == null ? null : BOSS_DUEL.get(boss);
		if (duel == null || killer == null || !duel.equals(DUEL_OF.get(killer))) return false;
		return DEFEATED.add(boss);
	}
}
