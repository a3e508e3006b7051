// Stand-in for Forge's client events: base of the events about a sound the client plays.
package net.minecraftforge.client.event.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

public abstract class SoundEvent extends Event {

	protected SoundEvent(SoundEngine engine) {
	}

}
