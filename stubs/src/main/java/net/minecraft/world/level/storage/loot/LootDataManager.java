// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

/**
 * Loot tables by id, read on first use from {@code data/<ns>/loot_tables/**.json} of the class path (a table that
 * cannot be read is logged and left out); an id with no table gives the empty table.
 */
public class LootDataManager {
	private Map<ResourceLocation, LootTable> tables;

	private synchronized Map<ResourceLocation, LootTable> tables() {
		if (tables != null) return tables;
		tables = new HashMap<>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		new MultiPackResourceManager("data", loader != null ? loader : LootDataManager.class.getClassLoader())
				.m_214159_("loot_tables", file -> file.m_135815_().endsWith(".json")).forEach((file, resource) -> {
					String path = file.m_135815_();
					ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("loot_tables/".length(), path.length() - ".json".length()));
					try (Reader reader = resource.m_215508_()) {
						tables.put(id, LootTable.read(JsonParser.parseReader(reader).getAsJsonObject()));
					} catch (Exception e) {
						System.out.println("[host] loot table " + id + " not read: " + e);
					}
				});
		return tables;
	}

	public LootTable m_278676_(ResourceLocation id) {
		return tables().getOrDefault(id, LootTable.f_79105_);
	}

	/** The ids of the data of a kind; only loot tables are kept. */
	public java.util.Collection<ResourceLocation> m_278706_(LootDataType<?> type) {
		return type == LootDataType.f_278413_ ? java.util.Set.copyOf(tables().keySet()) : java.util.Set.of();
	}
}
