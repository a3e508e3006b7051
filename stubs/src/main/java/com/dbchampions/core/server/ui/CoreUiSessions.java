// Replacement for the core mod's API: who stands at a base core and holds its screen session.
package com.dbchampions.core.server.ui;

import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.server.ChampionsCoreServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * A member of the core's clan within {@link #ALCANCE} blocks of it, in its dimension, has physical
 * access. One player at a time holds a core's session; it passes on once the holder is offline or
 * has walked away. The screen the session opens is the core's own, which no caller draws.
 */
public final class CoreUiSessions {
	public static final double ALCANCE = 8.0;

	private static final Map<UUID, UUID> SESSOES = new HashMap<>();

	private CoreUiSessions() {
	}

	public static boolean physicalAccess(ChampionsCoreServer core, ServerPlayer player, UUID coreId) {
		if (core == null || player == null || coreId == null) return false;
		BaseCoreSnapshot c = core.cores().snapshot(coreId);
		if (c == null || !player.m_6084_()) return false;
		if (!c.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())) return false;
		if (c.clanId() == null || !c.clanId().equals(core.clans().clanOf(player.m_20148_()))) return false;
		double dx = player.m_20185_() - (c.position().m_123341_() + 0.5);
		double dy = player.m_20186_() - (c.position().m_123342_() + 0.5);
		double dz = player.m_20189_() - (c.position().m_123343_() + 0.5);
		return dx * dx + dy * dy + dz * dz <= ALCANCE * ALCANCE;
	}

	/** Opens the core's session for the player; false while another player at the core holds it. */
	public static synchronized boolean openCore(ChampionsCoreServer core, ServerPlayer player, UUID coreId) {
		if (!physicalAccess(core, player, coreId)) return false;
		UUID holder = SESSOES.get(coreId);
		if (holder != null && !holder.equals(player.m_20148_())) {
			ServerPlayer other = core.server().m_6846_().m_11259_(holder);
			if (other != null && physicalAccess(core, other, coreId)) return false;
		}
		SESSOES.put(coreId, player.m_20148_());
		return true;
	}
}
