// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Makes the terrain of a level's chunks. A plain generator leaves them empty. */
public abstract class ChunkGenerator {
	/** Fills the chunk's blocks; a plain generator leaves them as they are. */
	public CompletableFuture<ChunkAccess> fillFromNoise(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
		return CompletableFuture.completedFuture(chunk);
	}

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
