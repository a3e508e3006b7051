/*
 * Calls CosmosSurfaceWrapClient.finish at the end of the client's handleMovePlayer, so finishing
 * happens after the vanilla handler has applied the packet.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.CosmosSurfaceWrapClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Finishes a pending surface wrap once the player position packet has been handled. */
@Mixin(ClientPacketListener.class)
public abstract class CosmosWrapPositionMixin {

    /**
     * TAIL injects before the method's last return, so finish runs only when the handler reaches
     * its end, not on any early return.
     */
    @Inject(method = "handleMovePlayer", at = @At("TAIL"))
    private void champions$finishWrap(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
        CosmosSurfaceWrapClient.finish();
    }
}
