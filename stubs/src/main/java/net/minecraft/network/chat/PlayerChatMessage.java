// Stand-in for the game (Minecraft): a chat message a player sent: who sent it and what it says. Unsigned here.
package net.minecraft.network.chat;

import java.util.UUID;

public class PlayerChatMessage {
	private final UUID sender;
	private final SignedMessageBody body;

	private PlayerChatMessage(UUID sender, SignedMessageBody body) {
		this.sender = sender;
		this.body = body;
	}

	/** A message with no signature. */
	public static PlayerChatMessage m_247615_(UUID sender, String content) {
		return new PlayerChatMessage(sender, new SignedMessageBody(content));
	}

	/** What the message says. */
	public String content() {
		return body.f_240856_();
	}

	@Override
	public String toString() {
		return "<" + sender + "> " + body.f_240856_();
	}
}
