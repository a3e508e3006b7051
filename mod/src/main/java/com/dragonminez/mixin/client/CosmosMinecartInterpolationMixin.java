/*
 * The same shift for minecarts: deltaX and deltaZ are added to two shadowed private fields of
 * AbstractMinecart, and minecart subclasses inherit this implementation.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosEntityProjection;

import net.minecraft.world.entity.vehicle.AbstractMinecart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(AbstractMinecart.class)
public abstract class CosmosMinecartInterpolationMixin implements CosmosEntityProjection.InterpolationShift {

    @Shadow
    private double f_38071_;

    @Shadow
    private double f_38073_;

    @Override
    public void champions$shiftInterpolation(double deltaX, double deltaZ) {
        f_38071_ += deltaX;
        f_38073_ += deltaZ;
    }
}
