/*
 * Skips drawing a bone's cubes in the player renderer when the Armourer's Workshop compat reports
 * that a skin replaces that bone for the player being drawn.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.compat.ArmourersWorkshopCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;

@Mixin(value = DMZPlayerRenderer.class, remap = false)
public abstract class ArmourersModelVisibilityMixin {

	/**
	 * With require = 1, loading fails if renderCubesOfBone cannot be found.
	 */
	@Inject(method = "renderCubesOfBone", at = @At("HEAD"), cancellable = true, require = 1)
	private void champions$replacementMesh(PoseStack poseStack, GeoBone bone,
			VertexConsumer buffer, int packedLight, int packedOverlay, float red,
			float green, float blue, float alpha, CallbackInfo ci) {
		// The cast through Object is needed because at compile time the mixin is not a
		// DMZPlayerRenderer, though at runtime this is the renderer.
		AbstractClientPlayer player = (AbstractClientPlayer) ((DMZPlayerRenderer<?>) (Object) this).getAnimatable();
		if (player != null && ArmourersWorkshopCompat.replacesModel(player, bone)) {
			// Cancelling at HEAD skips the whole method, so none of this bone's cubes are drawn.
			ci.cancel();
		}
	}
}
