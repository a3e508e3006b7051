// Stand-in for the game (Minecraft): what a player's chat message says.
package net.minecraft.network.chat;

public class SignedMessageBody {
	private final String content;

	public SignedMessageBody(String content) {
		this.content = content;
	}

	public String f_240856_() {
		return content;
	}
}
