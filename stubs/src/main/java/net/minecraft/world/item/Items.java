// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/** The game's own items the mod names: air, plain items registered under their runtime names, and those its data names by id. */
public class Items {
	/**
	 * Registered under their field names rather than the game's item ids.
	 */
	public static final Item f_151049_ = register("f_151049", new Item(new Item.Properties()));
	public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
	public static final Item AIR = f_41852_;
	public static final Item f_42383_ = register("f_42383", new Item(new Item.Properties()));
	public static final Item f_42385_ = register("f_42385", new Item(new Item.Properties()));
	public static final Item f_42398_ = register("f_42398", new Item(new Item.Properties()));
	public static final Item f_42415_ = register("f_42415", new Item(new Item.Properties()));
	public static final Item f_42422_ = register("f_42422", new Item(new Item.Properties()));
	public static final Item f_42518_ = register("f_42518", new Item(new Item.Properties()));
	public static final Item f_42616_ = register("f_42616", new Item(new Item.Properties()));
	public static final Item f_42655_ = register("f_42655", new Item(new Item.Properties()));
	public static final Item f_42740_ = register("f_42740", new ShieldItem(new Item.Properties()));

	static {
		// Plain items under the ids the mod's code and data name, and the items of the named blocks.
		for (String id : new String[]{"amethyst_shard", "apple", "bread", "clock", "coal", "cod", "compass", "cooked_beef", "cooked_cod",
				"cooked_salmon", "copper_ingot", "diamond", "diamond_axe", "diamond_sword", "egg", "emerald", "glass_bottle", "glowstone_dust",
				"gold_ingot", "gold_nugget", "golden_sword", "iron_axe", "iron_ingot", "iron_sword", "lapis_lazuli", "nether_star",
				"netherite_axe", "netherite_scrap", "netherite_sword", "paper", "prismarine_crystals", "pumpkin_pie", "quartz", "raw_copper",
				"raw_gold", "raw_iron", "slime_ball", "spider_eye", "stone_sword", "sugar", "wheat", "wooden_sword"}) {
			register(id, new Item(new Item.Properties()));
		}
		for (String id : new String[]{"poppy", "redstone_wire", "wither_rose"}) {
			register(id.equals("redstone_wire") ? "redstone" : id, new BlockItem(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id)), new Item.Properties()));
		}
		for (String id : Blocks.SOLID) register(id, new BlockItem(BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id)), new Item.Properties()));
	}

	private Items() {
	}

	private static Item register(String id, Item item) {
		// Block items are not mapped back from their blocks here, unlike the game's registration.
		return Registry.m_122965_(BuiltInRegistries.f_257033_, id, item);
	}
}
