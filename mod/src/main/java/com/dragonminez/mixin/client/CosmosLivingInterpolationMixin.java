/*
 * Implements the interpolation shift for living entities. It adds deltaX and deltaZ to two
 * shadowed protected fields, so smoothing continues toward a target moved by the same horizontal
 * offset.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosEntityProjection;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LivingEntity.class)
public abstract class CosmosLivingInterpolationMixin implements CosmosEntityProjection.InterpolationShift {

    @Shadow
    protected double f_20904_;

    @Shadow
    protected double f_20906_;

    @Override
    public void champions$shiftInterpolation(double deltaX, double deltaZ) {
        f_20904_ += deltaX;
        f_20906_ += deltaZ;
    }
}
