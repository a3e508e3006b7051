/*
 * Draws one first-person arm with the player's race model instead of the vanilla hand. Both public
 * methods pass a bone name to renderArm, which takes the player's renderer from DMZRendererCache,
 * finds that bone in the race's baked model, and draws it and its children through the renderer's
 * renderRecursively, so the race skin and body colour match the third-person body.
 */
package com.dragonminez.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * The first-person arm: the race model's arm bone, in the race skin and body colour, drawn where
 * the vanilla hand would be. The vanilla player model is kept for the arm's placement.
 */
public class DMZRenderHand {
	public static final String RIGHT_ARM = "rightArm";
	public static final String LEFT_ARM = "leftArm";

	private final EntityRendererProvider.Context context;
	private final PlayerModel<AbstractClientPlayer> model;

	public DMZRenderHand(EntityRendererProvider.Context context, PlayerModel<AbstractClientPlayer> model) {
		this.context = context;
		this.model = model;
	}

	public PlayerModel<AbstractClientPlayer> model() {
		return model;
	}

	/**
	 * The arm names must match bone names in the race geo files; a race model lacking one draws no
	 * arm on that side.
	 */
	public void renderRightHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
		renderArm(RIGHT_ARM, poseStack, buffers, light, player);
	}

	public void renderLeftHand(PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
		renderArm(LEFT_ARM, poseStack, buffers, light, player);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void renderArm(String boneName, PoseStack poseStack, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
		DMZPlayerRenderer renderer = DMZRendererCache.getRenderer(player);
		// Nothing is drawn before the first resource reload, for a player without the mod's
		// animation state, or without buffers.
		if (renderer == null || buffers == null) {
			return;
		}
		// The cache hands out renderers only for players that carry the animation state.
		GeoAnimatable animatable = (GeoAnimatable) player;
		BakedGeoModel baked = renderer.getGeoModel().getBakedModel(renderer.getGeoModel().getModelResource(animatable));
		// A model not yet baked and a model without the named bone both end here with nothing
		// drawn.
		GeoBone arm = baked == null ? null : baked.getBone(boneName).orElse(null);
		if (arm == null) {
			return;
		}
		RenderType type = RenderType.m_110458_(renderer.getTextureLocation(animatable));
		VertexConsumer buffer = buffers.m_6299_(type);
		float[] rgb = DMZPlayerRenderer.bodyColor(player);
		// Partial tick 0 and alpha 1 are fixed, so the arm is drawn opaque even for an invisible
		// player, whose body gets 0.15.
		renderer.renderRecursively(poseStack, animatable, arm, type, buffers, buffer, false, 0.0F, light,
				OverlayTexture.f_118083_, rgb[0], rgb[1], rgb[2], 1.0F);
	}
}
