// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One part of a structure: its kind, depth and box, saved to a tag with whatever the subclass adds. */
public abstract class StructurePiece {
	protected BoundingBox f_73383_;

	protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
		this.f_73383_ = box;
	}

	/** Loads the kind's common part (depth and box) from a saved tag. */
	public StructurePiece(StructurePieceType type, CompoundTag tag) {
		this(type, tag.m_128451_("GD"), boxFrom(tag.m_128465_("BB")));
	}

	private static BoundingBox boxFrom(int[] bb) {
		return bb.length == 6 ? new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
	}

	protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

	/** Places the part of the piece that lies in the chunk being generated. */
	public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox chunkBounds, ChunkPos chunk, BlockPos pivot);
}
