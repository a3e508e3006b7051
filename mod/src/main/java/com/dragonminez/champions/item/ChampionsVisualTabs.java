/*
 * Registers one creative tab per catalog category. Each tab's icon is the category's first item,
 * and its contents are all of the category's items in catalog order. The tabs depend on
 * ChampionsVisualItems for each item, so an id that class does not know makes the lookup throw.
 */
package com.dragonminez.champions.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ChampionsVisualTabs {
	public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "dragonminez");

	private static final Map<ChampionsVisualItemCatalog.Category, RegistryObject<CreativeModeTab>> VALUES = registerAll();

	private ChampionsVisualTabs() {}

	public static void register(IEventBus bus) {
		TABS.register(bus);
	}

	private static Map<ChampionsVisualItemCatalog.Category, RegistryObject<CreativeModeTab>> registerAll() {
		Map<ChampionsVisualItemCatalog.Category, RegistryObject<CreativeModeTab>> values = new EnumMap<>(ChampionsVisualItemCatalog.Category.class);
		for (ChampionsVisualItemCatalog.Category category : ChampionsVisualItemCatalog.Category.values()) {
			// The lowercase category name forms both the registry path and the title key;
			// GEMS_FRAGMENTS gives "champions_gems_fragments_tab" and
			// "itemGroup.dragonminez.champions.gems_fragments".
			String path = category.name().toLowerCase(Locale.ROOT);
			values.put(category, TABS.register("champions_" + path + "_tab", () -> build(category, path)));
		}
		return Map.copyOf(values);
	}

	/**
	 * Runs only when the registry invokes the supplier, not when registerAll runs. An empty
	 * category throws here, because the icon reads entry 0.
	 */
	private static CreativeModeTab build(ChampionsVisualItemCatalog.Category category, String path) {
		List<ChampionsVisualItemCatalog.Definition> entries = ChampionsVisualItemCatalog.entries(category);
		if (entries.isEmpty()) throw new IllegalStateException("Empty Champions visual item category " + category);
		return CreativeModeTab.builder()
				.m_257941_(Component.m_237115_("itemGroup.dragonminez.champions." + path))
				.m_257737_(() -> new ItemStack((ItemLike) ChampionsVisualItems.get(entries.get(0).id()).get()))
				.m_257501_((parameters, output) -> entries.forEach(entry -> output.m_246326_((ItemLike) ChampionsVisualItems.get(entry.id()).get())))
				.m_257652_();
	}
}
