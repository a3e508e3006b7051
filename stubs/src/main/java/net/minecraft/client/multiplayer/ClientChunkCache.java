// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The client's chunks: those of the world stand-in (every chunk present), the view centre and radius set on it, and
 * its light. A chunk sent as packet data is written into the level's blocks.
 */
public class ClientChunkCache extends ChunkSource {
	private final LevelLightEngine lightEngine = new LevelLightEngine(null, true, true);

	public ClientChunkCache(ClientLevel level) {
		super(level);
	}

	@Override
	public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
		return m_62227_(x, z, load);
	}

	public void m_104459_(int x, int z) {
	}

	/** How many chunks around the centre the client keeps. */
	public void m_104416_(int radius) {
	}

	public LevelLightEngine m_7827_() {
		return lightEngine;
	}

	/**
	 * Puts the chunk's blocks, as the packet data holds them (per section: whether it holds anything but air, then
	 * each block state's id), into the level at chunk x, z; returns that chunk.
	 */
	@Nullable
	public LevelChunk m_194116_(int x, int z, FriendlyByteBuf buffer, CompoundTag heightmaps,
			Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
		LevelChunk chunk = m_62227_(x, z, true);
		if (chunk == null) return null;
		LevelChunkSection[] sections = chunk.m_7103_();
		int count = buffer.m_130242_();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		BlockState air = Blocks.f_50016_.m_49966_();
		for (int i = 0; i < count; i++) {
			boolean filled = buffer.readBoolean();
			if (i >= sections.length) {
				if (filled) for (int n = 0; n < 4096; n++) buffer.m_130242_();
				continue;
			}
			if (!filled && sections[i].m_188008_()) continue;
			int baseY = level.m_151568_(i) << 4;
			for (int dy = 0; dy < 16; dy++) {
				for (int dz = 0; dz < 16; dz++) {
					for (int dx = 0; dx < 16; dx++) {
						BlockState state = filled ? Block.m_49803_(buffer.m_130242_()) : air;
						pos.m_122178_((x << 4) + dx, baseY + dy, (z << 4) + dz);
						if (level.m_8055_(pos) != state) level.m_7731_(pos.m_7949_(), state, 2);
					}
				}
			}
		}
		return chunk;
	}
}
