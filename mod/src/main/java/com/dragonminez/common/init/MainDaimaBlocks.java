/*
 * Declares the Demon Realm terrain, flora, ore, shield, crystal and ball blocks through one block
 * register and one item register. Each entry goes through registerBlock, which queues a block
 * supplier and a BlockItem supplier under the same id, so nothing is built when the class loads.
 * The suppliers run only once register(modEventBus) has attached both registers and Forge fires
 * its registration events. A static initializer adds fourteen ball ids after the named fields,
 * relying on Java's top-to-bottom static initialization so both registers already exist.
 */
package com.dragonminez.common.init;

import com.dragonminez.common.init.block.custom.DemonRealmBlocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static registration state, and its fields are read through their RegistryObject
 * handles once registration has run.
 */
public final class MainDaimaBlocks {

    // Sound type with no audible sound events, shared by all Daima blocks.
    private static final SoundType SILENT = new SoundType(
            0f, 1f,
            SoundEvents.f_271165_, SoundEvents.f_271165_, SoundEvents.f_271165_,
            SoundEvents.f_271165_, SoundEvents.f_271165_);

    /**
     * Must be initialized before the first registerBlock call; declaring it above every caller
     * makes Java's textual static order guarantee that.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.f_256747_, "dragonminez");
    /**
     * Receives one BlockItem per block id; MainDaimaItems.ITEMS feeds the same item registry under
     * the same namespace, so these ids share a namespace with majilite and the tamagami items.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.f_256913_, "dragonminez");

    // Registers a block together with its plain BlockItem under the same id.
    private static <T extends Block> RegistryObject<T> registerBlock(String id, Supplier<T> supplier) {
        // The returned handle is what the named fields store; calling get() on it before block
        // registration has run would fail.
        RegistryObject<T> block = BLOCKS.register(id, supplier);
        // block.get() sits inside the lambda rather than being evaluated here, because Forge
        // registers blocks before items, so the block already exists when this item supplier
        // finally runs.
        ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    // --- Rocks, soils, and ash ---
    public static final RegistryObject<Block> DEMON_ROCK = registerBlock("demon_rock",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50730_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283927_)
                    .m_60999_()
            ));

    public static final RegistryObject<Block> MAKAI_STONE = registerBlock("makai_stone",
            () -> new DemonRealmBlocks.SkylitBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283832_)
                    .m_60999_().m_60918_(SILENT)
            ));

    public static final RegistryObject<Block> MAKAI_STRATA_STONE = registerBlock("makai_strata_stone",
            () -> new DemonRealmBlocks.SkylitBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283843_)
                    .m_60999_().m_60918_(SILENT)
            ));

    public static final RegistryObject<Block> MAKAI_GRASS_BLOCK = registerBlock("makai_grass_block",
            () -> new DemonRealmBlocks.SkylitSoilBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50493_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283824_)
                    .m_60978_(0.6f).m_60918_(SILENT)
            ));

    public static final RegistryObject<Block> MAKAI_DIRT = registerBlock("makai_dirt",
            () -> new DemonRealmBlocks.SkylitSoilBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50493_)
                    .m_60918_(SILENT).m_60918_(SILENT)
            ));

    public static final RegistryObject<Block> MAKAI_SAND = registerBlock("makai_sand",
            () -> new DemonRealmBlocks.SkylitSandBlock(0xD7C281, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283761_)
            ));

    public static final RegistryObject<Block> LILAC_SAND = registerBlock("lilac_sand",
            () -> new DemonRealmBlocks.SkylitSandBlock(0xCFA9C9, BlockBehaviour.Properties.m_60926_(Blocks.f_49992_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283765_)
            ));

    /**
     * The trailing four-argument lambda ignores state, level, position and type and returns false
     * for every call.
     */
    public static final RegistryObject<Block> DARK_SEA_CLOUD = registerBlock("dark_sea_cloud",
            () -> new DemonRealmBlocks.DarkSeaCloudBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_152499_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0f, 3600000.0f).m_60918_(SILENT).m_60910_().m_222994_().m_246721_()
                    .m_60922_((pState, pLevel, pPos, pType) -> false)
            ));

    public static final RegistryObject<Block> DEMON_REALM_CRUST = registerBlock("demon_realm_crust",
            () -> new DemonRealmBlocks.SkylitBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50752_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283818_).m_222994_()
            ));

    public static final RegistryObject<Block> TURQUOISE_ROCK = registerBlock("turquoise_rock",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283772_)
                    .m_60999_()
            ));

    public static final RegistryObject<Block> RED_ASH = registerBlock("red_ash",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_50136_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283798_)
                    .m_60918_(SILENT)
            ));

    /**
     * The lambda ignores its argument, giving the same value 6 for every state of this block.
     */
    public static final RegistryObject<Block> DEMON_MAGMA_ROCK = registerBlock("demon_magma_rock",
            () -> new MagmaBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50450_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283820_)
                    .m_60953_(i -> 6)
            ));

    // --- Flora ---
    public static final RegistryObject<Block> MAKAI_SHRUB = registerBlock("makai_shrub",
            () -> new DemonRealmBlocks.MakaiShrubBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50035_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283772_)
            ));

    // --- Ores ---
    public static final RegistryObject<Block> MAJILITE_ORE = registerBlock("majilite_ore",
            () -> new DropExperienceBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50089_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283772_)
                    .m_60999_().m_60913_(3f, 6f), UniformInt.m_146622_(0, 0)));

    // --- Shields ---
    public static final RegistryObject<Block> LIGHT_SHIELD = registerBlock("light_shield",
            () -> new DemonRealmBlocks.LightShieldBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60918_(SILENT).m_284180_(MapColor.f_283750_).m_60913_(-1.0f, 3600000.0f).m_60910_().m_60955_().m_222994_().m_60991_((s,g,p) -> true).m_60918_(SILENT).m_278166_(PushReaction.BLOCK).m_60922_((s,g,p,t) -> false).m_60971_((s,g,p) -> false).m_60960_((s,g,p) -> false)
            ));

    public static final RegistryObject<Block> GAS_VENT = registerBlock("gas_vent",
            () -> new DemonRealmBlocks.GasVentBlock(BlockBehaviour.Properties.m_60926_(Blocks.f_50069_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283832_)
                    .m_60999_().m_60918_(SILENT)
            ));

    /**
     * Both three-argument lambdas ignore state, getter and position and return false for every
     * call.
     */
    public static final RegistryObject<Block> MAKAI_BUSH = registerBlock("makai_bush",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152470_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283772_)
                    .m_60971_((s,g,p) -> false).m_60960_((s,g,p) -> false)
            ));

    /**
     * As with the magma rock, the lambda returns a constant, here 10, whatever state it receives.
     */
    public static final RegistryObject<Block> CRIMSON_CRYSTAL = registerBlock("crimson_crystal",
            () -> new Block(BlockBehaviour.Properties.m_60926_(Blocks.f_152490_)
                    .m_60918_(SILENT).m_284180_(MapColor.f_283913_)
                    .m_60953_(i -> 10).m_60999_()
            ));

    // --- Dragon balls (the ids data/dragonminez/dragon_balls.json names), each with its item ---
    static {
        // Runs star from 1 to 7 inclusive, so it queues dball1 to dball7 plus dball1_namek to
        // dball7_namek: 14 blocks and 14 items. The returned handles are discarded, so these
        // blocks are reachable only by id lookup in the registry, not through fields.
        for (int star = 1; star <= 7; star++) {
            registerBlock("dball" + star, () -> new Block(BlockBehaviour.Properties.m_284310_().m_60955_()));
            registerBlock("dball" + star + "_namek", () -> new Block(BlockBehaviour.Properties.m_284310_().m_60955_()));
        }
    }

    /**
     * Calling this forces class initialization first, so every named field and the ball loop have
     * queued their entries before either register is attached to the mod event bus.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
    }
}
