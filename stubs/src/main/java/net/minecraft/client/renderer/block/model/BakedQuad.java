// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One face of a baked model: its packed vertex data, tint, side, sprite and shading. */
public class BakedQuad {
	public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
	}
}
