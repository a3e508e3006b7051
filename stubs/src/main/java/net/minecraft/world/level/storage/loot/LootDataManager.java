// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Loot tables by id; an id with no table gives the empty table. */
public class LootDataManager {
	private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

	public LootTable m_278676_(ResourceLocation id) {
		return tables.getOrDefault(id, LootTable.f_79105_);
	}

	/** The ids of the data of a kind; only loot tables are kept. */
	public java.util.Collection<ResourceLocation> m_278706_(LootDataType<?> type) {
		return type == LootDataType.f_278413_ ? java.util.Set.copyOf(tables.keySet()) : java.util.Set.of();
	}

	public void put(ResourceLocation id, LootTable table) {
		tables.put(id, table);
	}
}
