/*
 * Injected at the start of the shader mod's pipeline creation, this returns a vanilla rendering
 * pipeline instead of the shader pipeline for the "space" and "mente" dimensions of the
 * "dragonminez" namespace. Every other dimension, and a null one, falls through to normal
 * creation.
 */
package com.dragonminez.mixin.client;

import net.irisshaders.iris.pipeline.VanillaRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class OculusSpacePipelineMixin {

    @Inject(method = "createPipeline", at = @At("HEAD"), cancellable = true, require = 0)
    private static void champions$spacePipeline(NamespacedId dimension, CallbackInfoReturnable<WorldRenderingPipeline> cir) {
        if (dimension == null || !"dragonminez".equals(dimension.getNamespace())) return;
        if ("space".equals(dimension.getName()) || "mente".equals(dimension.getName())) {
            cir.setReturnValue(new VanillaRenderingPipeline());
        }
    }
}
