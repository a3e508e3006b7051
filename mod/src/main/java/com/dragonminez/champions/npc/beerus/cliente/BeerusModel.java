/*
 * GeckoLib model that gives every Beerus the same geometry, texture and animation files, and after
 * the animations run turns the head bone toward where the entity is looking, but only while it is
 * awake.
 */
package com.dragonminez.champions.npc.beerus.cliente;

import com.dragonminez.champions.npc.beerus.BeerusEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class BeerusModel extends GeoModel<BeerusEntity> {

	public static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "geo/entity/master/master_beerus.geo.json");
	public static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/entity/master/master_beerus.png");
	public static final ResourceLocation ANIM = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "animations/entity/master/master_beerus.animation.json");

	@Override
	public ResourceLocation getModelResource(BeerusEntity e) { return GEO; }

	@Override
	public ResourceLocation getTextureResource(BeerusEntity e) { return TEX; }

	@Override
	public ResourceLocation getAnimationResource(BeerusEntity e) { return ANIM; }

	@Override
	public void setCustomAnimations(BeerusEntity e, long instanceId, AnimationState<BeerusEntity> state) {
		// Cabeça acompanha o olhar so quando acordado
		CoreGeoBone head = this.getAnimationProcessor().getBone("head");
		// A missing head bone or a sleeping Beerus leaves the head in its animated pose.
		if (head == null || e.isDormindo()) return;
		EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
		if (data == null) return;
		// The pitch passes through m_14036_ with bounds -30 and 30, is converted from degrees to
		// radians and scaled by 0.8; for 30 that gives 0.5236 × 0.8 ≈ 0.419 rad.
		head.setRotX(Mth.m_14036_(data.headPitch(), -30f, 30f) * ((float) Math.PI / 180f) * 0.8f);
		// Same for yaw with bounds -50 and 50 and a factor of 0.75; for 50 that gives 0.8727 ×
		// 0.75 ≈ 0.654 rad.
		head.setRotY(Mth.m_14036_(data.netHeadYaw(), -50f, 50f) * ((float) Math.PI / 180f) * 0.75f);
	}
}
