// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
	public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
		this(event, source, volume, pitch, random, false, 0, Attenuation.LINEAR, x, y, z);
	}

	private SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay, Attenuation attenuation, double x, double y, double z) {
		this(event.m_11660_(), source, volume, pitch, random, looping, delay, attenuation, x, y, z, false);
	}

	public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
		super(location, source, random);
		this.f_119573_ = volume;
		this.f_119574_ = pitch;
		this.f_119575_ = x;
		this.f_119576_ = y;
		this.f_119577_ = z;
		this.f_119578_ = looping;
		this.f_119579_ = delay;
		this.f_119580_ = attenuation;
		this.f_119582_ = relative;
	}

	public static SimpleSoundInstance m_119752_(SoundEvent event, float pitch) {
		return m_119755_(event, pitch, 0.25F);
	}

	public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
		return new SimpleSoundInstance(event.m_11660_(), SoundSource.MASTER, volume, pitch, SoundInstance.m_235150_(), false, 0, Attenuation.NONE, 0.0, 0.0, 0.0, true);
	}

	public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
		return m_119755_(event, pitch, volume);
	}

	public static SimpleSoundInstance m_263171_(Holder<SoundEvent> event, float pitch) {
		return new SimpleSoundInstance(event.m_203334_().m_11660_(), SoundSource.AMBIENT, 1.0F, pitch, SoundInstance.m_235150_(), false, 0, Attenuation.NONE, 0.0, 0.0, 0.0, true);
	}
}
