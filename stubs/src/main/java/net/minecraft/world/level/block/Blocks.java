// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The game's own blocks the mod names. Air, water and lava behave as such; the others are plain solid blocks, registered under their runtime names. */
public class Blocks {
	public static final Block f_152470_ = register("f_152470", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152471_ = register("f_152471", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152481_ = register("f_152481", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152482_ = register("f_152482", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152490_ = register("f_152490", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152492_ = register("f_152492", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152495_ = register("f_152495", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152496_ = register("f_152496", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152497_ = register("f_152497", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152499_ = register("f_152499", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152542_ = register("f_152542", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152543_ = register("f_152543", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152544_ = register("f_152544", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152548_ = register("f_152548", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152549_ = register("f_152549", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152550_ = register("f_152550", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152559_ = register("f_152559", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_152588_ = register("f_152588", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_280574_().m_278183_()));
	public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, Properties.m_284310_().m_60910_().m_60978_(100.0F).m_222994_().m_280574_().m_278183_().m_60953_(s -> 15)));
	public static final Block f_49992_ = register("f_49992", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_49994_ = register("f_49994", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_49999_ = register("f_49999", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50004_ = register("f_50004", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50009_ = register("f_50009", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_().m_60910_().m_222994_().m_60996_()));
	public static final Block f_50033_ = register("f_50033", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50034_ = register("f_50034", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50035_ = register("f_50035", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50036_ = register("f_50036", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50050_ = register("f_50050", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50055_ = register("f_50055", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50058_ = register("f_50058", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50062_ = register("f_50062", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50063_ = register("f_50063", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50070_ = register("f_50070", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50074_ = register("f_50074", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50083_ = register("f_50083", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50084_ = register("f_50084", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50087_ = register("f_50087", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50089_ = register("f_50089", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50090_ = register("f_50090", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50111_ = register("f_50111", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50112_ = register("f_50112", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50114_ = register("f_50114", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50115_ = register("f_50115", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50120_ = register("f_50120", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50121_ = register("f_50121", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50126_ = register("f_50126", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50127_ = register("f_50127", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50128_ = register("f_50128", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50133_ = register("f_50133", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50135_ = register("f_50135", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50136_ = register("f_50136", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50137_ = register("f_50137", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50141_ = register("f_50141", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50143_ = register("f_50143", new CarvedPumpkinBlock(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50144_ = register("f_50144", new CarvedPumpkinBlock(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50147_ = register("f_50147", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50184_ = register("f_50184", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50207_ = register("f_50207", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50209_ = register("f_50209", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50211_ = register("f_50211", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50223_ = register("f_50223", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50224_ = register("f_50224", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50259_ = register("f_50259", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50274_ = register("f_50274", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50275_ = register("f_50275", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50283_ = register("f_50283", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50334_ = register("f_50334", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50335_ = register("f_50335", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50352_ = register("f_50352", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50354_ = register("f_50354", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50375_ = register("f_50375", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50386_ = register("f_50386", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50403_ = register("f_50403", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50411_ = register("f_50411", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50440_ = register("f_50440", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50450_ = register("f_50450", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50483_ = register("f_50483", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50493_ = register("f_50493", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50546_ = register("f_50546", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50568_ = register("f_50568", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50599_ = register("f_50599", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50652_ = register("f_50652", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50681_ = register("f_50681", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50682_ = register("f_50682", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50683_ = register("f_50683", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50684_ = register("f_50684", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50685_ = register("f_50685", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50701_ = register("f_50701", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50706_ = register("f_50706", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50711_ = register("f_50711", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50730_ = register("f_50730", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50735_ = register("f_50735", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50737_ = register("f_50737", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50740_ = register("f_50740", new Block(Properties.m_284310_().m_60978_(1.5F)));
	public static final Block f_50741_ = register("f_50741", new Block(Properties.m_284310_().m_60978_(1.5F)));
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
			register(id, new Block(Properties.m_284310_().m_60910_()));
		}
		for (String id : SOLID) register(id, new Block(Properties.m_284310_().m_60978_(1.5F)));
		for (String id : new String[]{"lava_cauldron", "moving_piston", "piston_head", "player_wall_head"}) register(id, new Block(Properties.m_284310_().m_60978_(1.5F)));
	}

	private Blocks() {
	}

	private static Block register(String id, Block block) {
		return Registry.m_122965_(BuiltInRegistries.f_256975_, id, block);
	}
}
