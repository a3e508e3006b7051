// Stand-in for the game (Minecraft): a chunk's blocks as sent to a client: for each section, whether it holds
// anything but air and then the id of every block state in it. Heightmaps and block entities are not sent here.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundLevelChunkPacketData {
	private final byte[] buffer;

	public ClientboundLevelChunkPacketData(LevelChunk chunk) {
		FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
		LevelChunkSection[] sections = chunk.m_7103_();
		out.m_130130_(sections.length);
		for (LevelChunkSection section : sections) {
			boolean empty = section.m_188008_();
			out.writeBoolean(!empty);
			if (empty) continue;
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) out.m_130130_(Block.m_49956_(section.m_62982_(x, y, z)));
				}
			}
		}
		this.buffer = new byte[out.readableBytes()];
		out.readBytes(buffer);
		out.release();
	}

	/** The serialized blocks, to be read from the start. */
	public FriendlyByteBuf m_195656_() {
		return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer));
	}

	/** The heightmaps: none are sent. */
	public CompoundTag m_195678_() {
		return new CompoundTag();
	}

	/** What hands the chunk's block entities to the client: there are none to hand. */
	public Consumer<BlockEntityTagOutput> m_195657_(int chunkX, int chunkZ) {
		return output -> {
		};
	}

	void write(FriendlyByteBuf buf) {
		buf.m_130130_(buffer.length);
		buf.writeBytes(buffer);
	}

	/** Takes the block entities of a chunk sent to a client. */
	public interface BlockEntityTagOutput {
	}
}
