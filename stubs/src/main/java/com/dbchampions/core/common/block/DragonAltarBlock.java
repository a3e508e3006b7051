// Replacement for the core mod's API: the dragon altar block, one per planet's ball set.
package com.dbchampions.core.common.block;

import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DragonAltarBlock extends Block implements EntityBlock {
	private final String planet;

	public DragonAltarBlock(Properties properties, String planet) {
		super(properties);
		this.planet = planet;
	}

	/** The ball set the altar takes: "earth" or "namek". */
	public String planet() {
		return planet;
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new DragonAltarBlockEntity(pos, state);
	}
}
