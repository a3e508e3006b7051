// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
	private Heightmap() {
	}

	/** Heights are read from the level's blocks when asked, so there is nothing to prime. */
	public static void m_64256_(net.minecraft.world.level.chunk.ChunkAccess chunk, java.util.Set<Types> types) {
	}

	public enum Types {
		WORLD_SURFACE_WG(s -> !s.m_60795_()),
		WORLD_SURFACE(s -> !s.m_60795_()),
		OCEAN_FLOOR_WG(BlockState::m_280555_),
		OCEAN_FLOOR(BlockState::m_280555_),
		MOTION_BLOCKING(s -> s.m_280555_() || !s.m_60819_().m_76178_()),
		MOTION_BLOCKING_NO_LEAVES(s -> (s.m_280555_() || !s.m_60819_().m_76178_()) && !s.m_204336_(net.minecraft.tags.BlockTags.f_13035_));

		private final Predicate<BlockState> isOpaque;

		Types(Predicate<BlockState> isOpaque) {
			this.isOpaque = isOpaque;
		}

		public Predicate<BlockState> m_64299_() {
			return isOpaque;
		}
	}
}
