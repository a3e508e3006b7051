// Stand-in for Forge's registries: every registry by its key, created when first named; a key the game's built-in
// registries hold is backed by that registry.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * One static set of registries, without the active, vanilla and frozen copies Forge's
 * RegistryManager keeps.
 */
public final class RegistryManager {

	/** The game's registries in the order registration visits them: blocks first, then items, then the rest. */
	private static final String[] ORDER = {"block", "item", "fluid", "mob_effect", "sound_event", "potion",
			"enchantment", "entity_type", "block_entity_type", "particle_type", "menu", "painting_variant",
			"recipe_type", "recipe_serializer", "attribute", "stat_type", "command_argument_type",
			"creative_mode_tab", "villager_profession", "point_of_interest_type", "memory_module_type",
			"sensor_type", "schedule", "activity", "worldgen/feature", "worldgen/structure_type",
			"loot_condition_type", "loot_function_type"};

	private static final Map<ResourceKey<?>, WritableRegistry<?>> BUILT_IN = new HashMap<>();
	private static final Map<ResourceKey<?>, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

	static {
		for (Field f : BuiltInRegistries.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || !Registry.class.isAssignableFrom(f.getType())) continue;
			try {
				if (f.get(null) instanceof WritableRegistry<?> r) BUILT_IN.putIfAbsent(r.m_123023_(), r);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		for (String name : ORDER) registry(ResourceKey.m_135788_(new ResourceLocation("minecraft", name)));
	}

	private RegistryManager() {
	}

	@SuppressWarnings("unchecked")
	public static synchronized <V> ForgeRegistry<V> registry(ResourceKey<? extends Registry<V>> key) {
		return (ForgeRegistry<V>) REGISTRIES.computeIfAbsent(key, k -> {
			WritableRegistry<V> backing = (WritableRegistry<V>) BUILT_IN.get(k);
			if (backing == null) backing = new MappedRegistry<>(key);
			return new ForgeRegistry<>((ResourceKey<Registry<V>>) key, backing);
		});
	}

	static synchronized List<ForgeRegistry<?>> all() {
		return new ArrayList<>(REGISTRIES.values());
	}
}
