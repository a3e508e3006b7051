// Stand-in for the game (Minecraft): tells a client its player is now in another dimension; the client's packet
// listener gives it that dimension's level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientboundRespawnPacket implements Packet<ClientGamePacketListener> {
	private final ResourceKey<Level> dimension;

	public ClientboundRespawnPacket(ResourceKey<Level> dimension) {
		this.dimension = dimension;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
	}

	public ResourceKey<Level> getDimension() {
		return dimension;
	}

	@Override
	public String toString() {
		return "respawn in " + dimension.m_135782_();
	}
}
