/*
 * Hooks the end of vanilla language reloading and passes the resulting Language instance to
 * ChampionsLanguageManager, so the mod's language handling follows each resource reload.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.client.ChampionsLanguageManager;

import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LanguageManager.class)
public abstract class ChampionsLanguageManagerMixin {

	@Inject(method = "onResourceManagerReload", at = @At("TAIL"))
	private void champions$onResourceManagerReload(ResourceManager resourceManager, CallbackInfo callbackInfo) {
		// Running at TAIL means Language.m_128107_ returns the instance installed during this
		// reload.
		ChampionsLanguageManager.onVanillaLanguageReload(Language.m_128107_());
	}
}
