// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Makes the terrain of a level's chunks. The stand-in's levels start empty, so a generator only answers questions. */
public abstract class ChunkGenerator {
	/** The sea level of the generated world. */
	public int m_6337_() {
		return 63;
	}

	/** The nearest generated structure of the given kinds; none, since the stand-in generates no structures. */
	@Nullable
	public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos origin, int radius, boolean skipKnown) {
		return null;
	}
}
