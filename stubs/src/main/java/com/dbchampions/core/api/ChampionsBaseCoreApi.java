// Replacement for the core mod's API: clan base cores and the territory resolvers around them.
package com.dbchampions.core.api;

import com.dbchampions.core.api.model.BaseCoreDetails;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.CoreState;
import com.dbchampions.core.api.territory.CoreTerritory;
import com.dbchampions.core.server.core.BaseCoreService;
import com.dbchampions.core.server.core.CoreTerritories;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;

public final class ChampionsBaseCoreApi {
	private ChampionsBaseCoreApi() {
	}

	public static List<BaseCoreSnapshot> list() {
		return BaseCoreService.INSTANCE.snapshots();
	}

	public static BaseCoreSnapshot info(UUID id) {
		return BaseCoreService.INSTANCE.snapshot(id);
	}

	/** The core whose block is at exactly that spot, or null. */
	public static BaseCoreSnapshot at(String dimension, BlockPos pos) {
		return pos == null ? null : BaseCoreService.INSTANCE.at(dimension, pos);
	}

	public static BaseCoreDetails details(UUID id) {
		return BaseCoreService.INSTANCE.details(id);
	}

	/** Stores up to amount of energy in the core, as much as it has room for. */
	public static ResultCode refill(UUID actor, UUID id, long amount) {
		return BaseCoreService.INSTANCE.refill(actor, id, amount);
	}

	public static boolean isOperational(UUID id) {
		return BaseCoreService.operational(info(id));
	}

	public static ResultCode adjustIntegrity(UUID actor, UUID id, long delta) {
		return BaseCoreService.INSTANCE.adjustIntegrity(actor, id, delta);
	}

	/** Removes the core together with what it placed in the world (here, its record). */
	public static ResultCode removeWithWorld(UUID actor, UUID id, String cause) {
		return BaseCoreService.INSTANCE.remove(actor, id, cause);
	}

	/** True inside the area of a core that is operational or recovering. */
	public static boolean isProtected(String dimension, BlockPos pos) {
		if (pos == null) return false;
		BaseCoreSnapshot c = BaseCoreService.INSTANCE.findContaining(dimension, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
		return c != null && (c.state() == CoreState.RECOVERY || BaseCoreService.operational(c));
	}

	public static void registerTerritoryResolver(String id, BiFunction<String, BlockPos, CoreTerritory> resolver) {
		CoreTerritories.register(id, resolver);
	}

	public static boolean unregisterTerritoryResolver(String id) {
		return CoreTerritories.unregister(id);
	}
}
