// Replacement for the core mod's API: clan base cores, their integrity and protected area.
package com.dbchampions.core.server.core;

import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.api.event.BaseCoreEvent;
import com.dbchampions.core.api.model.BaseCoreDetails;
import com.dbchampions.core.api.model.BaseCoreSnapshot;
import com.dbchampions.core.api.model.CoreState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraftforge.common.MinecraftForge;

/**
 * A core protects the columns within {@link #RADIUS} blocks (horizontally) of its position while
 * it is operational or recovering. Integrity at 0 destroys it; a destroyed core recovers when
 * integrity is raised again. Each change posts a {@link BaseCoreEvent}. A clan has one core, placed
 * outside any other core's area. Saved under ./world/championscore/basecores.json.
 */
public final class BaseCoreService {
	public static final BaseCoreService INSTANCE = new BaseCoreService();
	public static final int RADIUS = 64;
	public static final long MAX_INTEGRITY = 1000L;
	public static final long MAX_ENERGY = 1000L;

	private final Map<UUID, BaseCoreSnapshot> cores = new LinkedHashMap<>();
	/** Energy stored per core (not saved: a restart empties the cores). */
	private final Map<UUID, Long> energy = new LinkedHashMap<>();

	private BaseCoreService() {
	}

	/** A new operational core of the clan at the spot; null when the clan has one or the spot is another's. */
	public synchronized BaseCoreSnapshot create(UUID clan, String dimension, BlockPos pos) {
		if (clan == null || dimension == null || pos == null) return null;
		for (BaseCoreSnapshot c : cores.values()) {
			if (c.clanId().equals(clan) || near(c, dimension, pos.m_123341_(), pos.m_123343_(), 2 * RADIUS)) return null;
		}
		BaseCoreSnapshot c = new BaseCoreSnapshot(UUID.randomUUID(), clan, dimension, pos.m_7949_(), 1, CoreState.ACTIVE,
				MAX_INTEGRITY, MAX_INTEGRITY);
		cores.put(c.id(), c);
		MinecraftForge.EVENT_BUS.post(new BaseCoreEvent("create", c.id()));
		return c;
	}

	private record Saved(UUID id, UUID clanId, String dimension, int x, int y, int z, int level, CoreState state,
			long integrity, long maxIntegrity) {
	}

	public com.dbchampions.core.server.CoreSaves.Store store() {
		return new com.dbchampions.core.server.CoreSaves.Store() {
			@Override
			public com.google.gson.JsonElement save() {
				List<Saved> out = new ArrayList<>();
				for (BaseCoreSnapshot c : snapshots()) {
					out.add(new Saved(c.id(), c.clanId(), c.dimension(), c.position().m_123341_(), c.position().m_123342_(),
							c.position().m_123343_(), c.level(), c.state(), c.integrity(), c.maxIntegrity()));
				}
				return com.dbchampions.core.server.CoreSaves.GSON.toJsonTree(out);
			}

			@Override
			public void load(com.google.gson.JsonElement saved) {
				Saved[] in = saved == null ? new Saved[0] : com.dbchampions.core.server.CoreSaves.GSON.fromJson(saved, Saved[].class);
				synchronized (BaseCoreService.this) {
					cores.clear();
					for (Saved c : in) {
						cores.put(c.id(), new BaseCoreSnapshot(c.id(), c.clanId(), c.dimension(), new BlockPos(c.x(), c.y(), c.z()),
								c.level(), c.state(), c.integrity(), c.maxIntegrity()));
					}
				}
			}
		};
	}

	public synchronized List<BaseCoreSnapshot> snapshots() {
		return new ArrayList<>(cores.values());
	}

	public synchronized BaseCoreSnapshot snapshot(UUID id) {
		return id == null ? null : cores.get(id);
	}

	public static boolean operational(BaseCoreSnapshot core) {
		return core != null && (core.state() == CoreState.ACTIVE || core.state() == CoreState.DAMAGED);
	}

	private static boolean near(BaseCoreSnapshot c, String dimension, int x, int z, int radius) {
		if (!c.dimension().equals(dimension)) return false;
		long dx = c.position().m_123341_() - x, dz = c.position().m_123343_() - z;
		return dx * dx + dz * dz <= (long) radius * radius;
	}

	/** The core placed at exactly that spot, or null. */
	public synchronized BaseCoreSnapshot at(String dimension, BlockPos pos) {
		for (BaseCoreSnapshot c : cores.values()) {
			if (c.dimension().equals(dimension) && c.position().equals(pos)) return c;
		}
		return null;
	}

	public synchronized BaseCoreDetails details(UUID id) {
		BaseCoreSnapshot c = snapshot(id);
		return c == null ? null : new BaseCoreDetails(id, energy.getOrDefault(id, 0L), MAX_ENERGY);
	}

	public synchronized ResultCode refill(UUID actor, UUID id, long amount) {
		if (snapshot(id) == null) return ResultCode.NOT_FOUND;
		if (amount <= 0L) return ResultCode.INVALID;
		energy.merge(id, amount, (a, b) -> Math.min(MAX_ENERGY, a + b));
		return ResultCode.SUCCESS;
	}

	/** The core whose protected area holds the spot, or null. */
	public synchronized BaseCoreSnapshot findContaining(String dimension, int x, int y, int z) {
		if (dimension == null) return null;
		for (BaseCoreSnapshot c : cores.values()) {
			if (c.state() != CoreState.DESTROYED && near(c, dimension, x, z, RADIUS)) return c;
		}
		return null;
	}

	public synchronized ResultCode adjustIntegrity(UUID actor, UUID id, long delta) {
		BaseCoreSnapshot c = snapshot(id);
		if (c == null) return ResultCode.NOT_FOUND;
		long integrity = Math.max(0L, Math.min(c.maxIntegrity(), c.integrity() + delta));
		CoreState state = integrity == 0L ? CoreState.DESTROYED
				: c.state() == CoreState.DESTROYED ? CoreState.RECOVERY
				: c.state() == CoreState.RECOVERY && integrity < c.maxIntegrity() ? CoreState.RECOVERY
				: integrity < c.maxIntegrity() ? CoreState.DAMAGED : CoreState.ACTIVE;
		cores.put(id, new BaseCoreSnapshot(c.id(), c.clanId(), c.dimension(), c.position(), c.level(), state, integrity,
				c.maxIntegrity()));
		MinecraftForge.EVENT_BUS.post(new BaseCoreEvent("integrity", id));
		return ResultCode.SUCCESS;
	}

	public synchronized ResultCode remove(UUID actor, UUID id, String cause) {
		if (id == null || cores.remove(id) == null) return ResultCode.NOT_FOUND;
		MinecraftForge.EVENT_BUS.post(new BaseCoreEvent("remove", id));
		return ResultCode.SUCCESS;
	}
}
