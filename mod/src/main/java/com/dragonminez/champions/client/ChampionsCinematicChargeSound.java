/*
 * Plays the charge-up sound of the current ultimate and retunes it every tick from cinematic
 * client state. The sound event is chosen from the definition's family when the instance is built.
 * The update method sets position and levels from charge progress, and it runs once in the
 * constructor as well as on each tick. An update ends the instance when the session changes, the
 * attacker is gone or not alive, or the RELEASE cue is reached.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.champions.combat.ChampionsWave2Presentation;
import com.dragonminez.champions.combat.ChampionsWave2UltimateChoreography;
import com.dragonminez.common.init.MainSounds;

import java.util.UUID;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Sonido de carga que crece con el progreso de la carga; es plano para el participante local
 * y espacial para los demás jugadores.
 */
final class ChampionsCinematicChargeSound extends AbstractTickableSoundInstance {
	private final UUID session;

	ChampionsCinematicChargeSound(final UUID session) {
		super(soundForCurrentDefinition(), SoundSource.PLAYERS, SoundInstance.m_235150_());
		this.session = session;
		// This flag is true for beam-family definitions, for wave-2 families, and for the two
		// families matched by kamehameha.
		this.f_119578_ = ChampionsCinematicClientState.isBeamFamily()
				|| ChampionsWave2UltimateChoreography.isWave2(
				ChampionsCinematicClientState.definition().family())
				|| kamehameha(ChampionsCinematicClientState.definition().family());
		// For the local participant, the position stays at zero with no attenuation. Other players
		// hear the sound at the attacker's coordinates with linear attenuation.
		this.f_119582_ = ChampionsCinematicClientState.isLocalParticipant();
		this.f_119580_ = this.f_119582_ ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
		this.f_119579_ = 0;
		this.f_119573_ = 0.20F;
		// Running the update here sets position and levels before the first tick, or finishes the
		// instance at once if the cinematic is already over.
		this.m_7788_();
	}

	static boolean kamehameha(final ChampionsUltimateDefinition.Family family) {
		return family == ChampionsUltimateDefinition.Family.METEOR_COMBO
				|| family == ChampionsUltimateDefinition.Family.POINT_BLANK_KAMEHAMEHA;
	}

	/**
	 * True for every family except the four listed here.
	 */
	static boolean hasChargeVoice(final ChampionsUltimateDefinition.Family family) {
		return family != ChampionsUltimateDefinition.Family.HELLZONE_GRENADE
				&& family != ChampionsUltimateDefinition.Family.WOLF_FANG
				&& family != ChampionsUltimateDefinition.Family.DRAGON_RUSH
				&& family != ChampionsUltimateDefinition.Family.INSTANT_RUSH;
	}

	/**
	 * Families are checked in order. BEAM, BURST_RUSH and the two kamehameha families share one
	 * charge sound, and unlisted families fall back to the generic loop.
	 */
	private static SoundEvent soundForCurrentDefinition() {
		final ChampionsUltimateDefinition.Family family = ChampionsCinematicClientState.definition().family();
		if (family == ChampionsUltimateDefinition.Family.SUPERNOVA) return MainSounds.KI_SUPERNOVA_CHARGE.get();
		if (kamehameha(family) || family == ChampionsUltimateDefinition.Family.BEAM)
			return MainSounds.KI_KAME_CHARGE.get();
		if (family == ChampionsUltimateDefinition.Family.SPIRIT_BOMB)
			return MainSounds.KI_SPIRITBOMB_CHARGE.get();
		if (family == ChampionsUltimateDefinition.Family.BIG_BANG)
			return MainSounds.KI_BEAM_CHARGE.get();
		if (family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER)
			return MainSounds.KI_FINALFLASH_CHARGE.get();
		if (family == ChampionsUltimateDefinition.Family.BURST_RUSH)
			return MainSounds.KI_KAME_CHARGE.get();
		return MainSounds.KI_CHARGE_LOOP.get();
	}

	@Override
	public boolean m_7784_() { return true; }

	@Override
	public void m_7788_() {
		final Entity attacker = ChampionsCinematicClientState.attackerEntity();
		final int tick = ChampionsCinematicClientState.elapsedTicks();
		// Comparing the session stops a sound from an earlier cinematic from continuing into a new
		// one.
		if (!this.session.equals(ChampionsCinematicClientState.sessionId()) || attacker == null
				|| !attacker.m_6084_()
				|| tick >= ChampionsCinematicClientState.cueTick(ChampionsUltimateTimeline.Kind.RELEASE)) {
			this.m_119609_();
			return;
		}
		this.f_119575_ = this.f_119582_ ? 0.0D : attacker.m_20185_();
		this.f_119576_ = this.f_119582_ ? 0.0D : attacker.m_20186_();
		this.f_119577_ = this.f_119582_ ? 0.0D : attacker.m_20189_();
		final float progress = (float) ChampionsCinematicClientState.definition().chargeProgress(tick);
		final int chargeStart = ChampionsCinematicClientState.cueTick(
				ChampionsUltimateTimeline.Kind.CHARGE);
		final int chargeEnd = ChampionsCinematicClientState.cueTick(
				ChampionsUltimateTimeline.Kind.RELEASE);
		// Wave-2 families start the fade-in at their own presentation charge start instead of the
		// CHARGE cue.
		final int chargeVoiceStart = ChampionsWave2UltimateChoreography.isWave2(
				ChampionsCinematicClientState.definition().family())
				? ChampionsWave2Presentation.chargeStart(
				ChampionsCinematicClientState.definition().family()) : chargeStart;
		// The fade is the product of a ramp over the five ticks after the voice start and an
		// inverse ramp over the eight ticks before RELEASE.
		final double fade = ChampionsNextUltimateChoreography.progress(tick, chargeVoiceStart,
				chargeVoiceStart + 5)
				* (1.0D - ChampionsNextUltimateChoreography.progress(tick, chargeEnd - 8, chargeEnd));
		// With progress 0.5 and full fade, the first value is 0.48 + 0.135 = 0.615 and the second
		// is 0.94 + 0.03 = 0.97.
		this.f_119573_ = (float) ((0.48D + progress * 0.27D) * fade);
		this.f_119574_ = 0.94F + progress * 0.06F;
	}
}
