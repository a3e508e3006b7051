package com.dragonminez.common.init;

import com.dragonminez.Reference;
import com.dragonminez.common.init.block.entity.FuelGeneratorBlockEntity;
import com.dragonminez.common.init.block.entity.KikonoStationBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Block entity types of the Kikono station and the fuel generator. No registry of this tree
 * registers the two blocks, so the types list no valid block.
 */
public final class MainBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, Reference.MOD_ID);

	public static final RegistryObject<BlockEntityType<KikonoStationBlockEntity>> KIKONO_STATION_BE =
			BLOCK_ENTITIES.register("kikono_station_be",
					() -> BlockEntityType.Builder.m_155273_(KikonoStationBlockEntity::new).m_58966_(null));
	public static final RegistryObject<BlockEntityType<FuelGeneratorBlockEntity>> FUEL_GENERATOR_BE =
			BLOCK_ENTITIES.register("fuel_generator_be",
					() -> BlockEntityType.Builder.m_155273_(FuelGeneratorBlockEntity::new).m_58966_(null));

	private MainBlockEntities() {
	}

	public static void register(IEventBus modEventBus) {
		BLOCK_ENTITIES.register(modEventBus);
	}
}
