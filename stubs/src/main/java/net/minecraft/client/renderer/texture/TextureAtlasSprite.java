// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite in an atlas: its name and its uv box (the whole texture here). */
public class TextureAtlasSprite {
	private final SpriteContents contents;

	public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) {
		this.contents = new SpriteContents(name);
	}

	public SpriteContents m_245424_() {
		return contents;
	}

	public float m_118409_() {
		return 0.0F;
	}

	public float m_118410_() {
		return 1.0F;
	}

	public float m_118411_() {
		return 0.0F;
	}

	public float m_118412_() {
		return 1.0F;
	}

	public float m_118367_(double u) {
		return (float) (u / 16.0);
	}

	public float m_118393_(double v) {
		return (float) (v / 16.0);
	}
}
