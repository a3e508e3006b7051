/*
 * Makes Iris's createPipeline return a VanillaRenderingPipeline for dragonminez:space,
 * dragonminez:mente and dragonminez:evento, so no shader pack pipeline is built in those
 * dimensions. @Pseudo, remap = false and require = 0 let the mixin load when the Iris class or
 * method is absent.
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
        // A null dimension, or any other namespace or name, falls through to Iris's normal
        // pipeline creation.
        if (dimension != null && "dragonminez".equals(dimension.getNamespace())
                && ("space".equals(dimension.getName()) || "mente".equals(dimension.getName()) || "evento".equals(dimension.getName()))) {
            cir.setReturnValue(new VanillaRenderingPipeline());
        }
    }
}
