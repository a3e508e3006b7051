// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.blending;

/** Blends new terrain into old chunks; the stand-in keeps no old terrain next to new, so there is nothing to blend. */
public class Blender {
	private static final Blender EMPTY = new Blender();

	/** The blender that blends nothing. */
	public static Blender m_190153_() {
		return EMPTY;
	}
}
