/*
 * Hooks the end of terrain setup in an optional renderer class named by string, and passes the
 * renderer instance, camera, viewport and frame data to CosmosSurfaceWrapEmbeddium.finishTerrain.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosSurfaceWrapEmbeddium;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class CosmosWrapEmbeddiumMixin {

    @Inject(method = "setupTerrain", at = @At("TAIL"), remap = false, require = 0)
    private void champions$finishWrapTerrain(Camera camera, @Coerce Object viewport, int frame,
            boolean spectator, boolean updateChunksImmediately, CallbackInfo ci) {
        CosmosSurfaceWrapEmbeddium.finishTerrain(this, camera, viewport, frame, spectator);
    }
}
