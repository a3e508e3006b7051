// Replacement for the core mod's API: why a player may not travel right now ("" when free).
package com.dbchampions.core.api;

import com.dbchampions.core.server.ChampionsCoreServer;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsCampaignTravelApi {
	private ChampionsCampaignTravelApi() {
	}

	public static String blockReason(UUID player) {
		if (player == null) return "invalid";
		if (ChampionsCombatTagApi.isTagged(player)) return "in_combat";
		if (ChampionsDuelApi.isParticipant(player.toString())) return "duel";
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		ServerPlayer p = core == null ? null : core.server().m_6846_().m_11259_(player);
		if (p != null && !ChampionsDragonApi.canTravel(p)) return "dragon_ball_carrier";
		return "";
	}
}
