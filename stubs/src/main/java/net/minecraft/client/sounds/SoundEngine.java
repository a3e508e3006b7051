// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The sound engine: plays nothing. A sound started gets a channel (kept until stopped), each one after its
 * PlaySoundEvent; sounds waiting for their delay and tickable sounds waiting to start are kept in their queues.
 */
public class SoundEngine {
	private final Map<SoundInstance, Object> f_120226_ = new LinkedHashMap<>();
	private final Map<SoundInstance, Integer> f_120229_ = new LinkedHashMap<>();
	private final List<TickableSoundInstance> f_120232_ = new ArrayList<>();

	public void play(SoundInstance sound) {
		PlaySoundEvent event = new PlaySoundEvent(this, sound);
		MinecraftForge.EVENT_BUS.post(event);
		if (event.getSound() != null) f_120226_.put(event.getSound(), new Object());
	}

	public void stop(SoundInstance sound) {
		f_120226_.remove(sound);
	}

	public void stop(ResourceLocation location, SoundSource source) {
		f_120226_.keySet().removeIf(s -> (location == null || s.m_7904_().equals(location)) && (source == null || s.m_8070_() == source));
	}

	public void stopAll() {
		f_120226_.clear();
		f_120229_.clear();
		f_120232_.clear();
	}

	public boolean isActive(SoundInstance sound) {
		return f_120226_.containsKey(sound);
	}
}
