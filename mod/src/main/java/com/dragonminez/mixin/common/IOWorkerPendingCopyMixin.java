/*
 * Hooks chunk storage I/O in two places. Every tag queued through store is reported to
 * PendingChunkCopy. When ENABLED is set, each future returned by loadAsync is swapped for the one
 * PendingChunkCopy.guard builds from it.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.common.util.PendingChunkCopy;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(IOWorker.class)
public abstract class IOWorkerPendingCopyMixin {

    /**
     * Recorded at HEAD, before the worker handles the write, and whatever ENABLED holds, so the
     * record exists before any later load.
     */
    @Inject(method = "store", at = @At("HEAD"))
    private void dragonminez$rememberQueued(ChunkPos pos, CompoundTag data,
                                            CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        PendingChunkCopy.queued(data);
    }

    @Inject(method = "loadAsync", at = @At("RETURN"), cancellable = true)
    private void dragonminez$detachPending(ChunkPos pos,
                                           CallbackInfoReturnable<CompletableFuture<Optional<CompoundTag>>> cir) {
        // When ENABLED is false, loadAsync returns its original future unchanged.
        if (PendingChunkCopy.ENABLED) {
            cir.setReturnValue(PendingChunkCopy.guard(cir.getReturnValue()));
        }
    }
}
