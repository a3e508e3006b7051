package com.dragonminez.client.render;

import com.dragonminez.champions.cabelov2.CabeloV2Ponte;
import com.dragonminez.champions.cosmeticos.client.CosmeticosGanchos;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.champions.multidao.client.MultidaoPose;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.util.BoneVisibilityHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws a player with the mod's race model: the race's geometry and skin, the armour bones shown
 * as worn, the body tinted with the character's body colour, then the layers (skin overlays and
 * whatever other parts add).
 */
public class DMZPlayerRenderer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoEntityRenderer<T> {

	/** The race model of a player: geo/entity/races/<race>.geo.json and its skin. */
	public static class DMZPlayerModel<T extends AbstractClientPlayer & GeoAnimatable> extends GeoModel<T> {
		public static final String DEFAULT_RACE = "human";

		static String race(AbstractClientPlayer player) {
			StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
			String race = data == null ? null : data.getCharacter().getRaceName();
			return race == null || race.isBlank() ? DEFAULT_RACE : race.toLowerCase(Locale.ROOT);
		}

		@Override
		public ResourceLocation getModelResource(T animatable) {
			return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/" + race(animatable) + ".geo.json");
		}

		@Override
		public ResourceLocation getTextureResource(T animatable) {
			return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/" + race(animatable) + ".png");
		}

		@Override
		public ResourceLocation getAnimationResource(T animatable) {
			return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/player.animation.json");
		}

		/** Each player's bone pose, kept between the animation steps of a light-LOD body. */
		private final Map<T, MultidaoPose> poses = new WeakHashMap<>();

		/** A light-LOD body animates every few frames: between its steps the pose of the last step is put back. */
		@Override
		public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
			int passo = MultidaoLod.passoAnimacao(animatable);
			if (passo <= 1) {
				return;
			}
			MultidaoPose pose = poses.computeIfAbsent(animatable, p -> new MultidaoPose());
			Collection<CoreGeoBone> ossos = getAnimationProcessor().getRegisteredBones();
			if (!pose.restaurar(passo, ossos)) {
				pose.guardar(ossos);
			}
		}
	}

	public DMZPlayerRenderer(EntityRendererProvider.Context context) {
		super(context, new DMZPlayerModel<>());
		addRenderLayer(new DMZSkinLayer<>(this));
		CosmeticosGanchos.instalarCamada(this);
	}

	/** The body colour of the player's character; white without stats. */
	public static float[] bodyColor(AbstractClientPlayer player) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		float[] rgb = data == null ? null : data.getCharacter().getRgbBodyColor();
		return rgb == null || rgb.length < 3 ? new float[]{1.0F, 1.0F, 1.0F} : rgb;
	}

	@Override
	public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
						int packedLight) {
		this.animatable = entity;
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		if (model == null) {
			return;
		}
		BoneVisibilityHandler.updateVisibility(model, entity, null);
		poseStack.m_85836_();
		try {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
			CabeloV2Ponte.comecoEntidade(entity, poseStack);
			RenderType type = getRenderType(entity, getTextureLocation(entity), bufferSource, partialTick);
			VertexConsumer buffer = bufferSource.m_6299_(type);
			int overlay = OverlayTexture.f_118083_;
			float[] rgb = bodyColor(entity);
			float alpha = entity.m_20145_() ? 0.15F : 1.0F;
			preRender(poseStack, entity, model, bufferSource, buffer, false, partialTick, packedLight, overlay, rgb[0], rgb[1], rgb[2], alpha);
			actuallyRender(poseStack, entity, model, type, bufferSource, buffer, false, partialTick, packedLight, overlay,
					rgb[0], rgb[1], rgb[2], alpha);
			for (GeoRenderLayer<T> layer : renderLayers) {
				layer.render(poseStack, entity, model, type, bufferSource, buffer, partialTick, packedLight, overlay);
			}
		} finally {
			poseStack.m_85849_();
		}
		// The name tag, drawn after the model as the base render does.
		renderFinal(poseStack, entity, model, bufferSource, null, partialTick, packedLight, OverlayTexture.f_118083_,
				1.0F, 1.0F, 1.0F, 1.0F);
	}

	/** The hair follows the body and head bones: their poses are taken as they are drawn. */
	@Override
	public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
								  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
								  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if ("body".equals(bone.getName())) {
			CabeloV2Ponte.ossoCorpo(animatable, poseStack, bone);
		} else if ("head".equals(bone.getName())) {
			CabeloV2Ponte.ossoCabeca(animatable, poseStack, bone);
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
				packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Draws one race detail (a face part, markings) over the model: the bone named by the part
	 * and its children if the model has it, else the whole model, in the given type and colour.
	 */
	public void renderRaceDetail(String part, BakedGeoModel model, PoseStack poseStack, MultiBufferSource bufferSource,
								 T animatable, RenderType renderType, float partialTick, int packedLight, int packedOverlay,
								 float[] rgb, float alpha) {
		if (model == null || renderType == null || bufferSource == null) {
			return;
		}
		float r = rgb == null || rgb.length < 3 ? 1.0F : rgb[0];
		float g = rgb == null || rgb.length < 3 ? 1.0F : rgb[1];
		float b = rgb == null || rgb.length < 3 ? 1.0F : rgb[2];
		VertexConsumer buffer = bufferSource.m_6299_(renderType);
		GeoBone bone = part == null ? null : model.getBone(part).orElse(null);
		if (bone != null) {
			renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, true, partialTick,
					packedLight, packedOverlay, r, g, b, alpha);
		} else {
			reRender(model, poseStack, bufferSource, animatable, renderType, buffer, partialTick, packedLight, packedOverlay,
					r, g, b, alpha);
		}
	}
}
