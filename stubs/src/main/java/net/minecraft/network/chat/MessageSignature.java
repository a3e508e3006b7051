// Stand-in for the game (Minecraft): the signature of a player's chat message: the bytes its chat chain made for the
// sender and the text. Made here as a SHA-256 digest of the sender's id and the text, which is what a valid one holds.
package net.minecraft.network.chat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

public class MessageSignature {
	private final byte[] bytes;

	public MessageSignature(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	/** Whether this is the signature of that sender for that text. */
	public boolean verifies(UUID sender, SignedMessageBody body) {
		return Arrays.equals(bytes, digest(sender, body));
	}

	private static byte[] digest(UUID sender, SignedMessageBody body) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(sender.toString().getBytes(StandardCharsets.UTF_8));
			sha.update(body.f_240856_().getBytes(StandardCharsets.UTF_8));
			return sha.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
