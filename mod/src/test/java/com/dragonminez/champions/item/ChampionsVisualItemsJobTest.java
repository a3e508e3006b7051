/*
 * Starts the host and looks up, by id, the catalog's energy crystal in the item registry and the
 * gems tab in the creative tab registry. It then checks that one of the stacks from the tab's
 * m_261235_ has that same item instance as its m_41720_.
 */
package com.dragonminez.champions.item;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The start registers the visual items of the shipped catalog, each shown in its category's tab. */
class ChampionsVisualItemsJobTest {

	@Test
	void energyCrystalIsRegisteredAndShownInTheGemsTab() {
		// Launcher.start must come first: the lookups below only find what the start registered,
		// and a null means the start left it out.
		Launcher.start("Visitor");
		Item crystal = ForgeRegistries.ITEMS.getValue(new ResourceLocation("dragonminez", "champions_cristalde_energia1"));
		assertNotNull(crystal, "the catalog's energy crystal was not registered at the start");
		CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(new ResourceLocation("dragonminez", "champions_gems_fragments_tab"));
		assertNotNull(tab, "the gems tab was not registered at the start");
		assertTrue(tab.m_261235_().stream().anyMatch(s -> s.m_41720_() == crystal));
	}
}
