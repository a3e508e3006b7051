// Stand-in for the game (Minecraft): a sound played to a player at a position. Nothing is heard here.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
	private final Holder<SoundEvent> sound;
	private final SoundSource source;
	private final double x;
	private final double y;
	private final double z;
	private final float volume;
	private final float pitch;
	private final long seed;

	public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
		this.sound = sound;
		this.source = source;
		this.x = x;
		this.y = y;
		this.z = z;
		this.volume = volume;
		this.pitch = pitch;
		this.seed = seed;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		// The game sends the sound through its registry and x, y, z as ints in eighths of a block;
		// this stub writes a string and doubles.
		buf.m_130070_(sound.m_203334_().m_11660_().toString());
		buf.m_130068_(source);
		buf.writeDouble(x);
		buf.writeDouble(y);
		buf.writeDouble(z);
		buf.writeFloat(volume);
		buf.writeFloat(pitch);
		buf.writeLong(seed);
	}

	@Override
	public String toString() {
		return "sound " + sound.m_203334_().m_11660_() + " (" + source.name().toLowerCase(java.util.Locale.ROOT) + ") at "
				+ String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
	}
}
