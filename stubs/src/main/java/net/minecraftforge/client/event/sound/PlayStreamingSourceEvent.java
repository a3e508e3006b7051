// Stand-in for Forge's client events: fired when a streamed sound (music, records) starts.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

public class PlayStreamingSourceEvent extends SoundEvent {

	private final SoundInstance sound;

	public PlayStreamingSourceEvent(SoundEngine engine, SoundInstance sound) {
		super(engine);
		this.sound = sound;
	}

	public SoundInstance getSound() {
		return sound;
	}
}
