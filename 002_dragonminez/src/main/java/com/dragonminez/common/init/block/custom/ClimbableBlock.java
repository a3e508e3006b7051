/*
 * Defines an invisible, waterloggable block whose single horizontal FACING picks a shape 3 units
 * thick along one edge of the cell. Placement walks the context's directions, sets FACING from
 * each horizontal one and keeps the first state that passes the survival check, which asks
 * canAttachTo about one neighbour chosen from FACING. A neighbour update reruns that check only
 * when it comes from that support side, swapping in Blocks.f_50016_'s default state on failure.
 * Rotation and mirroring only remap FACING.
 */
package com.dragonminez.common.init.block.custom;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BarrierBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClimbableBlock extends BarrierBlock implements SimpleWaterloggedBlock {
    
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    /**
     * True when the block shares its cell with water; it drives the fluid state and the water tick
     * on updates.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /**
     * Thickness in sixteenths of a block, so each shape covers 3 of the 16 units along one axis.
     */
    protected static final float AABB_OFFSET = 3.0F;
    protected static final VoxelShape EAST_AABB = Block.m_49796_(0.0D, 0.0D, 0.0D, (double)AABB_OFFSET, (double)16.0F, (double)16.0F);
    /**
     * Spans x from 13 to 16, mirroring EAST_AABB's 0 to 3: 16 - 3 = 13.
     */
    protected static final VoxelShape WEST_AABB = Block.m_49796_((double)(16.0F - AABB_OFFSET), 0.0D, 0.0D, (double)16.0F, (double)16.0F, (double)16.0F);
    protected static final VoxelShape SOUTH_AABB = Block.m_49796_(0.0D, 0.0D, 0.0D, (double)16.0F, (double)16.0F, (double)AABB_OFFSET);
    /**
     * Spans z from 13 to 16; SOUTH_AABB mirrors it at z 0 to 3.
     */
    protected static final VoxelShape NORTH_AABB = Block.m_49796_(0.0D, 0.0D, (double)(16.0F - AABB_OFFSET), (double)16.0F, (double)16.0F, (double)16.0F);

    public ClimbableBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);

        // The default state faces NORTH and starts dry, and placement starts from it through
        // m_49966_.
        this.m_49959_((BlockState)((BlockState)((BlockState)this.f_49792_.m_61090_()).m_61124_(FACING, Direction.NORTH)).m_61124_(WATERLOGGED, Boolean.valueOf(false)));
    }

    @Override
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // The EAST case falls through to default, so EAST and any unmatched value share EAST_AABB;
        // FACING = WEST returns WEST_AABB, x from 13 to 16.
        switch((Direction)pState.m_61143_(FACING)) {
            case NORTH:
                return NORTH_AABB;
            case SOUTH:
                return SOUTH_AABB;
            case EAST:
            default:
                return EAST_AABB;
            case WEST:
                return WEST_AABB;
        }
    }

    /**
     * Asks the state at pPos whether m_60783_ holds for pDirection; the survival check passes
     * FACING itself as that side.
     */
    private boolean canAttachTo(BlockGetter pBlockReader, BlockPos pPos, Direction pDirection) {
        BlockState blockstate = pBlockReader.m_8055_(pPos);
        return blockstate.m_60783_(pBlockReader, pPos, pDirection);
    }

    @Override
    public boolean m_7898_(BlockState pState, LevelReader pLevel, BlockPos pPos) {
        Direction direction = pState.m_61143_(FACING);
        // Support is looked up at the neighbour reached by m_121945_ along FACING's m_122424_, not
        // along FACING itself.
        BlockPos blockpos = pPos.m_121945_(direction.m_122424_());
        return this.canAttachTo(pLevel, blockpos, direction);
    }

    public BlockState m_7417_(BlockState pState, Direction pFacing, BlockState pFacingState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pFacingPos) {
        // Only an update from the support side, where pFacing's m_122424_ equals FACING, can
        // remove the block, and only if the survival check now fails.
        if (pFacing.m_122424_() == pState.m_61143_(FACING) && !pState.m_60710_(pLevel, pCurrentPos)) {
            return Blocks.f_50016_.m_49966_();
        } else {
            if (pState.m_61143_(WATERLOGGED)) {
                // While waterlogged, a water tick is scheduled with water's own delay so the fluid
                // keeps updating around the block.
                pLevel.m_186469_(pCurrentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(pLevel));
            }

            return super.m_7417_(pState, pFacing, pFacingState, pLevel, pCurrentPos, pFacingPos);
        }
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // Unless m_7058_ holds, a neighbour of this same block whose FACING equals the clicked
        // face m_43719_ cancels placement.
        if (!pContext.m_7058_()) {
            BlockState blockstate = pContext.m_43725_().m_8055_(pContext.m_8083_().m_121945_(pContext.m_43719_().m_122424_()));
            if (blockstate.m_60713_(this) && blockstate.m_61143_(FACING) == pContext.m_43719_()) {
                return null;
            }
        }

        BlockState blockstate1 = this.m_49966_();
        Level level = pContext.m_43725_();
        BlockPos blockpos = pContext.m_8083_();
        FluidState fluidstate = pContext.m_43725_().m_6425_(pContext.m_8083_());

        // Vertical directions fail the m_122479_ test and are skipped; FACING is overwritten on
        // each pass, and the first direction whose m_122424_ gives a surviving state wins.
        for(Direction direction : pContext.m_6232_()) {
            if (direction.m_122434_().m_122479_()) {
                blockstate1 = blockstate1.m_61124_(FACING, direction.m_122424_());
                if (blockstate1.m_60710_(level, blockpos)) {
                    // WATERLOGGED is set only when the fluid already at the spot is exactly
                    // Fluids.f_76193_.
                    return blockstate1.m_61124_(WATERLOGGED, Boolean.valueOf(fluidstate.m_76152_() == Fluids.f_76193_));
                }
            }
        }

        // No horizontal direction gave a surviving state, so nothing is placed.
        return null;
    }

    @Override
    public BlockState m_6843_(BlockState pState, Rotation pRotation) {
        return pState.m_61124_(FACING, pRotation.m_55954_(pState.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState pState, Mirror pMirror) {
        // Mirroring goes through the rotation m_54846_ derives from FACING, applied by m_60717_.
        return pState.m_60717_(pMirror.m_54846_(pState.m_61143_(FACING)));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // Both properties must be registered here for the m_61124_ calls in the constructor and
        // placement to apply.
        pBuilder.m_61104_(FACING, WATERLOGGED);
    }

    public FluidState m_5888_(BlockState pState) {
        // Waterlogged states report water via m_76068_(false); dry states defer to the parent.
        return pState.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(pState);
    }

    // Skylight passes through the block.
    public boolean m_7420_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return true;
    }

    @Override
    public RenderShape m_7514_(BlockState pState) {
        return RenderShape.INVISIBLE;
    }

    // Full brightness, so the block casts no ambient occlusion shade.
    @Override
    public float m_7749_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return 1.0F;
    }

}
