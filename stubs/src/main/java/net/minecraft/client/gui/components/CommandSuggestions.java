// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

public class CommandSuggestions {
	public class SuggestionsList {
		public boolean m_93887_(int keyCode, int scanCode, int modifiers) {
			return false;
		}
	}
}
