// Stand-in for the game (Minecraft): what a text component says, before its style and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
	ComponentContents EMPTY = () -> "";

	/** The plain text these contents stand for. */
	String text();
}
