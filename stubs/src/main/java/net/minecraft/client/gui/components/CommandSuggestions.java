// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

/** The command suggestions under the chat box: none are ever shown here, so no input is taken by them. */
public class CommandSuggestions {
	/** The open suggestion list: null, as none is shown. */
	private SuggestionsList suggestions;

	/** Draws the suggestion list if one is open; false, as none is. */
	public boolean m_280467_(GuiGraphics graphics, int mouseX, int mouseY) {
		return false;
	}

	/** Draws the command's usage hint: nothing is drawn. */
	public void m_280123_(GuiGraphics graphics) {
	}

	public boolean m_93884_(int mouseX, int mouseY, int button) {
		return false;
	}

	public boolean m_93882_(double delta) {
		return false;
	}

	public boolean m_93888_(int keyCode, int scanCode, int modifiers) {
		return false;
	}

	public class SuggestionsList {
		private Rect2i rect;
	}
}
