/*
 * Defines a block whose state holds a horizontal FACING and a WATERLOGGED flag, with a thin shape
 * on one side of its cell, no drawn model, a fixed hardness of 1 and path-finding always allowed.
 * Placement in m_5573_ tries facings from the context until the survival check m_7898_ passes, and
 * m_7898_ asks canAttachTo about the neighbour on the far side of FACING. When a neighbour
 * changes, m_7417_ repeats that check for the supporting side and swaps in the default state of
 * Blocks.f_50016_ if it fails; otherwise a waterlogged state schedules a fluid tick before
 * deferring to BarrierBlock.
 */
package com.dragonminez.common.init.block.custom;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible climbable wall block that attaches to the block behind it.
 */
public class ClimbableBlock extends BarrierBlock implements SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /*
     * Thickness of the shape, measured from the face the block is attached to.
     */
    protected static final float AABB_OFFSET = 3.0F;
    /**
     * 16.0D minus 3 gives 13, so WEST_AABB spans x from 13 to 16 and NORTH_AABB spans z from 13 to
     * 16, while EAST_AABB and SOUTH_AABB span 0 to 3 on x and z; the other two axes always cover
     * the full 0 to 16.
     */
    protected static final VoxelShape EAST_AABB = Block.m_49796_(0.0D, 0.0D, 0.0D, (double) AABB_OFFSET, 16.0D, 16.0D);
    protected static final VoxelShape WEST_AABB = Block.m_49796_(16.0D - (double) AABB_OFFSET, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
    protected static final VoxelShape SOUTH_AABB = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, (double) AABB_OFFSET);
    protected static final VoxelShape NORTH_AABB = Block.m_49796_(0.0D, 0.0D, 16.0D - (double) AABB_OFFSET, 16.0D, 16.0D, 16.0D);

    /**
     * Creates a climbable wall block with facing and waterlogged state.
     */
    public ClimbableBlock(BlockBehaviour.Properties pProperties) {
        super(pProperties);
        // The default state is NORTH and not waterlogged; both properties must be among those
        // registered in m_7926_, or setting them here fails.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH)
                .m_61124_(WATERLOGGED, false)
        );
    }

    /**
     * Gets the shape.
     */
    public VoxelShape m_5940_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        // Any FACING other than NORTH, SOUTH or WEST falls to EAST_AABB; pLevel, pPos and pContext
        // are never read, so the shape depends on FACING alone.
        return switch (pState.m_61143_(FACING)) {
            case NORTH -> NORTH_AABB;
            case SOUTH -> SOUTH_AABB;
            case WEST -> WEST_AABB;
            default -> EAST_AABB;
        };
    }

    /**
     * Returns whether the block at the given position has a sturdy face in the given direction.
     */
    private boolean canAttachTo(BlockGetter pBlockReader, BlockPos pPos, Direction pDirection) {
        // Callers pass the neighbouring cell rather than this block's own position, so the answer
        // comes from the support block's state via m_60783_ with pDirection.
        BlockState blockstate = pBlockReader.m_8055_(pPos);
        return blockstate.m_60783_(pBlockReader, pPos, pDirection);
    }

    /**
     * Checks whether it can survive.
     */
    public boolean m_7898_(BlockState pState, LevelReader pLevel, BlockPos pPos) {
        // The support cell is pPos.m_121945_ of FACING's m_122424_, and the face queried on it is
        // FACING itself; m_5573_ and m_7417_ both reach this through m_60710_.
        Direction direction = pState.m_61143_(FACING);
        return this.canAttachTo(pLevel, pPos.m_121945_(direction.m_122424_()), direction);
    }

    /**
     * Updates shape.
     */
    @Override
    public BlockState m_7417_(BlockState pState, Direction pFacing, BlockState pFacingState, LevelAccessor pLevel, BlockPos pCurrentPos, BlockPos pFacingPos) {
        // Only an update from the side whose m_122424_ equals FACING can remove the block, and
        // only when the survival check then fails; updates from any other side skip the check.
        if (pFacing.m_122424_() == pState.m_61143_(FACING) && !pState.m_60710_(pLevel, pCurrentPos)) {
            return Blocks.f_50016_.m_49966_();
        } else {
            // A waterlogged state schedules a tick of Fluids.f_76193_ at its own position, delayed
            // by that fluid's m_6718_ for this level, so the held fluid is re-ticked after each
            // neighbour change.
            if (pState.m_61143_(WATERLOGGED)) {
                pLevel.m_186469_(pCurrentPos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(pLevel));
            }

            return super.m_7417_(pState, pFacing, pFacingState, pLevel, pCurrentPos, pFacingPos);
        }
    }

    /**
     * Returns null to cancel placement, either when stacking onto a matching block or when no
     * candidate facing has support.
     */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext pContext) {
        // Unless m_7058_ is true, placement is refused when the cell reached from the clicked
        // position through the m_122424_ of m_43719_ already holds this block with FACING equal to
        // m_43719_.
        if (!pContext.m_7058_()) {
            BlockState blockstate = pContext.m_43725_()
                    .m_8055_(pContext.m_8083_().m_121945_(pContext.m_43719_().m_122424_()));
            if (blockstate.m_60713_(this) && blockstate.m_61143_(FACING) == pContext.m_43719_()) {
                return null;
            }
        }

        // blockstate1 is reused across iterations and only FACING is changed on it, so every
        // attempt keeps WATERLOGGED false until a winner is found.
        BlockState blockstate1 = this.m_49966_();
        LevelReader levelreader = pContext.m_43725_();
        BlockPos blockpos = pContext.m_8083_();
        FluidState fluidstate = pContext.m_43725_().m_6425_(pContext.m_8083_());

        // Candidates are tried in the order m_6232_ returns them, skipping any whose axis fails
        // m_122479_; the first whose m_122424_ as FACING survives is returned.
        for (Direction direction : pContext.m_6232_()) {
            if (direction.m_122434_().m_122479_()) {
                blockstate1 = blockstate1.m_61124_(FACING, direction.m_122424_());
                if (blockstate1.m_60710_(levelreader, blockpos)) {
                    // WATERLOGGED is set only when the fluid already present at the position is
                    // Fluids.f_76193_.
                    return blockstate1.m_61124_(WATERLOGGED, fluidstate.m_76152_() == Fluids.f_76193_);
                }
            }
        }

        return null;
    }

    /**
     * Transforms the blockstate with the given rotation.
     */
    public BlockState m_6843_(BlockState pState, Rotation pRotation) {
        // Only FACING is rotated, through pRotation.m_55954_; WATERLOGGED stays as it was.
        return pState.m_61124_(FACING, pRotation.m_55954_(pState.m_61143_(FACING)));
    }

    /**
     * Transforms the blockstate with the given mirror.
     */
    public BlockState m_6943_(BlockState pState, Mirror pMirror) {
        // The mirror is turned into a value from pMirror.m_54846_ of FACING and applied to the
        // whole state with m_60717_.
        return pState.m_60717_(pMirror.m_54846_(pState.m_61143_(FACING)));
    }

    /**
     * Create the block state definition.
     */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // Registering both properties here is what lets the constructor and m_5573_ set them.
        pBuilder.m_61104_(new Property[]{FACING, WATERLOGGED});
    }

    /**
     * Gets the fluid state.
     */
    @Override
    public FluidState m_5888_(BlockState pState) {
        // A waterlogged state reports Fluids.f_76193_ with m_76068_(false); any other state gets
        // BarrierBlock's fluid state.
        return pState.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(pState);
    }

    /**
     * Returns whether path finding is possible.
     */
    @Override
    public boolean m_7420_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        // Path-finding is allowed for every state and position.
        return true;
    }

    /**
     * Gets the render shape.
     */
    public RenderShape m_7514_(BlockState pState) {
        // INVISIBLE for every state, so nothing is drawn even though m_5940_ gives a shape.
        return RenderShape.INVISIBLE;
    }

    /**
     * Returns the player relative block hardness for the given parameters.
     */
    public float m_7749_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        // The same value 1.0F for any state, level and position.
        return 1.0F;
    }
}
