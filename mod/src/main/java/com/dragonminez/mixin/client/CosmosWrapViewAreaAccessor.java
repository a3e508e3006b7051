/*
 * Implements CosmosSurfaceWrapClient.ViewSizes on ViewArea by returning three shadowed int fields
 * directly, with no checks or derived values.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosSurfaceWrapClient;

import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the view area's chunk grid sizes. */
@Mixin(ViewArea.class)
public abstract class CosmosWrapViewAreaAccessor implements CosmosSurfaceWrapClient.ViewSizes {

    /**
     * Declaration order differs from accessor order: champions$sizeX reads f_110841_ while
     * champions$sizeY reads f_110840_.
     */
    @Shadow protected int f_110841_;
    @Shadow protected int f_110840_;
    @Shadow protected int f_110842_;

    @Override
    public int champions$sizeX() { return this.f_110841_; }

    @Override
    public int champions$sizeY() { return this.f_110840_; }

    @Override
    public int champions$sizeZ() { return this.f_110842_; }
}
