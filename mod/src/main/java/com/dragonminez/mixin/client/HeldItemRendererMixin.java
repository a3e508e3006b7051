/*
 * Takes over first-person hand drawing in ItemInHandRenderer. When FirstPersonManager says the
 * local player should use its first-person mode, the whole vanilla hand and item pass is
 * cancelled. Otherwise the bare arm and the map-holding arm are posed here and drawn by a
 * DMZRenderHand, with light passed through ChampionsSpaceLighting. That renderer sits in a static
 * field shared by all instances and is built on first use by dmz$ensureRenderer.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.client.render.ChampionsSpaceLighting;
import com.dragonminez.client.render.DMZRenderHand;
import com.dragonminez.client.render.firstperson.dto.FirstPersonManager;
import com.dragonminez.common.combat.util.Minecraft_DMZ;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public class HeldItemRendererMixin {

	/**
	 * Built when null by dmz$ensureRenderer and then reused by both arm hooks.
	 */
	@Unique
	private static DMZRenderHand dmz$handRenderer;

	@Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
	private void dmz$cancelGlobalHandRendering(float pPartialTicks, PoseStack pPoseStack, MultiBufferSource.BufferSource pBufferSource,
											 LocalPlayer pPlayerEntity, int pCombinedLight, CallbackInfo ci) {
		// Cancelling at the head means nothing of the vanilla pass runs, neither arms nor held
		// items.
		if (FirstPersonManager.shouldRenderFirstPerson(pPlayerEntity)) {
			ci.cancel();
		}
	}

	@Unique
	private void dmz$ensureRenderer() {
		// While first-person mode is active no renderer is built, so dmz$handRenderer may still be
		// null after this returns.
		if (FirstPersonManager.shouldRenderFirstPerson(Minecraft.m_91087_().f_91074_)) return;

		if (dmz$handRenderer == null) {
			Minecraft mc = Minecraft.m_91087_();
			// The context is assembled entirely from the running Minecraft instance.
			var context = new EntityRendererProvider.Context(
					mc.m_91290_(), mc.m_91291_(), mc.m_91289_(),
					mc.m_91290_().m_234586_(), mc.m_91098_(), mc.m_167973_(), mc.f_91062_
			);
			// False is PlayerModel's slim flag, so the wide-armed model is used.
			dmz$handRenderer = new DMZRenderHand(context, new PlayerModel(context.m_174023_(ModelLayers.f_171162_), false));
		}
	}

	@Inject(method = "renderPlayerArm", at = @At("HEAD"), cancellable = true)
	private void dmz$hookRenderArm(PoseStack pPoseStack, MultiBufferSource pBuffer, int pCombinedLight,
								 float pEquippedProgress, float pSwingProgress, HumanoidArm pSide, CallbackInfo ci) {
		// If no renderer could be built, the pose work below still runs and vanilla is still
		// cancelled, but no arm is drawn.
		dmz$ensureRenderer();
		AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
		if (player != null) {
			// This push is matched by the pop just before cancel, leaving the caller's pose stack
			// as it was.
			pPoseStack.m_85836_();
			boolean isRight = pSide == HumanoidArm.RIGHT;
			// sideSign mirrors the x offsets and the signed rotation angles: 1 for the right arm,
			// -1 for the left.
			float sideSign = isRight ? 1.0F : -1.0F;

			// Read from the client through the Minecraft_DMZ interface, separate from the
			// pSwingProgress argument used for sway.
			float swingProgress = ((Minecraft_DMZ) Minecraft.m_91087_()).getSwingProgress();

			// Caps equip progress: with pEquippedProgress 0.8 and swing 0.3, 0.3 is used, giving a
			// y offset of -0.6 + 0.3 * -0.6 = -0.78 before sway.
			float equippedProgress = Math.min(pEquippedProgress, swingProgress);

			float sqrtSwing = Mth.m_14116_(pSwingProgress);
			float swayX = -0.3F * Mth.m_14031_(sqrtSwing * (float) Math.PI);
			float swayY = 0.4F * Mth.m_14031_(sqrtSwing * ((float) Math.PI * 2F));
			float swayZ = -0.4F * Mth.m_14031_(pSwingProgress * (float) Math.PI);
			// With all sway terms at 0 and equippedProgress 0, the right arm is offset by
			// (0.64000005, -0.6, -0.71999997) and the left arm gets x = -0.64000005.
			pPoseStack.m_252880_(sideSign * (swayX + 0.64000005F), swayY + -0.6F + equippedProgress * -0.6F, swayZ + -0.71999997F);

			pPoseStack.m_252781_(Axis.f_252436_.m_252977_(sideSign * 45.0F));
			float tiltZ = Mth.m_14031_(pSwingProgress * pSwingProgress * (float) Math.PI);
			float tiltY = Mth.m_14031_(sqrtSwing * (float) Math.PI);
			pPoseStack.m_252781_(Axis.f_252436_.m_252977_(sideSign * tiltY * 70.0F));
			pPoseStack.m_252781_(Axis.f_252403_.m_252977_(sideSign * tiltZ * -20.0F));

			// A fixed sequence of translations and rotations follows the swing-driven ones; order
			// matters because each step applies in the frame left by the previous one.
			pPoseStack.m_252880_(sideSign * -1.0F, 3.6F, 3.5F);
			pPoseStack.m_252781_(Axis.f_252403_.m_252977_(sideSign * 120.0F));
			pPoseStack.m_252781_(Axis.f_252529_.m_252977_(200.0F));
			pPoseStack.m_252781_(Axis.f_252436_.m_252977_(sideSign * -135.0F));
			pPoseStack.m_252880_(sideSign * 5.6F, 0.0F, 0.0F);

			// Null only when dmz$ensureRenderer returned early because first-person mode was
			// active.
			if (dmz$handRenderer != null) {
				// The vanilla light value is the input to ChampionsSpaceLighting, and its result
				// is what the hand is drawn with.
				int spaceLight = ChampionsSpaceLighting.packedLight(player, pCombinedLight);
				if (isRight) {
					dmz$handRenderer.renderRightHand(pPoseStack, pBuffer, spaceLight, player);
				} else {
					dmz$handRenderer.renderLeftHand(pPoseStack, pBuffer, spaceLight, player);
				}
			}
			pPoseStack.m_85849_();
			// Cancelled only when a local player exists; without one the vanilla arm rendering
			// runs.
			ci.cancel();
		}
	}

	@Inject(method = "renderMapHand", at = @At("HEAD"), cancellable = true)
	private void dmz$hookRenderMapHand(PoseStack pPoseStack, MultiBufferSource pBuffer, int pCombinedLight,
									 HumanoidArm pSide, CallbackInfo ci) {
		dmz$ensureRenderer();
		AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
		if (player != null) {
			pPoseStack.m_85836_();
			float sideSign = pSide == HumanoidArm.RIGHT ? 1.0F : -1.0F;
			// The map-hand pose is fixed, with no swing or equip input, and its first two
			// rotations are not mirrored by side.
			pPoseStack.m_252781_(Axis.f_252436_.m_252977_(92.0F));
			pPoseStack.m_252781_(Axis.f_252529_.m_252977_(45.0F));
			pPoseStack.m_252781_(Axis.f_252403_.m_252977_(sideSign * -41.0F));
			pPoseStack.m_252880_(sideSign * 0.3F, -1.1F, 0.45F);
			int spaceLight = ChampionsSpaceLighting.packedLight(player, pCombinedLight);
			if (pSide == HumanoidArm.RIGHT) {
				dmz$handRenderer.renderRightHand(pPoseStack, pBuffer, spaceLight, player);
			} else {
				dmz$handRenderer.renderLeftHand(pPoseStack, pBuffer, spaceLight, player);
			}
			pPoseStack.m_85849_();
			ci.cancel();
		}
	}
}
