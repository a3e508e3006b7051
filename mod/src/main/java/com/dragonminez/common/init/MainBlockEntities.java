/*
 * Registers two machine blocks, a block item for each and a block entity type bound to each block,
 * on three deferred registers that register must attach to the mod event bus together.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;
import com.dragonminez.common.init.block.custom.FuelGeneratorBlock;
import com.dragonminez.common.init.block.custom.KikonoStationBlock;
import com.dragonminez.common.init.block.entity.FuelGeneratorBlockEntity;
import com.dragonminez.common.init.block.entity.KikonoStationBlockEntity;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Kikono station and the fuel generator: their blocks (each with its block item) and their
 * block entity types.
 */
public final class MainBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, Reference.MOD_ID);
    /**
     * The block suppliers run only when Forge fills the block registry, so any get() on these
     * objects must wait until then.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, Reference.MOD_ID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, Reference.MOD_ID);

    public static final RegistryObject<Block> KIKONO_STATION = BLOCKS.register("kikono_station",
            () -> new KikonoStationBlock(BlockBehaviour.Properties.m_284310_().m_60955_()));
    public static final RegistryObject<Block> FUEL_GENERATOR = BLOCKS.register("fuel_generator",
            () -> new FuelGeneratorBlock(BlockBehaviour.Properties.m_284310_().m_60955_()));

    /**
     * Each type accepts only its one block, read with get() inside the supplier so the lookup
     * waits until the block entity registry is filled, after the blocks exist.
     */
    public static final RegistryObject<BlockEntityType<KikonoStationBlockEntity>> KIKONO_STATION_BE =
            BLOCK_ENTITIES.register("kikono_station_be",
                    () -> BlockEntityType.Builder.m_155273_(KikonoStationBlockEntity::new, KIKONO_STATION.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FuelGeneratorBlockEntity>> FUEL_GENERATOR_BE =
            BLOCK_ENTITIES.register("fuel_generator_be",
                    () -> BlockEntityType.Builder.m_155273_(FuelGeneratorBlockEntity::new, FUEL_GENERATOR.get()).m_58966_(null));

    static {
        // The items take the blocks' registry names and their registry objects are not kept; this
        // static block runs after the block fields above are set, and get() is only called once
        // the item supplier runs.
        ITEMS.register("kikono_station", () -> new BlockItem(KIKONO_STATION.get(), new Item.Properties()));
        ITEMS.register("fuel_generator", () -> new BlockItem(FUEL_GENERATOR.get(), new Item.Properties()));
    }

    private MainBlockEntities() {
    }

    /**
     * Call once during mod construction, since a deferred register can be attached to only one
     * bus.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }
}
