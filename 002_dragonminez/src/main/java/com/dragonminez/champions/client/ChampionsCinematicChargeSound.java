/*
 * Plays the charge sound of a champions ultimate cinematic on the client and shapes it on every
 * tick until the release cue. The sound event is chosen once, in the constructor, from the current
 * definition's family. The instance is bound to the session id it was created for. Each tick it
 * reads the shared ChampionsCinematicClientState: it stops when that state moves to another
 * session, when the attacker is gone, or once the release tick is reached. Otherwise it follows
 * the attacker and scales its level with charge progress, a short fade-in and a fade-out before
 * release.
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

final class ChampionsCinematicChargeSound extends AbstractTickableSoundInstance {
    /**
     * Captured at construction so a later cinematic in the shared client state cannot keep this
     * instance alive.
     */
    private final UUID session;

    ChampionsCinematicChargeSound(UUID session) {
        super(soundForCurrentDefinition(), SoundSource.PLAYERS, SoundInstance.m_235150_());
        this.session = session;
        // Set only for beam-family, Wave2 and the two kamehameha families; every other family
        // leaves it false.
        this.f_119578_ = ChampionsCinematicClientState.isBeamFamily() || ChampionsWave2UltimateChoreography.isWave2(ChampionsCinematicClientState.definition().family()) || kamehameha(ChampionsCinematicClientState.definition().family());
        // Participants hear the charge relative to themselves, spectators at the attacker's position
        this.f_119582_ = ChampionsCinematicClientState.isLocalParticipant();
        this.f_119580_ = this.f_119582_ ? SoundInstance.Attenuation.NONE
                : SoundInstance.Attenuation.LINEAR;
        this.f_119579_ = 0;
        this.f_119573_ = 0.20F;
        // Runs the per-tick update once before playback, so position and levels are set from the
        // first frame and a stale session stops at once.
        m_7788_();
    }

    /**
     * True only for METEOR_COMBO and POINT_BLANK_KAMEHAMEHA; the constructor and the sound
     * selection both rely on this grouping.
     */
    static boolean kamehameha(ChampionsUltimateDefinition.Family family) {
        return family == ChampionsUltimateDefinition.Family.METEOR_COMBO ||
                family == ChampionsUltimateDefinition.Family.POINT_BLANK_KAMEHAMEHA;
    }

    /**
     * False only for the four rush-style families listed; any other value, including null, gives
     * true.
     */
    static boolean hasChargeVoice(ChampionsUltimateDefinition.Family family) {
        return family != ChampionsUltimateDefinition.Family.HELLZONE_GRENADE && family != ChampionsUltimateDefinition.Family.WOLF_FANG &&
                family != ChampionsUltimateDefinition.Family.DRAGON_RUSH && family != ChampionsUltimateDefinition.Family.INSTANT_RUSH;
    }

    /**
     * The first match wins. BEAM, BURST_RUSH and both kamehameha families share the kame charge
     * sound, and any unlisted family falls back to the generic charge loop.
     */
    private static SoundEvent soundForCurrentDefinition() {
        var family = ChampionsCinematicClientState.definition().family();
        if (family == ChampionsUltimateDefinition.Family.SUPERNOVA) return MainSounds.KI_SUPERNOVA_CHARGE.get();
        if (kamehameha(family) || family == ChampionsUltimateDefinition.Family.BEAM) return MainSounds.KI_KAME_CHARGE.get();
        if (family == ChampionsUltimateDefinition.Family.SPIRIT_BOMB) return MainSounds.KI_SPIRITBOMB_CHARGE.get();
        if (family == ChampionsUltimateDefinition.Family.BIG_BANG) return MainSounds.KI_BEAM_CHARGE.get();
        if (family == ChampionsUltimateDefinition.Family.INFINITY_FLASHER) return MainSounds.KI_FINALFLASH_CHARGE.get();
        if (family == ChampionsUltimateDefinition.Family.BURST_RUSH) return MainSounds.KI_KAME_CHARGE.get();
        return MainSounds.KI_CHARGE_LOOP.get();
    }

    @Override public boolean m_7784_() { return true; }

    @Override public void m_7788_() {
        var attacker = ChampionsCinematicClientState.attackerEntity();
        int current = ChampionsCinematicClientState.elapsedTicks();
        // Stops when the session changed, the attacker is null or fails m_6084_(), or the current
        // tick has reached the release cue.
        if (!session.equals(ChampionsCinematicClientState.sessionId()) || attacker == null || !attacker.m_6084_() ||
                current >= ChampionsCinematicClientState.cueTick(ChampionsUltimateTimeline.Kind.RELEASE)) {
            m_119609_();
            return;
        }
        // With f_119582_ set the position stays at zero; otherwise the sound tracks the attacker's
        // coordinates on each tick.
        f_119575_ = f_119582_ ? 0.0 : attacker.m_20185_();
        f_119576_ = f_119582_ ? 0.0 : attacker.m_20186_();
        f_119577_ = f_119582_ ? 0.0 : attacker.m_20189_();
        float progress = (float) ChampionsCinematicClientState.definition().chargeProgress(current);
        int chargeStart = ChampionsCinematicClientState.cueTick(ChampionsUltimateTimeline.Kind.CHARGE);
        // Wave2 families take their charge start from ChampionsWave2Presentation rather than from
        // the CHARGE cue.
        if (ChampionsWave2UltimateChoreography.isWave2(ChampionsCinematicClientState.definition().family()))
            chargeStart = ChampionsWave2Presentation.chargeStart(ChampionsCinematicClientState.definition().family());
        int releaseTick = ChampionsCinematicClientState.cueTick(ChampionsUltimateTimeline.Kind.RELEASE);
        // fadeIn is measured over the five ticks after chargeStart. cutoff falls away over the
        // eight ticks before release, so the sound closes off before the stop check above fires.
        var fadeIn = ChampionsNextUltimateChoreography.progress(current, chargeStart, chargeStart + 5);
        var cutoff = 1.0 - ChampionsNextUltimateChoreography.progress(current, releaseTick - 8, releaseTick);
        // For example, with progress 1 and both envelopes at 1 this gives 0.48 + 0.27 = 0.75, and
        // with progress 0 it gives 0.48. Either envelope at 0 silences it.
        f_119573_ = (float) ((0.48 + progress * 0.27) * (fadeIn * cutoff));
        // Rises from 0.94 at progress 0 to 1.0 at progress 1.
        f_119574_ = 0.94F + progress * 0.06F;
    }
}
