// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** A kind of structure piece, named in the structure piece registry; it loads its pieces from their saved tag. */
public interface StructurePieceType {
	/** A piece kind that loads from the tag alone. */
	@FunctionalInterface
	interface ContextlessType extends StructurePieceType {
		StructurePiece m_210002_(CompoundTag tag);
	}
}
