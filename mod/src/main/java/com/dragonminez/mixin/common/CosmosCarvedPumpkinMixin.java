/*
 * Cancels golem spawning from a carved pumpkin when CosmosSeamMirror reports the level and
 * position as a mirror write. Only non-mirror placements can spawn a golem.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.cosmos.CosmosSeamMirror;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarvedPumpkinBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CarvedPumpkinBlock.class)
public abstract class CosmosCarvedPumpkinMixin {

    /**
     * With require = 1, loading fails if trySpawnGolem is not found.
     */
    @Inject(method = "trySpawnGolem", at = @At("HEAD"), cancellable = true, require = 1)
    private void champions$skipApronGolem(Level level, BlockPos pos, CallbackInfo ci) {
        if (CosmosSeamMirror.isMirrorWrite(level, pos)) ci.cancel();
    }
}
