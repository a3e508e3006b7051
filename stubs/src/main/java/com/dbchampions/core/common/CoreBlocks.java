// Replacement for the core mod's API: the core's blocks and block entity types (the dragon altars).
package com.dbchampions.core.common;

import com.dbchampions.core.common.block.DragonAltarBlock;
import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CoreBlocks {
	public static final String MOD_ID = "championscore";

	private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
	private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);

	public static final RegistryObject<DragonAltarBlock> DRAGON_ALTAR = BLOCKS.register("dragon_altar",
			() -> new DragonAltarBlock(BlockBehaviour.Properties.m_284310_(), "earth"));
	public static final RegistryObject<DragonAltarBlock> NAMEK_DRAGON_ALTAR = BLOCKS.register("namek_dragon_altar",
			() -> new DragonAltarBlock(BlockBehaviour.Properties.m_284310_(), "namek"));
	public static final RegistryObject<BlockEntityType<DragonAltarBlockEntity>> DRAGON_ALTAR_BE =
			BLOCK_ENTITIES.register("dragon_altar", () -> BlockEntityType.Builder
					.m_155273_(DragonAltarBlockEntity::new, DRAGON_ALTAR.get(), NAMEK_DRAGON_ALTAR.get()).m_58966_(null));

	private CoreBlocks() {
	}

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		BLOCK_ENTITIES.register(modBus);
	}
}
