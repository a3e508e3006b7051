// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/** Plays nothing: hands the sounds to its sound engine, and keeps the registered sound events. */
public class SoundManager {
	public static final Sound f_120344_ = new Sound("minecraft:empty", ConstantFloat.m_146458_(1.0F), ConstantFloat.m_146458_(1.0F), 1, Sound.Type.FILE, false, false, 16);
	/**
	 * Filled only by register here; the game fills it from the loaded sound definitions.
	 */
	private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
	private final SoundEngine f_120349_ = new SoundEngine();

	public void m_120367_(SoundInstance sound) {
		f_120349_.play(sound);
	}

	public void play(SoundInstance sound) {
		m_120367_(sound);
	}

	public void m_120399_(SoundInstance sound) {
		f_120349_.stop(sound);
	}

	public void stop(SoundInstance sound) {
		m_120399_(sound);
	}

	public void m_120386_(ResourceLocation location, SoundSource source) {
		f_120349_.stop(location, source);
	}

	public void stop(ResourceLocation location, SoundSource source) {
		m_120386_(location, source);
	}

	public void m_120405_() {
		f_120349_.stopAll();
	}

	public void stop() {
		m_120405_();
	}

	public boolean m_120403_(SoundInstance sound) {
		return f_120349_.isActive(sound);
	}

	public WeighedSoundEvents m_120384_(ResourceLocation location) {
		return registry.get(location);
	}

	public void register(ResourceLocation location, WeighedSoundEvents events) {
		registry.put(location, events);
	}
}
