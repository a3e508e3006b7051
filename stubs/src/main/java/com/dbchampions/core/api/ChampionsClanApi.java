// Replacement for the core mod's API: clan look-ups by player and by clan.
package com.dbchampions.core.api;

import com.dbchampions.core.api.model.ClanSnapshot;
import com.dbchampions.core.server.clan.ClanService;

import java.util.UUID;

public final class ChampionsClanApi {
	private ChampionsClanApi() {
	}

	public static UUID clanIdOfPlayer(UUID player) {
		return ClanService.INSTANCE.clanOf(player);
	}

	public static ClanSnapshot info(UUID clan) {
		return ClanService.INSTANCE.snapshot(clan);
	}

	public static String clanTagOfPlayer(UUID player) {
		ClanSnapshot c = info(clanIdOfPlayer(player));
		return c == null ? null : c.tag();
	}

	/** Seconds in the current clan; -1 without a clan or for an id that is not a UUID. */
	public static long memberSinceSeconds(String player) {
		try {
			return ClanService.INSTANCE.memberSinceSeconds(UUID.fromString(player));
		} catch (IllegalArgumentException | NullPointerException notUuid) {
			return -1L;
		}
	}

	/** Ids of the clans the player belonged to within the last {@code seconds}. */
	public static String[] recentClansOf(String player, long seconds) {
		UUID id;
		try {
			id = UUID.fromString(player);
		} catch (IllegalArgumentException | NullPointerException notUuid) {
			return new String[0];
		}
		return ClanService.INSTANCE.recentClans(id, seconds).stream().map(UUID::toString).toArray(String[]::new);
	}
}
