// Replacement for the core mod's API: build and interaction rights inside base core areas.
package com.dbchampions.core.api;

import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.server.clan.ClanService;
import com.dbchampions.core.server.core.BaseCoreService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** Inside a protected area only members of the owning clan may place, break or interact. */
public final class ChampionsProtectionApi {
	private ChampionsProtectionApi() {
	}

	public static boolean isProtected(String dimension, BlockPos pos) {
		return ChampionsBaseCoreApi.isProtected(dimension, pos);
	}

	private static boolean allowed(Player player, BlockPos pos) {
		if (player == null || pos == null) return false;
		String dimension = player.m_9236_().m_46472_().m_135782_().toString();
		if (!isProtected(dimension, pos)) return true;
		BaseCoreSnapshot c = BaseCoreService.INSTANCE.findContaining(dimension, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
		UUID clan = ClanService.INSTANCE.clanOf(player.m_20148_());
		return c != null && c.clanId().equals(clan);
	}

	public static boolean canPlace(Player player, BlockPos pos) {
		return allowed(player, pos);
	}

	public static boolean canBreak(Player player, BlockPos pos) {
		return allowed(player, pos);
	}

	public static boolean canInteract(Player player, BlockPos pos) {
		return allowed(player, pos);
	}
}
