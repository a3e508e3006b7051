/*
 * Picks the GeckoLib resources for the dragon altar. The model, texture and glow mask switch to
 * the namek set when the altar's block is a DragonAltarBlock whose planet() is "namek", and any
 * other state gets the default set. Both variants share one animation file.
 */
package com.dragonminez.client.init.blocks.model;

import com.dbchampions.core.common.block.DragonAltarBlock;
import com.dragonminez.client.init.blocks.renderer.DragonAltarAnimatable;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DragonAltarModel extends GeoModel<DragonAltarAnimatable> {
	public static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "geo/block/dragon_altar.geo.json");
	public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/block/dragon_altar.png");
	public static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/block/dragon_altar_glowmask.png");
	public static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "animations/block/dragon_altar.animation.json");
	public static final ResourceLocation NAMEK_MODEL = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "geo/block/namek_dragon_altar.geo.json");
	public static final ResourceLocation NAMEK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/block/namek_dragon_altar.png");
	public static final ResourceLocation NAMEK_GLOW = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/block/namek_dragon_altar_glowmask.png");

	public static boolean namek(DragonAltarAnimatable altar) {
		// The pattern match is false for any other block, so those states fall back to the
		// defaults. Calling equals on the literal means a null planet also counts as non-namek.
		return altar.altar().m_58900_().m_60734_() instanceof DragonAltarBlock b && "namek".equals(b.planet());
	}

	/**
	 * The altar renderer's glow layer reads this to build its glow render type, so it must apply
	 * the same namek test as the texture.
	 */
	public static ResourceLocation glow(DragonAltarAnimatable altar) {
		return namek(altar) ? NAMEK_GLOW : GLOW;
	}

	@Override
	public ResourceLocation getModelResource(DragonAltarAnimatable altar) {
		return namek(altar) ? NAMEK_MODEL : MODEL;
	}

	@Override
	public ResourceLocation getTextureResource(DragonAltarAnimatable altar) {
		return namek(altar) ? NAMEK_TEXTURE : TEXTURE;
	}

	@Override
	public ResourceLocation getAnimationResource(DragonAltarAnimatable altar) {
		return ANIMATION;
	}
}
