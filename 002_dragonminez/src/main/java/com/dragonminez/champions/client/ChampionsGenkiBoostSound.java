/*
 * Plays a looping ki-charge sound for one cinematic session, re-reading
 * ChampionsCinematicClientState on every update. It follows its volume curve until the session
 * changes or presentation reaches tick 278. A local participant hears it without attenuation at a
 * fixed origin, and anyone else hears it with linear attenuation, 3.4 blocks above the scene
 * anchor.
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
    /**
     * The field later filled from boostVolume starts at 0, and the update runs once here so
     * position and levels are set before playback begins.
     */
    ChampionsGenkiBoostSound(UUID session){super(MainSounds.KI_CHARGE_LOOP.get(),SoundSource.PLAYERS,SoundInstance.m_235150_());this.session=session;f_119578_=true;f_119579_=0;f_119582_=ChampionsCinematicClientState.isLocalParticipant();f_119580_=f_119582_?Attenuation.NONE:Attenuation.LINEAR;f_119573_=0f;m_7788_();}
    @Override public boolean m_7784_(){return true;}
    /**
     * f_119574_ gets 0.86 plus 0.16 times progress(t, 234, 274), so a progress of 0.5 gives 0.94;
     * a participant's coordinates stay at 0 because attenuation is off.
     */
    @Override public void m_7788_(){if(!session.equals(ChampionsCinematicClientState.sessionId())){m_119609_();return;}double t=ChampionsCinematicClientState.presentationTicks(0f);if(t>=278){m_119609_();return;}Vec3 p=ChampionsCinematicClientState.sceneAnchor().m_82520_(0,3.4,0);f_119575_=f_119582_?0:p.f_82479_;f_119576_=f_119582_?0:p.f_82480_;f_119577_=f_119582_?0:p.f_82481_;f_119573_=(float)ChampionsSpiritPolish.boostVolume(t);f_119574_=(float)(0.86+0.16*ChampionsNextUltimateChoreography.progress(t,234,274));}
}
