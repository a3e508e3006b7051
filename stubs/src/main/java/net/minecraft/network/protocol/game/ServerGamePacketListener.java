// Stand-in for the game (Minecraft): the server side that handles a player's game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
	void m_7185_(ServerboundMovePlayerPacket packet);
}
