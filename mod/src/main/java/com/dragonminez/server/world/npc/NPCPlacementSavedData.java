package com.dragonminez.server.world.npc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One level's record of the placed NPCs it holds: for each placement id, the entity spawned for
 * it. A placement with a record is not spawned again; clearing the record lets it spawn anew.
 */
public final class NPCPlacementSavedData extends SavedData {
	private static final String FILE = "dragonminez_npc_placements";

	private final Map<String, UUID> spawned = new LinkedHashMap<>();

	public static NPCPlacementSavedData get(ServerLevel level) {
		return level.m_8895_().m_164861_(NPCPlacementSavedData::load, NPCPlacementSavedData::new, FILE);
	}

	public static NPCPlacementSavedData load(CompoundTag tag) {
		NPCPlacementSavedData data = new NPCPlacementSavedData();
		CompoundTag entries = tag.m_128469_("Spawned");
		for (String id : entries.m_128431_()) {
			if (entries.m_128403_(id)) data.spawned.put(id, entries.m_128342_(id));
		}
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag entries = new CompoundTag();
		spawned.forEach(entries::m_128362_);
		tag.m_128365_("Spawned", entries);
		return tag;
	}

	/** The entity spawned for the placement, or null. */
	public UUID get(String placementId) {
		return placementId == null ? null : spawned.get(placementId);
	}

	/** Records the entity spawned for the placement. */
	public void record(String placementId, UUID entity) {
		if (placementId == null || placementId.isEmpty() || entity == null) return;
		if (!entity.equals(spawned.put(placementId, entity))) m_77762_();
	}

	/** Forgets the placement's entity. */
	public void clear(String placementId) {
		if (placementId != null && spawned.remove(placementId) != null) m_77762_();
	}
}
