/*
 * For flat generators that CosmosSurfaceGeneration owns, fillFromNoise is replaced by a
 * synchronous fill. A true result returns the chunk as an already completed future and skips
 * vanilla. False, or a caught RuntimeException, lets vanilla generation proceed.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.CosmosSurfaceGeneration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FlatLevelSource.class)
public abstract class FlatLevelSourceCosmosMixin {

	/**
	 * Volatile because chunk generation runs on worker threads; it limits logging to the first
	 * failure seen.
	 */
	private static volatile boolean champions$failureLogged;

	@Inject(method = "fillFromNoise", at = @At("HEAD"), cancellable = true)
	private void champions$planetSurface(
			Executor executor,
			Blender blender,
			RandomState randomState,
			StructureManager structureManager,
			ChunkAccess chunk,
			CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {

		// Generators not owned by the Cosmos code pass straight through to vanilla.
		if (!CosmosSurfaceGeneration.owns((ChunkGenerator) (Object) this)) return;

		try {
			if (CosmosSurfaceGeneration.fill(chunk, randomState)) {
				cir.setReturnValue(CompletableFuture.completedFuture(chunk));
			}
		} catch (RuntimeException failure) {
			// Later failures are silently swallowed so the log is not flooded, and vanilla still
			// fills the chunk.
			if (!champions$failureLogged) {
				champions$failureLogged = true;
				LogUtil.error(Env.SERVER, "Planet surface generation failed at {}: {}",
						chunk.m_7697_(), failure.toString());
			}
		}
	}
}
