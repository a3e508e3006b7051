package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosSurfaceWrapClient;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes renderer internals needed to shift chunks when the surface wraps. */
@Mixin(LevelRenderer.class)
public abstract class CosmosWrapLevelRendererMixin implements CosmosSurfaceWrapClient.RendererShift {

    @Shadow private Future<?> f_194298_;
    @Shadow private ViewArea f_109469_;
    @Shadow private double f_109419_;
    @Shadow private double f_109421_;
    @Shadow private int f_109422_;
    @Shadow private int f_109424_;
    @Shadow private double f_109425_;
    @Shadow private double f_109427_;
    @Shadow private double f_109445_;
    @Shadow private double f_109447_;
    @Shadow @Final private AtomicBoolean f_194299_;

    /**
     * Blocks the calling thread until the pending update has completed. It returns at once when no
     * update is pending.
     */
    @Override
    public void champions$awaitVisibility() {
        Future<?> update = this.f_194298_;
        if (update == null) {
            return;
        }
        try {
            // Wait for the pending view-area update to finish before any chunk positions are moved.
            update.get();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that get() cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (CancellationException | ExecutionException ignored) {
            // The update was cancelled or failed; there is nothing left to wait for.
        }
    }

    @Override
    public void champions$shiftCamera(int deltaX, int deltaZ) {
        // Moves the cached camera and chunk positions by the wrap offset, then requests a frustum update.
        this.f_109419_ += deltaX;
        this.f_109421_ += deltaZ;
        // Integer division truncates toward zero, so a deltaX of 40 adds 2 and -40 adds -2. Any
        // remainder below 16 is dropped.
        this.f_109422_ += deltaX / 16;
        this.f_109424_ += deltaZ / 16;
        // Floating division keeps the fraction: a deltaX of 40 adds 5.0, and 12 adds 1.5.
        this.f_109425_ += deltaX / 8.0;
        this.f_109427_ += deltaZ / 8.0;
        // These two take the full delta, the same as the first pair.
        this.f_109445_ += deltaX;
        this.f_109447_ += deltaZ;
        this.f_194299_.set(true);
    }

    @Override
    public ViewArea champions$viewArea() {
        return this.f_109469_;
    }
}
