package com.dragonminez.client.render.firstperson;

import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.firstperson.dto.DMZCameraBuffer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * The local player's own body in first person: the race model drawn without its head (so the
 * camera does not look out through it), pulled back by the eye's forward shift.
 */
public class DMZPOVPlayerRenderer<T extends AbstractClientPlayer & GeoAnimatable> extends DMZPlayerRenderer<T> {
	public static final String HEAD = "head";

	public DMZPOVPlayerRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
						int packedLight) {
		BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(entity));
		if (model != null) {
			model.getBone(HEAD).ifPresent(head -> head.setHidden(true));
		}
		Vec3 shift = DMZCameraBuffer.getFirstPersonShift();
		poseStack.m_85836_();
		try {
			poseStack.m_85837_(-shift.f_82479_, 0.0, -shift.f_82481_);
			super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			poseStack.m_85849_();
			if (model != null) {
				model.getBone(HEAD).ifPresent(head -> head.setHidden(false));
			}
		}
	}
}
