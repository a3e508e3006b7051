package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renderer of the saga characters: their model at the entity's own scale, with a glow layer when asked. */
public class DBSagasRenderer<T extends DBSagasEntity> extends GeoEntityRenderer<T> {

	/** The saga model resolved from the entity's own name, without a glow layer. */
	public DBSagasRenderer(EntityRendererProvider.Context context) {
		this(context, new DBSagaModel<>(), false);
	}

	/** @param glowLayer whether the model's glowmask texture is drawn full bright over it */
	public DBSagasRenderer(EntityRendererProvider.Context context, DBSagaModel<T> model, boolean glowLayer) {
		super(context, model);
		if (glowLayer) {
			addRenderLayer(new AutoGlowingGeoLayer<>(this));
		}
	}

	@Override
	public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
						int packedLight) {
		float scale = entity.getScaleVal() > 0.0F ? entity.getScaleVal() : 1.0F;
		withScale(scale);
		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}
}
