// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Plays nothing: keeps the sounds started (until stopped), each one after its PlaySoundEvent, and the registered sound events. */
public class SoundManager {
	public static final Sound f_120344_ = new Sound("minecraft:empty", ConstantFloat.m_146458_(1.0F), ConstantFloat.m_146458_(1.0F), 1, Sound.Type.FILE, false, false, 16);
	private final List<SoundInstance> playing = new ArrayList<>();
	private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();

	public void m_120367_(SoundInstance sound) {
		PlaySoundEvent event = new PlaySoundEvent(null, sound);
		MinecraftForge.EVENT_BUS.post(event);
		if (event.getSound() != null) playing.add(event.getSound());
	}

	public void play(SoundInstance sound) {
		m_120367_(sound);
	}

	public void m_120399_(SoundInstance sound) {
		playing.remove(sound);
	}

	public void stop(SoundInstance sound) {
		m_120399_(sound);
	}

	public void m_120386_(ResourceLocation location, SoundSource source) {
		playing.removeIf(s -> (location == null || s.m_7904_().equals(location)) && (source == null || s.m_8070_() == source));
	}

	public void stop(ResourceLocation location, SoundSource source) {
		m_120386_(location, source);
	}

	public void m_120405_() {
		playing.clear();
	}

	public void stop() {
		m_120405_();
	}

	public boolean m_120403_(SoundInstance sound) {
		return playing.contains(sound);
	}

	public WeighedSoundEvents m_120384_(ResourceLocation location) {
		return registry.get(location);
	}

	public void register(ResourceLocation location, WeighedSoundEvents events) {
		registry.put(location, events);
	}
}
