// Stand-in for Forge's client events: fired when a sound is about to play; listeners may replace or drop it.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

public class PlaySoundEvent extends SoundEvent {

	private SoundInstance sound;

	public PlaySoundEvent(SoundEngine manager, SoundInstance sound) {
		super(manager);
		this.sound = sound;
	}

	public SoundInstance getSound() {
		return sound;
	}

	public void setSound(SoundInstance newSound) {
		this.sound = newSound;
	}
}
