/*
 * Stops a Realms connection before it starts when the address is null or ChampionsSecurity rejects
 * its two parts. When a parent screen exists, it shows a disconnected screen with the rejection
 * reason.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.security.ChampionsSecurity;
import com.mojang.realmsclient.dto.RealmsServer;

import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.realms.RealmsConnect;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RealmsConnect.class)
public abstract class RealmsConnectMixin {

    /**
     * Shadowed screen used as the parent of the disconnected screen and to reach the game client.
     */
    @Shadow
    @Final
    private Screen f_120688_;

    @Inject(method = "connect", at = @At("HEAD"), cancellable = true)
    private void dragonminez$blockRealms(RealmsServer server, ServerAddress address, CallbackInfo ci) {
        if (address == null || !ChampionsSecurity.allowsAddress(address.m_171863_(), address.m_171866_())) {
            if (this.f_120688_ != null) {
                this.f_120688_.getMinecraft().m_91152_(new DisconnectedScreen(
                        this.f_120688_,
                        Component.m_237115_("security.dragonminez.connection_blocked"),
                        Component.m_237115_(ChampionsSecurity.rejectionKey()),
                        CommonComponents.f_130660_));
            }
            // Cancelled even without a parent screen, so a rejected address never connects.
            ci.cancel();
        }
    }
}
