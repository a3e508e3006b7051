// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.screens.recipebook;

/** The recipe book beside a crafting screen: keeps whether it is shown. */
public class RecipeBookComponent {
	private boolean visible;

	public boolean m_100385_() {
		return visible;
	}
}
