// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
	private final List<Sound> list = new ArrayList<>();

	public WeighedSoundEvents(ResourceLocation location, String subtitle) {
	}

	public void add(Sound sound) {
		list.add(sound);
	}

	public void m_120451_(Sound sound) {
		add(sound);
	}

	public Sound m_213718_(RandomSource random) {
		// Gives the first sound, ignoring random; the game picks by weight.
		return list.isEmpty() ? SoundManager.f_120344_ : list.get(0);
	}

	public List<Sound> sounds() {
		return list;
	}
}
