// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
	private static final ResourceLocation LOCATION = new ResourceLocation("minecraft", "missingno");

	public static ResourceLocation m_118071_() {
		return LOCATION;
	}

	public static DynamicTexture m_118080_() {
		return new DynamicTexture(16, 16, false);
	}
}
