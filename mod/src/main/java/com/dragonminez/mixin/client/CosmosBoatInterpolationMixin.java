/*
 * Lets CosmosEntityProjection move a boat's pending client-side interpolation by adding deltaX and
 * deltaZ to two shadowed fields; it takes no Y delta.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosEntityProjection;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Boat.class)
public abstract class CosmosBoatInterpolationMixin implements CosmosEntityProjection.InterpolationShift {

    @Shadow
    private double f_38268_;

    @Shadow
    private double f_38270_;

    @Override
    public void champions$shiftInterpolation(double deltaX, double deltaZ) {
        f_38268_ += deltaX;
        f_38270_ += deltaZ;
    }
}
