// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
	TITLE, POSITION, HINT, USAGE
}
