/*
 * Runs the Armourer's Workshop compat overlay visibility on the same model and player each time
 * the bone visibility handler finishes its update.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.client.render.compat.ArmourersWorkshopCompat;
import com.dragonminez.client.util.BoneVisibilityHandler;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@Mixin(value = BoneVisibilityHandler.class, remap = false)
public abstract class ArmourersVisibilityMixin {

	/**
	 * Injecting at RETURN makes the compat step run after the handler's own visibility changes.
	 * The injector is static because updateVisibility is static.
	 */
	@Inject(method = "updateVisibility", at = @At("RETURN"), require = 1)
	private static void champions$wardrobeOverlays(BakedGeoModel model,
			AbstractClientPlayer player, GeoRenderLayer<?> optionalLayer, CallbackInfo ci) {
		ArmourersWorkshopCompat.applyOverlayVisibility(model, player);
	}
}
