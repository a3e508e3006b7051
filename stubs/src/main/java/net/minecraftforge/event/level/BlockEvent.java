// Stand-in for Forge: events about a block (broken, placed, trampled, changed by a fluid).
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {

	private final LevelAccessor level;
	private final BlockPos pos;
	private final BlockState state;

	public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
		this.level = level;
		this.pos = pos;
		this.state = state;
	}

	public LevelAccessor getLevel() {
		return level;
	}

	public BlockPos getPos() {
		return pos;
	}

	public BlockState getState() {
		return state;
	}

	@Cancelable
	public static class BreakEvent extends BlockEvent {

		private final Player player;

		public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
			super(level, pos, state);
			this.player = player;
		}

		public Player getPlayer() {
			return player;
		}
	}

	@Cancelable
	public static class EntityPlaceEvent extends BlockEvent {

		private final Entity entity;

		/**
		 * The snapshot and placedAgainst are not kept, while Forge returns them from
		 * getBlockSnapshot and getPlacedAgainst.
		 */
		public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, Entity entity) {
			super(blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getCurrentBlock());
			this.entity = entity;
		}

		public Entity getEntity() {
			return entity;
		}
	}

	@Cancelable
	public static class EntityMultiPlaceEvent extends EntityPlaceEvent {

		private final List<BlockSnapshot> blockSnapshots;

		public EntityMultiPlaceEvent(List<BlockSnapshot> blockSnapshots, BlockState placedAgainst, Entity entity) {
			super(blockSnapshots.get(0), placedAgainst, entity);
			this.blockSnapshots = List.copyOf(blockSnapshots);
		}

		public List<BlockSnapshot> getReplacedBlockSnapshots() {
			return blockSnapshots;
		}
	}

	@Cancelable
	public static class FarmlandTrampleEvent extends BlockEvent {

		private final Entity entity;

		/**
		 * The fall distance is dropped, while Forge returns it from getFallDistance.
		 */
		public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
			super(level, pos, state);
			this.entity = entity;
		}

		public Entity getEntity() {
			return entity;
		}
	}

	public static class FluidPlaceBlockEvent extends BlockEvent {

		private final BlockState origState;

		public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState state) {
			super(level, pos, state);
			this.origState = level.m_8055_(pos);
		}

		/**
		 * This does nothing here, while in Forge the given state is kept for getNewState and
		 * becomes the block that is placed.
		 */
		public void setNewState(BlockState state) {
		}

		public BlockState getOriginalState() {
			return origState;
		}
	}
}
