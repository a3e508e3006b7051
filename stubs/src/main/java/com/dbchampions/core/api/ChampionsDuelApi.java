// Replacement for the core mod's API: duels. Plain stand-in: duels start from the core's own duel commands, which no caller reaches.
package com.dbchampions.core.api;

/**
 * No duel runs in this replacement, so nobody is a participant, players hurt each other freely and
 * no entity is a duel boss. The boss members are reached through reflection.
 */
public final class ChampionsDuelApi {
	private ChampionsDuelApi() {
	}

	public static boolean isParticipant(String player) {
		return false;
	}

	public static boolean playerDamageAllowed(String attacker, String victim) {
		return true;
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
