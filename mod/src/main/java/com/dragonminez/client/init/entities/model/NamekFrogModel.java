/*
 * Supplies GeckoLib resources for namek frogs and turns the head bone toward where the entity
 * looks. A Ginyu frog gets the novo model, texture and animation only while
 * NamekFrogRenderer.SAPO_NOVO is set. Every other frog, and a Ginyu frog with the flag off, gets
 * the plain namekfrog set. The three getters must keep the same test so that the bones and the
 * animations stay matched.
 */
package com.dragonminez.client.init.entities.model;

import com.dragonminez.client.init.entities.renderer.sagas.NamekFrogRenderer;
import com.dragonminez.common.init.entities.animal.NamekFrogEntity;
import com.dragonminez.common.init.entities.animal.NamekFrogGinyuEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class NamekFrogModel<T extends NamekFrogEntity> extends GeoModel<T> {
	@Override
	public ResourceLocation getModelResource(T animatable) {
		if (animatable instanceof NamekFrogGinyuEntity && NamekFrogRenderer.SAPO_NOVO)
			return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/animal/namekfrog_ginyu_novo.geo.json");
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/animal/namekfrog.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(T animatable) {
		if (animatable instanceof NamekFrogGinyuEntity && NamekFrogRenderer.SAPO_NOVO)
			return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/animal/namekfrog_ginyu_novo.png");
		// Every frog outside the novo case gets texture namekfrog_0, because no variant is chosen
		// per frog.
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/animal/namekfrog_0.png");
	}

	@Override
	public ResourceLocation getAnimationResource(T animatable) {
		if (animatable instanceof NamekFrogGinyuEntity && NamekFrogRenderer.SAPO_NOVO)
			return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/animal/namekfrog_ginyu_novo.animation.json");
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/animal/namekfrog.animation.json");
	}

	@Override
	public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
		// A model without a head bone skips the head turn instead of failing.
		CoreGeoBone head = this.getAnimationProcessor().getBone("head");
		if (head != null) {
			EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
			// Degrees to radians
			head.setRotX(entityData.headPitch() * 0.017453292F);
			// For example, a net head yaw of 90 degrees becomes about 1.5708 radians.
			head.setRotY(entityData.netHeadYaw() * 0.017453292F);
		}
	}
}
