/*
 * Implements a two-block-tall station. The player places the LOWER half, and m_6402_ then writes
 * an UPPER copy with the same FACING into the block above. Only the lower half gets a
 * KikonoStationBlockEntity, a ticker and a drops() call. A click on the upper half is sent one
 * block down, so both halves open the same screen. m_7417_ keeps the pair linked by turning a half
 * into air when its partner is gone, and a creative-mode break of the upper half also clears the
 * lower half directly.
 */
package com.dragonminez.common.init.block.custom;

import com.dragonminez.common.init.MainBlockEntities;
import com.dragonminez.common.init.block.entity.KikonoStationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class KikonoStationBlock extends BaseEntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
	public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
	/**
	 * A full 16×16×16 cube, returned for every state of either half.
	 */
	private static final VoxelShape SHAPE = Block.m_49796_(0D, 0D, 0D, 16D, 16D, 16D);

	public KikonoStationBlock(BlockBehaviour.Properties pProperties) {
		super(pProperties);
		this.m_49959_((this.f_49792_.m_61090_()).m_61124_(FACING, Direction.NORTH).m_61124_(HALF, DoubleBlockHalf.LOWER));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
		pBuilder.m_61104_(FACING, HALF);
	}

	@Override
	public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
		return SHAPE;
	}

	@Override
	public RenderShape m_7514_(BlockState pState) {
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext pContext) {
		BlockPos pos = pContext.m_8083_();
		Level level = pContext.m_43725_();
		// Placement is refused (null) when the block sits at or above m_151558_() - 1, or when the
		// position above fails m_60629_ for this context. This ensures there is room for the upper
		// half; if m_151558_ returns H, a placement at y = H - 1 is refused.
		if (pos.m_123342_() >= level.m_151558_() - 1 || !level.m_8055_(pos.m_7494_()).m_60629_(pContext)) {
			return null;
		}
		return this.m_49966_()
				.m_61124_(FACING, pContext.m_8125_().m_122424_())
				.m_61124_(HALF, DoubleBlockHalf.LOWER);
	}

	@Override
	public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
		// The upper state is derived from pState, so it inherits FACING and changes only HALF; 3
		// is the flags argument passed to m_7731_.
		pLevel.m_7731_(pPos.m_7494_(), pState.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
	}

	@Override
	public BlockState m_7417_(BlockState pState, Direction pFacing, BlockState pFacingState,
	                          LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pFacingPos) {
		DoubleBlockHalf half = pState.m_61143_(HALF);
		// This picks out the update coming from the partner's side: LOWER with UP gives true ==
		// true, UPPER with DOWN gives false == false. That neighbour must be this block with the
		// opposite half, otherwise this half becomes air.
		if (pFacing.m_122434_() == Direction.Axis.Y
				&& (half == DoubleBlockHalf.LOWER) == (pFacing == Direction.UP)) {
			return pFacingState.m_60713_(this) && pFacingState.m_61143_(HALF) != half
					? pState
					: Blocks.f_50016_.m_49966_();
		}
		// The lower half also becomes air when an update comes from below and m_60710_ fails at
		// its position.
		if (half == DoubleBlockHalf.LOWER && pFacing == Direction.DOWN && !pState.m_60710_(pLevel, pCurrentPos)) {
			return Blocks.f_50016_.m_49966_();
		}
		return super.m_7417_(pState, pFacing, pFacingState, pLevel, pCurrentPos, pFacingPos);
	}

	@Override
	public void m_5707_(Level pLevel, BlockPos pPos, BlockState pState, Player pPlayer) {
		// The extra clearing runs only when f_46443_ is false and the player's m_7500_ is true,
		// before the normal super handling.
		if (!pLevel.f_46443_ && pPlayer.m_7500_()) {
			preventCreativeDropFromBottomPart(pLevel, pPos, pState, pPlayer);
		}
		super.m_5707_(pLevel, pPos, pState, pPlayer);
	}

	protected static void preventCreativeDropFromBottomPart(Level pLevel, BlockPos pPos,
	                                                        BlockState pState, Player pPlayer) {
		DoubleBlockHalf half = pState.m_61143_(HALF);
		// Only the upper half acts: if the block below is this same block in its LOWER half, it is
		// replaced with air (flags 35), and level event 2001 is sent with that state's id.
		if (half == DoubleBlockHalf.UPPER) {
			BlockPos belowPos = pPos.m_7495_();
			BlockState belowState = pLevel.m_8055_(belowPos);
			if (belowState.m_60713_(pState.m_60734_())
					&& belowState.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
				pLevel.m_7731_(belowPos, Blocks.f_50016_.m_49966_(), 35);
				pLevel.m_5898_(pPlayer, 2001, belowPos, Block.m_49956_(belowState));
			}
		}
	}

	@Override
	public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pMovedByPiston) {
		// Only the lower half owns the entity, so drops() is called only for it, and only when the
		// block itself changes.
		if (pState.m_60734_() != pNewState.m_60734_() && pState.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
			BlockEntity blockEntity = pLevel.m_7702_(pPos);
			if (blockEntity instanceof KikonoStationBlockEntity station) {
				station.drops();
			}
		}
		super.m_6810_(pState, pLevel, pPos, pNewState, pMovedByPiston);
	}

	@Override
	public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos,
	                                 Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
		if (!pLevel.m_5776_()) {

			BlockPos targetPos = pPos;
			// The upper half has no entity, so the click is redirected to the lower half's
			// position.
			if (pState.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
				targetPos = pPos.m_7495_();
			}

			BlockEntity entity = pLevel.m_7702_(targetPos);
			if (entity instanceof KikonoStationBlockEntity station) {
				NetworkHooks.openScreen((ServerPlayer) pPlayer, station, targetPos);
			} else {
				// A missing station entity at the lower position is treated as an error: the click
				// throws instead of being ignored.
				throw new IllegalStateException("Container provider missing at " + targetPos);
			}
		}
		return InteractionResult.m_19078_(pLevel.m_5776_());
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
		// Only the lower half gets an entity; null leaves the upper half without one.
		if (pState.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
			return new KikonoStationBlockEntity(pPos, pState);
		}
		return null;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
			Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
		// There is no ticker for the upper half or when m_5776_ is true; otherwise m_152132_
		// returns one only for KIKONO_STATION_BE.
		if (pLevel.m_5776_() || pState.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
			return null;
		}
		return m_152132_(pBlockEntityType, MainBlockEntities.KIKONO_STATION_BE.get(),
				(level, pos, state, blockEntity) -> blockEntity.tick(level, pos, state));
	}
}
