// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk.storage;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;

/** Reads saved chunk data. */
public class ChunkSerializer {
	private ChunkSerializer() {
	}

	/** A saved chunk whose status is full is a level chunk; any other is a proto chunk. */
	public static ChunkStatus.ChunkType m_63485_(CompoundTag tag) {
		if (tag == null) return ChunkStatus.ChunkType.PROTOCHUNK;
		String status = tag.m_128461_("Status");
		return "full".equals(status) || "minecraft:full".equals(status) ? ChunkStatus.ChunkType.LEVELCHUNK : ChunkStatus.ChunkType.PROTOCHUNK;
	}

	/**
	 * Stand-in use: hands on each block of the saved chunk's sections. A section ("Y", "block_states") keeps a palette
	 * of states and, unless the palette has one state, "data": 4096 palette indexes (x fastest, then z, then y) packed
	 * into longs at max(4, bits for the palette) bits each, as many as fit in a long, none split across two.
	 */
	public static void readBlocks(CompoundTag tag, ChunkPos pos, BiConsumer<BlockPos, BlockState> out) {
		ListTag sections = tag.m_128437_("sections", Tag.TAG_COMPOUND);
		for (int s = 0; s < sections.size(); s++) {
			CompoundTag section = sections.m_128728_(s);
			CompoundTag states = section.m_128469_("block_states");
			ListTag palette = states.m_128437_("palette", Tag.TAG_COMPOUND);
			if (palette.isEmpty()) continue;
			BlockState[] byIndex = new BlockState[palette.size()];
			for (int i = 0; i < byIndex.length; i++) byIndex[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(i));
			long[] data = states.m_128467_("data");
			int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(byIndex.length - 1));
			int perLong = 64 / bits;
			int baseY = section.m_128445_("Y") * 16;
			for (int i = 0; i < 4096; i++) {
				int index = byIndex.length == 1 || i / perLong >= data.length ? 0 : (int) (data[i / perLong] >>> (i % perLong * bits) & ((1L << bits) - 1));
				if (index >= byIndex.length || byIndex[index].m_60795_()) continue;
				out.accept(new BlockPos(pos.m_45604_() + (i & 15), baseY + (i >> 8), pos.m_45605_() + (i >> 4 & 15)), byIndex[index]);
			}
		}
	}
}
