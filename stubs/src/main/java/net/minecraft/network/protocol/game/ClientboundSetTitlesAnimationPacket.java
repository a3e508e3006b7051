// Stand-in for the game (Minecraft): how long the title fades in, stays and fades out, in ticks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
	private final int fadeIn;
	private final int stay;
	private final int fadeOut;

	public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
		this.fadeIn = fadeIn;
		this.stay = stay;
		this.fadeOut = fadeOut;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.writeInt(fadeIn);
		buf.writeInt(stay);
		buf.writeInt(fadeOut);
	}

	@Override
	public String toString() {
		return "title times: " + fadeIn + "/" + stay + "/" + fadeOut;
	}
}
