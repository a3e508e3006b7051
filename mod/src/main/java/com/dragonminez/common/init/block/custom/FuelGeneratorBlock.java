/*
 * Defines a block with a FACING direction and a LIT flag that is backed by a
 * FuelGeneratorBlockEntity and hands interaction, removal and ticking to that entity. A click
 * opens the entity's screen for the player, replacing the block with a different block calls the
 * entity's drops(), and the ticker calls the entity's own tick, but only in a level where m_5776_
 * is false. This class reads LIT only to play sounds and spawn particles in m_214162_; nothing
 * here sets it to true.
 */
package com.dragonminez.common.init.block.custom;

import com.dragonminez.common.init.MainBlockEntities;
import com.dragonminez.common.init.block.entity.FuelGeneratorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class FuelGeneratorBlock extends BaseEntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
	public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

	public FuelGeneratorBlock(BlockBehaviour.Properties pProperties) {
		super(pProperties);
		// The default state is NORTH and not lit; both properties must also be added in m_7926_
		// for this state to accept them.
		this.m_49959_(
				this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH)
						.m_61124_(LIT, false));
	}

	@Override
	public RenderShape m_7514_(BlockState pState) {
		// ENTITYBLOCK_ANIMATED leaves the drawing to a block entity renderer instead of a static
		// block model.
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
		pBuilder.m_61104_(FACING, LIT);
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext pContext) {
		// FACING is the placement context's m_8125_ direction passed through m_122424_; LIT keeps
		// its default of false.
		return this.m_49966_().m_61124_(FACING, pContext.m_8125_().m_122424_());
	}

	@Override
	public BlockState m_6843_(BlockState pState, Rotation pRotation) {
		return pState.m_61124_(FACING, pRotation.m_55954_(pState.m_61143_(FACING)));
	}

	@Override
	public BlockState m_6943_(BlockState pState, Mirror pMirror) {
		// A mirror is turned into a rotation of the current FACING and applied through m_60717_,
		// so FACING stays the only property affected.
		return pState.m_60717_(pMirror.m_54846_(pState.m_61143_(FACING)));
	}

	@Override
	public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
		// The screen is opened only when m_5776_ is false, and the cast to ServerPlayer relies on
		// the player being one in that case.
		if (!pLevel.m_5776_()) {
			BlockEntity entity = pLevel.m_7702_(pPos);
			if (entity instanceof FuelGeneratorBlockEntity generator) {
				NetworkHooks.openScreen((ServerPlayer) pPlayer, generator, pPos);
			}
		}
		// Both sides return a result built from the same flag, so they agree that the click was
		// handled.
		return InteractionResult.m_19078_(pLevel.m_5776_());
	}

	@Override
	public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pMovedByPiston) {
		// drops() runs only when the block itself is replaced; without this check a change of
		// FACING or LIT alone would also call it.
		if (pState.m_60734_() != pNewState.m_60734_()) {
			BlockEntity blockEntity = pLevel.m_7702_(pPos);
			if (blockEntity instanceof FuelGeneratorBlockEntity generator) {
				generator.drops();
			}
		}

		// super is called after drops(), so the entity can still be read above.
		super.m_6810_(pState, pLevel, pPos, pNewState, pMovedByPiston);
	}

	@Nullable
	@Override
	public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
		return new FuelGeneratorBlockEntity(pPos, pState);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
		// No ticker exists when m_5776_ is true, so the entity's tick runs on one side only.
		if (pLevel.m_5776_()) {
			return null;
		}

		// m_152132_ gives the ticker only when pBlockEntityType matches FUEL_GENERATOR_BE, and
		// null for any other type.
		return m_152132_(pBlockEntityType, MainBlockEntities.FUEL_GENERATOR_BE.get(),
				(level, pos, state, blockEntity) -> blockEntity.tick(level, pos, state));
	}

	@Override
	public void m_214162_(BlockState pState, Level pLevel, BlockPos pPos, RandomSource pRandom) {
		if (pState.m_61143_(LIT)) {
			// While lit, each call has a 10% chance (m_188500_ below 0.1) of playing a sound at
			// the horizontal centre of the block, at its base y.
			if (pRandom.m_188500_() < 0.1) {
				pLevel.m_7785_(pPos.m_123341_() + 0.5, pPos.m_123342_(), pPos.m_123343_() + 0.5, SoundEvents.f_11907_, SoundSource.BLOCKS, 1.0F, 1.0F, false);
			}

			double d0 = (double) pPos.m_123341_() + 0.5;
			double d1 = (double) pPos.m_123342_();
			double d2 = (double) pPos.m_123343_() + 0.5;

			// Independently, another 10% chance spawns a motionless particle 1.1 above the block's
			// y, so a block at y 64 gives a particle at 65.1.
			if (pRandom.m_188500_() < 0.1) {
				pLevel.m_7106_(ParticleTypes.f_123762_, d0, d1 + 1.1, d2, 0.0, 0.0, 0.0);
			}
		}
	}
}
