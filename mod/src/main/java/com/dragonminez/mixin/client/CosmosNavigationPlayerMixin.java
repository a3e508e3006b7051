/*
 * Freezes the local player's own movement while CosmosNavigationClient reports active navigation.
 * The move call is cancelled at its start, so it changes no position and checks no collision. When
 * navigation is off, move runs normally.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosNavigationClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class CosmosNavigationPlayerMixin {

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void champions$navigation(MoverType type, Vec3 movement, CallbackInfo ci) {
        if (CosmosNavigationClient.active()) {
            ci.cancel();
        }
    }
}
