// Stand-in for the game (Minecraft): a client's move of the vehicle it rides. Only the type is used here (a mixin
// handles it).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ServerboundMoveVehiclePacket implements Packet<ServerGamePacketListener> {
	@Override
	public void m_5779_(FriendlyByteBuf buf) {
	}

}
