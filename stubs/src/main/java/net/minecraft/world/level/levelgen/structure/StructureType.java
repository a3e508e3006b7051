// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A kind of structure, named in the structure type registry; it gives the codec its structures are read with. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
	Codec<S> m_214012_();
}
