// Stand-in for the game (Minecraft): a player's chain of signed chat messages: what unpacks a received message, and why
// one could not be.
package net.minecraft.network.chat;

public class SignedMessageChain {
	/** Unpacks a received message from its signature and body. */
	public interface Decoder {
		PlayerChatMessage m_240945_(MessageSignature signature, SignedMessageBody body) throws DecodeException;
	}

	/** A message that could not be unpacked: why (as text), and whether the player is disconnected for it. */
	public static class DecodeException extends Exception {
		private final Component component;
		private final boolean shouldDisconnect;

		public DecodeException(Component component, boolean shouldDisconnect) {
			super(component.getString());
			this.component = component;
			this.shouldDisconnect = shouldDisconnect;
		}

		public Component m_237308_() {
			return component;
		}

		public boolean m_246459_() {
			return shouldDisconnect;
		}
	}
}
