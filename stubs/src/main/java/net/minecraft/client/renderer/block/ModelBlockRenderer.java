// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block;

/** Draws block models: keeps no cache and draws nothing. */
public class ModelBlockRenderer {
	public static void m_111000_() {
	}

	public static void m_111077_() {
	}
}
