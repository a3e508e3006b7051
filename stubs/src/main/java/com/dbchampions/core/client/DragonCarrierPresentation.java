// Replacement for the core mod's API: which dragon balls a player carries, for the carrier glow.
package com.dbchampions.core.client;

import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dbchampions.core.server.dragon.DragonCycleService;

import java.util.UUID;

/**
 * Bit star-1 is set for each ball of any set the player holds. This replacement runs the server
 * in the same process, so it reads the cycles the server keeps.
 */
public final class DragonCarrierPresentation {
	private DragonCarrierPresentation() {
	}

	public static int mask(UUID player) {
		if (player == null) return 0;
		String holder = "player:" + player;
		int mask = 0;
		for (DragonCycle.State s : DragonCycleService.INSTANCE.repository().all()) {
			for (DragonCycle.Ball b : s.balls()) {
				if (holder.equals(b.holder()) && b.star() >= 1 && b.star() <= DragonAltarBlockEntity.STARS) mask |= 1 << (b.star() - 1);
			}
		}
		return mask;
	}
}
