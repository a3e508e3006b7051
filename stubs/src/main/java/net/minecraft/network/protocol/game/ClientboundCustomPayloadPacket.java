// Stand-in for the game (Minecraft): a mod's message to a client: a channel name and the message's bytes.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public class ClientboundCustomPayloadPacket implements Packet<ClientGamePacketListener> {
	private final ResourceLocation identifier;
	private final FriendlyByteBuf data;

	public ClientboundCustomPayloadPacket(ResourceLocation identifier, FriendlyByteBuf data) {
		this.identifier = identifier;
		this.data = data;
	}

	public ResourceLocation m_132042_() {
		return identifier;
	}

	public FriendlyByteBuf m_132045_() {
		return data;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130070_(identifier.toString());
		buf.writeBytes(data.copy());
	}

	@Override
	public String toString() {
		return "custom payload " + identifier + " (" + data.readableBytes() + " bytes)";
	}
}
