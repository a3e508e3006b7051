package com.dragonminez.common.combat.util;

import com.dragonminez.common.combat.weapon.WeaponAttributes;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/** Plays the sounds weapon attributes name. */
public final class SoundHelper {

	private SoundHelper() {
	}

	/** The registered sound the id names, or null for a missing or unknown id. */
	public static SoundEvent resolveSoundEvent(WeaponAttributes.Sound sound) {
		if (sound == null || sound.id() == null || sound.id().isBlank()) return null;
		ResourceLocation id = ResourceLocation.m_135820_(sound.id());
		return id == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(id);
	}

	/** The sound's pitch, varied at random by up to its randomness either way. */
	public static float computePitch(WeaponAttributes.Sound sound) {
		if (sound == null) return 1.0F;
		float spread = Math.abs(sound.randomness());
		if (spread == 0.0F) return sound.pitch();
		return sound.pitch() + (float) ThreadLocalRandom.current().nextDouble(-spread, spread);
	}

	/**
	 * Plays the sound at {@code at} for everyone near, as a player sound made by {@code source}.
	 * Nothing plays for a missing sound.
	 */
	public static void playSound(ServerLevel level, Entity source, Entity at, WeaponAttributes.Sound sound) {
		SoundEvent event = resolveSoundEvent(sound);
		if (level == null || at == null || event == null) return;
		level.m_6263_(null, at.m_20185_(), at.m_20186_(), at.m_20189_(), event, SoundSource.PLAYERS,
				sound.volume(), computePitch(sound));
	}
}
