// Stand-in for the game (Minecraft): the line shown above the hotbar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * Keeps the text it is built with and writes it as one component.
 */
public class ClientboundSetActionBarTextPacket implements Packet<ClientGamePacketListener> {
	private final Component text;

	public ClientboundSetActionBarTextPacket(Component text) {
		this.text = text;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130083_(text);
	}

	@Override
	public String toString() {
		return "action bar: " + text.getString();
	}
}
