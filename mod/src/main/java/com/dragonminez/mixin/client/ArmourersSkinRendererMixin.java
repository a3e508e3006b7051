/*
 * Hooks the Armourer's Workshop skin renderer at three points, and the compat helper decides each
 * one. prepare returns false at once for parts the helper hides. apply is skipped when the helper
 * returns true. Every addPart call inside render goes through the helper instead.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.client.render.compat.ArmourersWorkshopCompat;

import moe.plushie.armourers_workshop.api.client.model.IModel;
import moe.plushie.armourers_workshop.core.client.bake.BakedSkin;
import moe.plushie.armourers_workshop.core.client.bake.BakedSkinPart;
import moe.plushie.armourers_workshop.core.client.other.SkinRenderBufferSource;
import moe.plushie.armourers_workshop.core.client.other.SkinRenderContext;
import moe.plushie.armourers_workshop.core.data.color.ColorScheme;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "moe.plushie.armourers_workshop.core.client.skinrender.SkinRenderer", remap = false)
public abstract class ArmourersSkinRendererMixin {

	@Inject(method = "prepare", at = @At("HEAD"), cancellable = true, require = 0)
	private void champions$hideWithBody(Entity entity, IModel model, BakedSkinPart part,
			BakedSkin skin, SkinRenderContext context, CallbackInfoReturnable<Boolean> cir) {
		// The forced false return skips prepare's body for hidden parts.
		if (ArmourersWorkshopCompat.hidden(entity, part, context)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "apply", at = @At("HEAD"), cancellable = true, require = 0)
	private void champions$fitPose(Entity entity, IModel model, BakedSkinPart part,
			BakedSkin skin, SkinRenderContext context, CallbackInfo ci) {
		// A false result lets the original apply run as normal.
		if (ArmourersWorkshopCompat.apply(entity, part, skin, context)) {
			ci.cancel();
		}
	}

	@Redirect(method = "render", require = 0, at = @At(
			value = "INVOKE",
			target = "Lmoe/plushie/armourers_workshop/core/client/other/SkinRenderBufferSource$ObjectBuilder;"
					+ "addPart(Lmoe/plushie/armourers_workshop/core/client/bake/BakedSkinPart;"
					+ "Lmoe/plushie/armourers_workshop/core/client/bake/BakedSkin;"
					+ "Lmoe/plushie/armourers_workshop/core/data/color/ColorScheme;"
					+ "Z"
					+ "Lmoe/plushie/armourers_workshop/core/client/other/SkinRenderContext;)I"))
	private int champions$fitPaint(SkinRenderBufferSource.ObjectBuilder builder,
			BakedSkinPart part, BakedSkin skin, ColorScheme colorScheme, boolean fast,
			SkinRenderContext context) {
		// Whatever int the helper returns replaces addPart's result in render, so adding the part
		// to the builder is up to the helper.
		return ArmourersWorkshopCompat.addPart(builder, part, skin, colorScheme, fast, context);
	}
}
