/*
 * Gives each render chunk a champions$shift method that moves its shadowed MutableBlockPos field,
 * every position in its MutableBlockPos array and its AABB by the same horizontal offset, with Y
 * always left at zero.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosSurfaceWrapClient;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Shifts a render chunk's cached origin, neighbour positions and bounding box. */
@Mixin(ChunkRenderDispatcher.RenderChunk.class)
public abstract class CosmosWrapRenderChunkMixin implements CosmosSurfaceWrapClient.Shiftable {

    @Shadow @Final BlockPos.MutableBlockPos f_112793_;
    @Shadow @Final private BlockPos.MutableBlockPos[] f_112794_;
    @Shadow private AABB f_112785_;
    @Shadow protected abstract boolean m_194419_();

    @Override
    public void champions$shift(int deltaX, int deltaZ) {
        // m_194419_ is called before any position changes and its boolean result is discarded.
        this.m_194419_();
        this.f_112793_.m_122184_(deltaX, 0, deltaZ);
        // AABB is immutable, so the offset box returned by m_82386_ must be assigned back to the
        // field or the shift is lost.
        this.f_112785_ = this.f_112785_.m_82386_(deltaX, 0.0D, deltaZ);
        // Each MutableBlockPos in the array is changed in place, so the array itself needs no
        // reassignment.
        for (BlockPos.MutableBlockPos relative : this.f_112794_) {
            relative.m_122184_(deltaX, 0, deltaZ);
        }
    }
}
