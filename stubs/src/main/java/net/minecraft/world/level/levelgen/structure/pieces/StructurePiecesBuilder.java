// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects the pieces of a structure being laid out. */
public class StructurePiecesBuilder {
	private final List<StructurePiece> pieces = new ArrayList<>();

	public void m_142679_(StructurePiece piece) {
		pieces.add(piece);
	}
}
