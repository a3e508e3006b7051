// Stand-in for the game (Minecraft): moves a client's player to a position. Only the type is used here (a client
// mixin handles it); the server side never sends it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
	@Override
	public void m_5779_(FriendlyByteBuf buf) {
	}

}
