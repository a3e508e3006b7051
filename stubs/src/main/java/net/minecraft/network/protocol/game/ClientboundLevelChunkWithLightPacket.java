// Stand-in for the game (Minecraft): a chunk sent to a client: its position and blocks. Light is not sent here.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jetbrains.annotations.Nullable;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
	private final int x;
	private final int z;
	private final ClientboundLevelChunkPacketData chunkData;

	/**
	 * The light engine and both bit sets are ignored; the game's packet builds light data from
	 * them.
	 */
	public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
		this.x = chunk.m_7697_().f_45578_;
		this.z = chunk.m_7697_().f_45579_;
		this.chunkData = new ClientboundLevelChunkPacketData(chunk);
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.writeInt(x);
		buf.writeInt(z);
		chunkData.write(buf);
	}

	@Override
	public String toString() {
		return "chunk " + x + " " + z;
	}
}
