// Stand-in for Forge: events about a piston moving blocks; cancelling Pre stops the move.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {

	private final Direction direction;

	public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
		super(level, pos, level.m_8055_(pos));
		this.direction = direction;
	}

	public BlockPos getFaceOffsetPos() {
		return getPos().m_121945_(direction);
	}

	/** The blocks the piston would move; none is known to this host, so null (the callers check for it). */
	public PistonStructureResolver getStructureHelper() {
		return null;
	}

	@Cancelable
	public static class Pre extends PistonEvent {

		public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
			super(level, pos, direction, moveType);
		}
	}

	public enum PistonMoveType {
		EXTEND(true), RETRACT(false);

		PistonMoveType(boolean isExtend) {
		}
	}
}
