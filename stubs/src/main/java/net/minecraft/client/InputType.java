// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

/** What the player last moved through menus with. */
public enum InputType {
	NONE,
	MOUSE,
	KEYBOARD_ARROW,
	KEYBOARD_TAB;

	public boolean m_264505_() {
		return this == KEYBOARD_ARROW || this == KEYBOARD_TAB;
	}
}
