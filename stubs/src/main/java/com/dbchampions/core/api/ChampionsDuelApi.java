// Replacement for the core mod's API: duels between players.
package com.dbchampions.core.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A player challenges another; the challenged one accepts and the two are in a duel until one
 * falls, forfeits or leaves. Players are
 * named by their UUID text or their name. Inside a duel only the two opponents hurt each other; a
 * duellist and an outsider do not; players out of duels are not filtered here. The core's duels
 * are between players, so no entity is a duel boss.
 */
public final class ChampionsDuelApi {
	private static final Map<String, String> OPPONENT = new HashMap<>();
	private static final Map<String, String> CHALLENGES = new HashMap<>();
	private static final Map<String, String> BY_NAME = new HashMap<>();

	private ChampionsDuelApi() {
	}

	private static String id(String player) {
		return player == null ? null : BY_NAME.getOrDefault(player, player);
	}

	/** Records that {@code challenger} challenged {@code target} (UUID texts). */
	public static synchronized void challenge(String challenger, String target) {
		CHALLENGES.put(target, challenger);
	}

	/** Starts the duel when {@code challenger} had challenged {@code target} and neither duels now. */
	public static synchronized boolean accept(String target, String targetName, String challenger, String challengerName) {
		if (!challenger.equals(CHALLENGES.get(target)) || isParticipant(target) || isParticipant(challenger)) return false;
		CHALLENGES.remove(target);
		OPPONENT.put(target, challenger);
		OPPONENT.put(challenger, target);
		BY_NAME.put(targetName, target);
		BY_NAME.put(challengerName, challenger);
		return true;
	}

	/** Ends the duel the player is in; the opponent's UUID text (or null) is returned. */
	public static synchronized String end(String player) {
		String other = OPPONENT.remove(id(player));
		if (other != null) OPPONENT.remove(other);
		BY_NAME.values().removeIf(v -> !OPPONENT.containsKey(v));
		return other;
	}

	public static synchronized boolean isParticipant(String player) {
		return OPPONENT.containsKey(id(player));
	}

	public static synchronized boolean playerDamageAllowed(String attacker, String victim) {
		String a = id(attacker), v = id(victim);
		if (!OPPONENT.containsKey(a) && !OPPONENT.containsKey(v)) return true;
		return v != null && v.equals(OPPONENT.get(a));
	}

	public static boolean isDuelBoss(String entity) {
		return false;
	}

	public static boolean bossDamageAllowed(String boss, String attacker) {
		return false;
	}

	public static boolean bossHealthFloor(String boss) {
		return false;
	}

	public static boolean bossDefeated(String boss, String killer) {
		return false;
	}
}
