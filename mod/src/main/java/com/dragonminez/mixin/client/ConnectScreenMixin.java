/*
 * Runs before any server connection starts and blocks it unless ChampionsSecurity permits the
 * address. A refused attempt opens no connection. Instead it shows a disconnected screen with a
 * fixed title and a reason key from ChampionsSecurity, and its button returns to the previous
 * screen.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.security.ChampionsSecurity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ConnectScreen.class)
public abstract class ConnectScreenMixin {
	@Inject(method = "startConnecting", at = @At("HEAD"), cancellable = true)
	private static void dragonminez$enforceEndpointPolicy(
			Screen previousScreen,
			Minecraft minecraft,
			ServerAddress address,
			ServerData serverData,
			boolean quickPlay,
			CallbackInfo ci
	) {
		// A null address is refused. Otherwise the decision rests on the two address parts read
		// through m_171863_ and m_171866_.
		if (address != null && ChampionsSecurity.allowsAddress(address.m_171863_(), address.m_171866_())) {
			return;
		}

		minecraft.m_91152_(new DisconnectedScreen(previousScreen,
				Component.m_237115_("security.dragonminez.connection_blocked"),
				Component.m_237115_(ChampionsSecurity.rejectionKey()),
				CommonComponents.f_130660_));
		// Cancelling stops the rest of startConnecting, so only the disconnected screen remains.
		ci.cancel();
	}
}
