// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The game's own blocks the mod names. Air, water and lava behave as such; the others are plain solid blocks, registered under the game's id where the mod names it, else under their runtime names. */
public class Blocks {
	/**
	 * Every block in this list gets strength 1.5 here, whereas the game gives each block its own
	 * hardness. The leaves are also plain blocks here, without the states the game's leaves block
	 * carries.
	 */
	public static final Block f_152470_ = register("azalea_leaves", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152471_ = register("flowering_azalea_leaves", new Block(Properties.m_284310_().m_60978_(1.5F)));
	/**
	 * These blocks are registered under their runtime names, unlike the game, where each has its
	 * real id, so a lookup by the game's id finds nothing for them here.
	 */
	public static final Block f_152481_ = register("f_152481", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152482_ = register("f_152482", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152490_ = register("amethyst_block", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152492_ = register("amethyst_cluster", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152495_ = register("small_amethyst_bud", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152499_ = register("f_152499", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152542_ = register("flowering_azalea", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152543_ = register("moss_carpet", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152544_ = register("moss_block", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152548_ = register("f_152548", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152549_ = register("rooted_dirt", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152550_ = register("deepslate", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152559_ = register("f_152559", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152588_ = register("f_152588", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_280574_().m_278183_()));
	public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_280574_().m_278183_().m_60953_(s -> 15)));
	/**
	 * Sand and gravel are plain blocks here and never fall, unlike the game, where both drop when
	 * nothing is under them.
	 */
	public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_60978_(1.5F)));
	/**
	 * Logs here have no axis property, unlike the game's pillar blocks, so they cannot be placed
	 * lying sideways.
	 */
	public static final Block f_49999_ = register("oak_log", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50004_ = register("dark_oak_log", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50009_ = register("f_50009", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().m_60910_().m_222994_().m_60996_()));
	public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50034_ = register("grass", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50035_ = register("fern", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50036_ = register("dead_bush", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50050_ = register("oak_leaves", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50055_ = register("dark_oak_leaves", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50063_ = register("chiseled_sandstone", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50070_ = register("f_50070", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50083_ = register("f_50083", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50084_ = register("f_50084", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50087_ = register("f_50087", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50089_ = register("f_50089", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50090_ = register("f_50090", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50111_ = register("dandelion", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50112_ = register("f_50112", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50114_ = register("allium", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50115_ = register("azure_bluet", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50120_ = register("oxeye_daisy", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50121_ = register("cornflower", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50126_ = register("ice", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50128_ = register("f_50128", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50133_ = register("f_50133", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50135_ = register("f_50135", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50136_ = register("f_50136", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50137_ = register("basalt", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50141_ = register("glowstone", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50143_ = register("f_50143", new CarvedPumpkinBlock(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50144_ = register("f_50144", new CarvedPumpkinBlock(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50147_ = register("f_50147", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50184_ = register("chain", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50207_ = register("f_50207", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50209_ = register("f_50209", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50211_ = register("f_50211", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50223_ = register("mossy_stone_bricks", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50224_ = register("cracked_stone_bricks", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50259_ = register("end_stone", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50274_ = register("cobblestone_wall", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50275_ = register("f_50275", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50283_ = register("f_50283", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50335_ = register("hay_block", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50352_ = register("terracotta", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50354_ = register("packed_ice", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50375_ = register("f_50375", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50386_ = register("sea_lantern", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50403_ = register("f_50403", new Block(Properties.m_284310_().m_60978_(1.5F)));
	/**
	 * The slab here has no slab-type or waterlogged state, unlike the game's slab block, so it is
	 * always one full-height shape.
	 */
	public static final Block f_50411_ = register("stone_brick_slab", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50450_ = register("f_50450", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50483_ = register("dark_oak_fence", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50568_ = register("blue_ice", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50599_ = register("podzol", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50652_ = register("f_50652", new Block(Properties.m_284310_().m_60978_(1.5F)));
	/**
	 * Lanterns here carry no hanging or waterlogged state, unlike the game's lantern block.
	 */
	public static final Block f_50681_ = register("lantern", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50682_ = register("soul_lantern", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50683_ = register("f_50683", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50684_ = register("f_50684", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50685_ = register("f_50685", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50701_ = register("shroomlight", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50706_ = register("f_50706", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50711_ = register("f_50711", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50730_ = register("f_50730", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50737_ = register("f_50737", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50740_ = register("f_50740", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50741_ = register("gilded_blackstone", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50745_ = register("f_50745", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50752_ = register("f_50752", new Block(Properties.m_284310_().m_60978_(1.5F)));

	/** Named solid blocks, each with an item of the same id. */
	public static final String[] SOLID = {"barrel", "barrier", "beacon", "bedrock", "blackstone", "blast_furnace", "blue_concrete",
			"brewing_stand", "cactus", "cake", "calibrated_sculk_sensor", "campfire", "chain_command_block", "chest", "chiseled_bookshelf",
			"cobblestone", "coal_ore", "command_block", "comparator", "conduit", "crimson_nylium", "daylight_detector", "dispenser", "dropper",
			"emerald_ore", "ender_chest", "furnace", "gold_ore", "green_banner", "heavy_weighted_pressure_plate", "hopper", "iron_block",
			"iron_ore", "jigsaw", "jukebox", "lectern", "lever", "light_gray_concrete", "light_weighted_pressure_plate",
			"magma_block", "note_block", "oak_planks", "observer", "orange_concrete", "orange_stained_glass", "piston",
			"player_head", "pointed_dripstone", "polished_andesite", "polished_blackstone",
			"polished_blackstone_pressure_plate", "purple_banner", "purple_concrete", "purple_stained_glass", "red_stained_glass",
			"redstone_block", "redstone_ore", "reinforced_deepslate", "repeater", "repeating_command_block", "respawn_anchor",
			"sculk_sensor", "sculk_shrieker", "smoker", "smooth_quartz", "soul_campfire", "spawner", "sticky_piston", "stone_bricks",
			"stone_pressure_plate", "structure_block", "target", "tnt", "trapped_chest", "tripwire_hook", "white_concrete",
			"white_stained_glass", "white_wool", "yellow_concrete"};

	static {
		// The game's blocks the mod's code and data name by id: air-like, without collision, or plain solid blocks.
		for (String id : new String[]{"cave_air", "void_air"}) register(id, new AirBlock(Properties.m_284310_().m_60910_().m_222994_().m_60996_()));
		for (String id : new String[]{"bubble_column", "end_gateway", "end_portal", "fire", "kelp", "kelp_plant", "nether_portal", "poppy",
				"powder_snow", "redstone_torch", "redstone_wall_torch", "redstone_wire", "seagrass", "soul_fire", "structure_void",
				"sweet_berry_bush", "tall_seagrass", "tripwire", "wither_rose"}) {
			// These are plain blocks with no collision and no behaviour of their own, unlike the
			// game: fire does not spread or burn out, and portals do not move anything.
			register(id, new Block(Properties.m_284310_().m_60910_()));
		}
		// Chests, furnaces, hoppers and the like get no block entity here, unlike the game, so
		// they hold no items. Bedrock here is breakable at strength 1.5, while the game makes it
		// unbreakable.
		for (String id : SOLID) register(id, new Block(Properties.m_284310_().m_60978_(1.5F)));
		// Piston heads and moving pistons are plain solid blocks here, unlike the game, where they
		// belong to a piston's push.
		for (String id : new String[]{"lava_cauldron", "moving_piston", "piston_head", "player_wall_head"}) register(id, new Block(Properties.m_284310_().m_60978_(1.5F)));
		// The other blocks a planet's terrain plan names (CosmosVariedPlan.Mat): plants and the like without collision, then solid blocks.
		for (String id : new String[]{"blue_orchid", "brain_coral", "brain_coral_fan", "brown_mushroom", "bubble_coral", "bubble_coral_fan", "cave_vines",
				"crimson_fungus", "crimson_roots", "fire_coral", "fire_coral_fan", "glow_lichen", "horn_coral", "horn_coral_fan",
				"large_fern", "lilac", "lily_of_the_valley", "nether_sprouts", "orange_tulip", "peony", "pink_petals", "pink_tulip",
				"red_mushroom", "red_tulip", "rose_bush", "snow", "sugar_cane", "sunflower", "tall_grass", "torch", "tube_coral",
				"tube_coral_fan", "twisting_vines", "twisting_vines_plant", "vine", "warped_fungus", "warped_roots", "weeping_vines",
				"weeping_vines_plant", "white_tulip"}) {
			// These plants are plain blocks that make no check on the ground below, unlike the
			// game, where flowers and similar plants need suitable ground to stay placed.
			register(id, new Block(Properties.m_284310_().m_60910_()));
		}
		// Logs, leaves, slabs and walls in this list get none of the game's states, and each has
		// strength 1.5.
		for (String id : new String[]{"acacia_leaves", "acacia_log", "azalea", "bamboo", "birch_leaves", "birch_log", "black_concrete", "black_wool", "blue_wool",
				"bone_block", "brain_coral_block", "brown_mushroom_block", "brown_terracotta", "bubble_coral_block", "cherry_leaves",
				"cherry_log", "chiseled_stone_bricks", "clay", "crimson_stem", "crying_obsidian", "cut_red_sandstone", "cut_sandstone",
				"cyan_wool", "dark_prismarine", "diorite", "dripstone_block", "end_rod", "end_stone_bricks", "fire_coral_block", "granite",
				"gray_concrete", "honeycomb_block", "horn_coral_block", "iron_bars", "jungle_leaves", "jungle_log", "large_amethyst_bud",
				"light_gray_concrete_powder", "light_gray_terracotta", "light_gray_wool", "lily_pad", "lime_wool", "magenta_wool",
				"mangrove_leaves", "mangrove_log", "mangrove_roots", "medium_amethyst_bud", "melon", "mossy_cobblestone", "mud",
				"mud_bricks", "muddy_mangrove_roots", "mushroom_stem", "mycelium", "nether_wart_block", "netherrack", "obsidian",
				"ochre_froglight", "orange_terracotta", "orange_wool", "packed_mud", "pearlescent_froglight", "prismarine",
				"prismarine_bricks", "purple_wool", "purpur_block", "purpur_pillar", "quartz_block", "quartz_pillar", "red_mushroom_block",
				"red_sand", "red_sandstone", "red_terracotta", "red_wool", "sandstone_slab", "sculk", "sea_pickle", "smooth_basalt",
				"smooth_sandstone", "smooth_stone", "smooth_stone_slab", "spruce_leaves", "spruce_log", "spruce_planks", "stone_brick_wall",
				"stripped_oak_log", "tube_coral_block", "verdant_froglight", "warped_nylium", "warped_stem", "warped_wart_block",
				"white_terracotta", "yellow_terracotta", "yellow_wool"}) {
			register(id, new Block(Properties.m_284310_().m_60978_(1.5F)));
		}
	}

	private Blocks() {
	}

	private static Block register(String id, Block block) {
		return Registry.m_122965_(BuiltInRegistries.f_256975_, id, block);
	}
}
