// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table: pools, each rolled a fixed number of times, each roll handing out one of its entries at random. Only
 * entries of the kind {@code minecraft:item} (of a known item) are read, with a fixed count from {@code minecraft:set_count}
 * (else 1).
 */
public class LootTable {
	public static final LootTable f_79105_ = new LootTable(List.of());

	private final List<Pool> pools;

	private record Pool(int rolls, List<ItemStack> entries) {
	}

	private LootTable(List<Pool> pools) {
		this.pools = pools;
	}

	/** A table from its JSON form (as under data/<ns>/loot_tables). */
	public static LootTable read(JsonObject json) {
		List<Pool> pools = new ArrayList<>();
		if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
			JsonObject pool = p.getAsJsonObject();
			List<ItemStack> entries = new ArrayList<>();
			for (JsonElement e : pool.getAsJsonArray("entries")) {
				JsonObject entry = e.getAsJsonObject();
				if (!"minecraft:item".equals(entry.get("type").getAsString())) throw new IllegalArgumentException("entry kind not read: " + entry.get("type"));
				int count = 1;
				if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
					JsonObject function = f.getAsJsonObject();
					if ("minecraft:set_count".equals(function.get("function").getAsString())) count = function.get("count").getAsInt();
				}
				ResourceLocation item = new ResourceLocation(entry.get("name").getAsString());
				if (!BuiltInRegistries.f_257033_.m_7804_(item)) throw new IllegalArgumentException("unknown item " + item);
				entries.add(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(item), count));
			}
			pools.add(new Pool(pool.has("rolls") ? pool.get("rolls").getAsInt() : 1, entries));
		}
		return new LootTable(pools);
	}

	public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
		ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
		for (Pool pool : pools) {
			for (int i = 0; i < pool.rolls() && !pool.entries().isEmpty(); i++) {
				out.add(pool.entries().get(ThreadLocalRandom.current().nextInt(pool.entries().size())).m_41777_());
			}
		}
		return out;
	}
}
