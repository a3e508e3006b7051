// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
	private static final ResourceLocation ATLAS = new ResourceLocation("minecraft", "textures/atlas/mob_effects.png");

	/**
	 * Every effect gets the same fresh sprite here, not its own icon.
	 */
	public TextureAtlasSprite m_118732_(MobEffect effect) {
		return new TextureAtlasSprite(ATLAS, new ResourceLocation("minecraft", "mob_effect"));
	}
}
