/*
 * Loops the ki charge sound for one cinematic session and stops it when the session changes or
 * presentation time reaches 278 ticks. On each tick it follows the scene anchor and sets volume
 * and pitch from the presentation time. For the local participant it plays relative to the
 * listener with no attenuation instead.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsSpiritPolish;
import com.dragonminez.common.init.MainSounds;

import java.util.UUID;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class ChampionsGenkiBoostSound extends AbstractTickableSoundInstance {
    private final UUID session;

    ChampionsGenkiBoostSound(UUID session) {
        super(MainSounds.KI_CHARGE_LOOP.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
        this.session = session;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119582_ = ChampionsCinematicClientState.isLocalParticipant();
        this.f_119580_ = f_119582_ ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
        this.f_119573_ = 0F;
        // Runs one tick immediately, so position and volume are already set before the sound first
        // plays.
        m_7788_();
    }

    /**
     * Returning true lets the sound start while its volume is still zero.
     */
    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        if (!session.equals(ChampionsCinematicClientState.sessionId())) {
            m_119609_();
            return;
        }
        double ticks = ChampionsCinematicClientState.presentationTicks(0F);
        if (ticks >= 278D) {
            m_119609_();
            return;
        }

        // Placed 3.4 blocks above the scene anchor for listeners who are not participants.
        Vec3 anchor = ChampionsCinematicClientState.sceneAnchor().m_82520_(0D, 3.4D, 0D);
        f_119575_ = f_119582_ ? 0D : anchor.f_82479_;
        f_119576_ = f_119582_ ? 0D : anchor.f_82480_;
        f_119577_ = f_119582_ ? 0D : anchor.f_82481_;
        f_119573_ = (float) ChampionsSpiritPolish.boostVolume(ticks);
        // Pitch is 0.86 plus 0.16 times the progress value computed between ticks 234 and 274.
        f_119574_ = (float) (0.86D + 0.16D * ChampionsNextUltimateChoreography.progress(ticks, 234D, 274D));
    }
}
