/*
 * Registers one plain item per catalog entry into a deferred item register for the "dragonminez"
 * namespace, keyed by the entry's id. Registration happens during class initialization, which any
 * use of the class triggers, including register(bus). The items are therefore queued before the
 * register is attached to the bus.
 */
package com.dragonminez.champions.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ChampionsVisualItems {
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dragonminez");

	private static final Map<String, RegistryObject<Item>> VALUES = registerAll();

	private ChampionsVisualItems() {}

	public static RegistryObject<Item> get(String id) {
		RegistryObject<Item> value = VALUES.get(id);
		// Asking for an id that is not in the catalog throws rather than returning null.
		if (value == null) throw new IllegalArgumentException("Unknown Champions visual item " + id);
		return value;
	}

	public static Map<String, RegistryObject<Item>> values() {
		return VALUES;
	}

	public static void register(IEventBus bus) {
		ITEMS.register(bus);
	}

	private static Map<String, RegistryObject<Item>> registerAll() {
		Map<String, RegistryObject<Item>> values = new LinkedHashMap<>();
		for (ChampionsVisualItemCatalog.Definition definition : ChampionsVisualItemCatalog.entries()) {
			values.put(definition.id(), ITEMS.register(definition.id(), () -> new Item(new Item.Properties().m_41487_(64))));
		}
		// Map.copyOf does not keep the LinkedHashMap's insertion order, so iteration over values()
		// does not follow catalog order.
		return Map.copyOf(values);
	}
}
