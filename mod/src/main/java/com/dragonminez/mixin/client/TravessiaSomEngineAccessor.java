/*
 * Accessor mixin that exposes three of the sound engine's internal collections: playing instances
 * mapped to channels, delayed sounds, and queued tickable sounds. It lets cleanup code stop
 * individual sounds instead of everything at once.
 */
package com.dragonminez.mixin.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposição dos canais e filas do motor de som. */
@Mixin(SoundEngine.class)
public interface TravessiaSomEngineAccessor {

	/**
	 * The channel type is left as a wildcard; callers only use the map's keys and entries.
	 */
	@Accessor("instanceToChannel")
	Map<SoundInstance, ?> dragonminez$canais();

	@Accessor("queuedSounds")
	Map<SoundInstance, Integer> dragonminez$atrasados();

	@Accessor("queuedTickableSounds")
	List<TickableSoundInstance> dragonminez$filaTickaveis();
}
