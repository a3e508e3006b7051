// Stand-in for the game (Minecraft): the client side that handles game packets; nothing handles them here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
