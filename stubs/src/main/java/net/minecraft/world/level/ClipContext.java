// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
	private final Vec3 from;
	private final Vec3 to;
	private final Block block;
	private final Fluid fluid;
	private final Entity entity;

	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
		this.from = from;
		this.to = to;
		this.block = block;
		this.fluid = fluid;
		this.entity = entity;
	}

	public Vec3 m_45693_() {
		return to;
	}

	public Vec3 m_45702_() {
		return from;
	}

	public Entity getEntity() {
		return entity;
	}

	public Block block() {
		return block;
	}

	public Fluid fluid() {
		return fluid;
	}

	public enum Block {
		COLLIDER,
		OUTLINE,
		VISUAL,
		FALLDAMAGE_RESETTING;

		/** Whether a ray of this kind stops at the given block state. */
		public boolean stopsAt(BlockState state) {
			return switch (this) {
				// Falldamage resetting acts as collider; the game stops it only at blocks tagged
				// to reset fall damage.
				case COLLIDER, FALLDAMAGE_RESETTING -> !state.m_60795_() && state.hasCollision();
				// The game tests outline or visual shapes.
				case OUTLINE, VISUAL -> !state.m_60795_() && state.m_60819_().m_76178_();
			};
		}
	}

	public enum Fluid {
		NONE,
		SOURCE_ONLY,
		ANY,
		WATER;

		public boolean m_45733_(FluidState state) {
			return switch (this) {
				case NONE -> false;
				case SOURCE_ONLY -> state.m_76170_();
				case ANY -> !state.m_76178_();
				case WATER -> state.m_205070_(net.minecraft.tags.FluidTags.f_13131_);
			};
		}

	}
}
