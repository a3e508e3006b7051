// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

/** Clipboard and key events: the clipboard is a plain string. */
public class KeyboardHandler {
	private String clipboard = "";

	public String m_90876_() {
		return clipboard;
	}

	public void m_90911_(String text) {
		this.clipboard = text == null ? "" : text;
	}
}
