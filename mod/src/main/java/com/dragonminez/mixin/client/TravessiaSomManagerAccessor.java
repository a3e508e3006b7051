/*
 * Accessor mixin that reads the sound manager's private SoundEngine, the first step in reaching
 * TravessiaSomEngineAccessor.
 */
package com.dragonminez.mixin.client;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Acesso ao motor de som do gerenciador. */
@Mixin(SoundManager.class)
public interface TravessiaSomManagerAccessor {
	@Accessor("soundEngine")
	SoundEngine dragonminez$motor();
}
