// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;

/** Draws dropped items: draws nothing. */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity> {
	public ItemEntityRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public ResourceLocation m_5478_(ItemEntity entity) {
		return TextureAtlas.f_118259_;
	}
}
