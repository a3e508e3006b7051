// Stand-in for Forge: chunks a mod keeps loaded, by owner, per level (no tickets are saved, so none are restored).
package net.minecraftforge.common.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.server.level.ServerLevel;

public class ForgeChunkManager {

	private static final Map<String, LoadingValidationCallback> CALLBACKS = new ConcurrentHashMap<>();
	/** level -> mod id -> owner -> (forced chunks, forced ticking chunks) */
	private static final Map<ServerLevel, Map<String, Map<Object, Pair<LongSet, LongSet>>>> FORCED = new ConcurrentHashMap<>();

	private ForgeChunkManager() {
	}

	public static void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
		CALLBACKS.put(modId, callback);
	}

	/**
	 * This stub only records the chunk in the owner's set and reports whether that set changed.
	 * Forge also adds a ticket to the level, so the chunk is loaded and kept loaded; here the
	 * level is not touched.
	 */
	public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
		return force(level, modId, owner, chunkX, chunkZ, add, ticking);
	}

	private static synchronized boolean force(ServerLevel level, String modId, Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
		long chunk = (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32;
		Map<Object, Pair<LongSet, LongSet>> owners = FORCED.computeIfAbsent(level, l -> new ConcurrentHashMap<>())
				.computeIfAbsent(modId, m -> new HashMap<>());
		if (add) {
			Pair<LongSet, LongSet> sets = owners.computeIfAbsent(owner, o -> Pair.of(new LongOpenHashSet(), new LongOpenHashSet()));
			return (ticking ? sets.getSecond() : sets.getFirst()).add(chunk);
		}
		Pair<LongSet, LongSet> sets = owners.get(owner);
		return sets != null && (ticking ? sets.getSecond() : sets.getFirst()).remove(chunk);
	}

	@FunctionalInterface
	public interface LoadingValidationCallback {

		void validateTickets(ServerLevel level, TicketHelper ticketHelper);
	}

	/** The tickets of one mod in one level, as the validation callback sees them. */
	public static class TicketHelper {

		private final Map<Object, Pair<LongSet, LongSet>> owners;

		TicketHelper(Map<Object, Pair<LongSet, LongSet>> owners) {
			this.owners = owners;
		}

		public Map<UUID, Pair<LongSet, LongSet>> getEntityTickets() {
			Map<UUID, Pair<LongSet, LongSet>> out = new HashMap<>();
			owners.forEach((k, v) -> {
				if (k instanceof UUID u) out.put(u, v);
			});
			return out;
		}

		public void removeTicket(UUID owner, long chunk, boolean ticking) {
			Pair<LongSet, LongSet> sets = owners.get(owner);
			if (sets != null) (ticking ? sets.getSecond() : sets.getFirst()).remove(chunk);
		}
	}
}
