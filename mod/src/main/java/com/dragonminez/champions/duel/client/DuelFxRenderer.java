/*
 * Renders duel effect entities with GeckoLib, choosing the model file per entity from e.model()
 * while the texture and animation stay fixed. The base pass uses the mod's glass render type. An
 * added layer re-renders the same baked model with the glow texture, tinted by the entity's packed
 * colour. preRender resizes or hides bones according to e.kind(), and the glow re-render reuses
 * that same model.
 */
package com.dragonminez.champions.duel.client;

import com.dragonminez.champions.duel.DuelFxEntity;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DuelFxRenderer extends GeoEntityRenderer<DuelFxEntity> {
	private static final ResourceLocation TEX =
			ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/duelo_fx.png");
	private static final ResourceLocation GLOW =
			ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/duelo_fx_brilho.png");
	private static final ResourceLocation ANIM =
			ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/fx/duelo_fx.animation.json");

	public DuelFxRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new GeoModel<DuelFxEntity>() {
			@Override
			public ResourceLocation getModelResource(DuelFxEntity e) {
				return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/" + e.model() + ".geo.json");
			}

			@Override
			public ResourceLocation getTextureResource(DuelFxEntity e) {
				return TEX;
			}

			@Override
			public ResourceLocation getAnimationResource(DuelFxEntity e) {
				return ANIM;
			}
		});
		this.f_114477_ = 0f;
		// Full-bright glow pass tinted with the entity colour.
		addRenderLayer(new GeoRenderLayer<DuelFxEntity>(this) {
			@Override
			public void render(PoseStack ps, DuelFxEntity e, BakedGeoModel model, RenderType type,
							   MultiBufferSource buffers, VertexConsumer buffer,
							   float partialTick, int light, int overlay) {
				// Colour is packed as 0xRRGGBB, and alpha is fixed at 1. For example, 0xFF8000
				// gives a tint of 1.0, about 0.502 and 0.0.
				int c = e.color();
				RenderType glow = RenderType.m_234338_(GLOW);
				getRenderer().reRender(model, ps, buffers, e, glow, buffers.m_6299_(glow),
						partialTick, 15728880, OverlayTexture.f_118083_,
						((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, 1f);
			}
		});
	}

	@Override
	public RenderType getRenderType(DuelFxEntity e, ResourceLocation texture, MultiBufferSource buffer, float partialTick) {
		return ModRenderTypes.duelFxGlass(texture);
	}

	@Override
	public void preRender(PoseStack ps, DuelFxEntity e, BakedGeoModel model, MultiBufferSource buffers,
						  VertexConsumer buffer, boolean isReRender, float partialTick,
						  int light, int overlay, float r, float g, float b, float a) {
		super.preRender(ps, e, model, buffers, buffer, isReRender, partialTick, light, overlay, r, g, b, a);
		// The glow layer's re-render returns here, so the bone edits below run only on the base
		// pass.
		if (isReRender) return;
		switch (e.kind()) {
			case 1 -> model.getBone("portal").ifPresent(bone -> {
				bone.setScaleX(e.width());
				bone.setScaleY(e.width());
				bone.setScaleZ(e.width());
			});
			case 2 -> {
				model.getBone("sigilo").ifPresent(bone -> bone.setScaleX(e.width()));
				for (int k = 1; k <= 3; k++) {
					// A copy of k is needed because the lambda captures only effectively final
					// locals. Bones numbered above the clan value are hidden: clan 2 hides only
					// sg_num_3, and clan 0 or less hides all three.
					int n = k;
					model.getBone("sg_num_" + k).ifPresent(bone -> bone.setHidden(n > e.clan()));
				}
			}
			case 5 -> model.getBone("morte").ifPresent(bone -> {
				bone.setScaleX(e.width());
				bone.setScaleY(e.width());
				bone.setScaleZ(e.width());
			});
			default -> {
			}
		}
	}

	@Override
	protected float getDeathMaxRotation(DuelFxEntity e) {
		return 0f;
	}

	@Override
	protected void applyRotations(DuelFxEntity e, PoseStack ps, float ageInTicks, float rotationYaw, float partialTick) {
		// The supplied rotationYaw is ignored and replaced by a value computed from partialTick,
		// e.f_19859_ and e.m_146908_().
		super.applyRotations(e, ps, ageInTicks, Mth.m_14189_(partialTick, e.f_19859_, e.m_146908_()), partialTick);
	}
}
