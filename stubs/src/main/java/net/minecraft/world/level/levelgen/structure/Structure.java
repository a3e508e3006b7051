// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/** A structure that world generation places: where it starts in a chunk, and its kind. */
public abstract class Structure {

	protected Structure(StructureSettings settings) {
	}

	/** A codec for a structure made from its settings alone. */
	public static <S extends Structure> Codec<S> m_226607_(Function<StructureSettings, S> factory) {
		return new Codec<>() {
		};
	}

	/** Where the structure starts in the chunk of the context, and how its pieces are laid out; empty if it does not generate there. */
	protected abstract Optional<GenerationStub> m_214086_(GenerationContext context);

	public abstract StructureType<?> m_213658_();

	/** The settings every structure has (where it may generate); the stand-in keeps none. */
	public record StructureSettings() {
	}

	/** What a structure is placed with: the generator and the chunk. */
	public record GenerationContext(ChunkGenerator f_226622_, ChunkPos f_226628_) {
	}

	/** A structure's start position and the step that lays out its pieces. */
	public record GenerationStub(BlockPos f_226675_, Consumer<StructurePiecesBuilder> generator) {
	}
}
