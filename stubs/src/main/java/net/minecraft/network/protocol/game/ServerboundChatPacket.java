// Stand-in for the game (Minecraft): a chat message a client sends: its text and the signature its chat chain gave it
// (none for an unsigned message).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.network.protocol.Packet;

public class ServerboundChatPacket implements Packet<ServerGamePacketListener> {
	private final String message;
	private final MessageSignature signature;

	public ServerboundChatPacket(String message, MessageSignature signature) {
		this.message = message;
		this.signature = signature;
	}

	public String message() {
		return message;
	}

	public MessageSignature signature() {
		return signature;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		buf.m_130070_(message);
	}
}
