// Replacement for the core mod's API: the dragon altar block, one per planet's ball set.
package com.dbchampions.core.common.block;

import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.dbchampions.core.server.dragon.DragonCycleService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placed on a server, the altar is a shrine of its set; a ball carrier who uses it seats the
 * set's balls he carries (see {@link DragonCycleService#useAltar}).
 */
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

	private static DragonCycle.Position at(Level level, BlockPos pos) {
		return new DragonCycle.Position(level.m_46472_().m_135782_().toString(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return new DragonAltarBlockEntity(pos, state);
	}

	@Override
	public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		if (!level.m_5776_()) DragonCycleService.INSTANCE.altarPlaced(planet, at(level, pos));
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		if (!level.m_5776_() && newState.m_60734_() != this) DragonCycleService.INSTANCE.altarRemoved(at(level, pos));
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
			BlockHitResult hit) {
		if (level.m_5776_()) return InteractionResult.SUCCESS;
		if (!(player instanceof ServerPlayer sp) || !(level.m_7702_(pos) instanceof DragonAltarBlockEntity altar)) {
			return InteractionResult.PASS;
		}
		return DragonCycleService.INSTANCE.useAltar(sp, planet, altar) > 0 ? InteractionResult.CONSUME : InteractionResult.PASS;
	}
}
