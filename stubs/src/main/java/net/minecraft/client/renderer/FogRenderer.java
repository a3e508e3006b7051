// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer;

/** Fog set-up: draws nothing. */
public class FogRenderer {
	private FogRenderer() {
	}

	public static void m_109036_() {
	}

	public enum FogMode {
		FOG_SKY,
		FOG_TERRAIN
	}
}
