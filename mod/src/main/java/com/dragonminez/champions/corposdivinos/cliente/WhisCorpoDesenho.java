/*
 * Renders the Whis-model boss through GeckoLib. The nested Modelo supplies the geo, texture and
 * animation resources and turns the head and halo bones toward where the entity looks. The
 * renderer scales the body and shadow by the entity's scale and routes its buffers through
 * WhisCorpoAura, pairing antes and depois around each render call. The Brilho layer draws the
 * emissive pass, and when the entity's flag 16 is set it pauses AuraSilhuetaApi capture for just
 * that pass.
 */
package com.dragonminez.champions.corposdivinos.cliente;

import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.corposdivinos.WhisCorpoEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Desenha o boss usando o modelo/textura do Whis do dragonminez. */
public class WhisCorpoDesenho extends GeoEntityRenderer<WhisCorpoEntity> {

	public static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath("dragonminez",
			"geo/entity/master/master_whis.geo.json");
	public static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("dragonminez",
			"textures/entity/master/master_whis.png");
	public static final ResourceLocation ANIM = ResourceLocation.fromNamespaceAndPath("dragonminez",
			"animations/entity/master/master_whis.animation.json");

	public WhisCorpoDesenho(EntityRendererProvider.Context ctx) {
		super(ctx, new Modelo());
		// Base shadow radius; the render method overwrites it every frame with 0.45 times the
		// entity scale.
		this.f_114477_ = 0.45f; // sombra pequena
		this.addRenderLayer(new Brilho(this));
	}

	/** Camada emissiva: com a bandeira 16 ativa, renderiza com a captura da silhueta suspensa;
	 * caso contrário, é o mesmo comportamento de {@link AutoGlowingGeoLayer}. */
	static final class Brilho extends AutoGlowingGeoLayer<WhisCorpoEntity> {
		Brilho(WhisCorpoDesenho renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack poseStack, WhisCorpoEntity animatable, BakedGeoModel bakedModel,
				RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
				float partialTick, int packedLight, int packedOverlay) {
			if (!animatable.bandeira(16)) {
				super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
						partialTick, packedLight, packedOverlay);
				return;
			}
			// Capture is suspended only for the emissive pass. The finally resumes it even if
			// rendering throws, so a failure cannot leave capture switched off for later draws.
			AuraSilhuetaApi.suspenderCaptura();
			try {
				super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
						partialTick, packedLight, packedOverlay);
			} finally {
				AuraSilhuetaApi.retomarCaptura();
			}
		}
	}

	public static final class Modelo extends GeoModel<WhisCorpoEntity> {
		@Override public ResourceLocation getModelResource(WhisCorpoEntity a) { return GEO; }
		@Override public ResourceLocation getTextureResource(WhisCorpoEntity a) { return TEX; }
		@Override public ResourceLocation getAnimationResource(WhisCorpoEntity a) { return ANIM; }

		@Override
		public RenderType getRenderType(WhisCorpoEntity animatable, ResourceLocation texture) {
			// Same render type as the renderer's own override, so the model and the renderer agree
			// on how the texture is drawn.
			return RenderType.m_110458_(texture);
		}

		@Override
		public void setCustomAnimations(WhisCorpoEntity animatable, long instanceId,
				AnimationState<WhisCorpoEntity> state) {
			CoreGeoBone head = this.getAnimationProcessor().getBone("head");
			// Without a head bone or entity model data the method returns, and the bones keep
			// whatever pose the animation gave them.
			if (head == null) return;
			EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
			if (data == null) return;

			// Pitch is bounded to ±18 degrees, damped to 80% and converted to radians; yaw is
			// wrapped, bounded to ±55 degrees and damped to 85%. Example: headPitch 30 becomes 18,
			// then 14.4 degrees, about 0.251 rad.
			float pitch = Mth.m_14036_(data.headPitch(), -18f, 18f) * 0.80f * 0.017453292f;
			float yaw = Mth.m_14036_(Mth.m_14177_(data.netHeadYaw()), -55f, 55f) * 0.85f * 0.017453292f;
			// Rotations are set from the initial snapshot rather than added to the current value,
			// so the offset does not pile up from frame to frame.
			head.setRotX(head.getInitialSnapshot().getRotX() + pitch);
			head.setRotY(head.getInitialSnapshot().getRotY() + yaw);

			// O halo acompanha a inclinação da cabeça.
			CoreGeoBone halo = this.getAnimationProcessor().getBone("halo");
			// The halo takes only the pitch, not the yaw.
			if (halo != null) halo.setRotX(halo.getInitialSnapshot().getRotX() + pitch);
		}
	}

	@Override
	public RenderType getRenderType(WhisCorpoEntity animatable, ResourceLocation texture,
			@Nullable MultiBufferSource bufferSource, float partialTick) {
		return RenderType.m_110458_(texture);
	}

	/** Aplica a escala da entidade ao corpo e à sombra, com a aura envolvendo o buffer. */
	@Override
	public void m_7392_(WhisCorpoEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		float s = entity.m_6134_();
		// The shadow follows the scale: s = 2 gives a radius of 0.9.
		this.f_114477_ = 0.45f * s;
		MultiBufferSource wrapped = WhisCorpoAura.antes(entity, bufferSource, poseStack, partialTick, s);
		try {
			// Pose escalada em torno da origem da entidade (os pés).
			poseStack.m_85836_();
			poseStack.m_85841_(s, s, s);
			super.m_7392_(entity, entityYaw, partialTick, poseStack, wrapped, packedLight);
			poseStack.m_85849_();
		} finally {
			// depois runs only when antes handed back a different buffer source. It sits in
			// finally, so it still runs if rendering throws.
			if (wrapped != bufferSource) WhisCorpoAura.depois(entity);
		}
	}
}
