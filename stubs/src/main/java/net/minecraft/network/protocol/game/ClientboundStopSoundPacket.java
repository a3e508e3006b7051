// Stand-in for the game (Minecraft): stops a sound (or all, when no name is given) for a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import org.jetbrains.annotations.Nullable;

public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
	@Nullable
	private final ResourceLocation name;
	@Nullable
	private final SoundSource source;

	public ClientboundStopSoundPacket(@Nullable ResourceLocation name, @Nullable SoundSource source) {
		this.name = name;
		this.source = source;
	}

	@Override
	public void m_5779_(FriendlyByteBuf buf) {
		// The game writes a flags byte and then only the fields present; this stub writes two
		// strings, empty for null.
		buf.m_130070_(name == null ? "" : name.toString());
		buf.m_130070_(source == null ? "" : source.name());
	}

	@Override
	public String toString() {
		return "stop sound " + (name == null ? "(all)" : name) + (source == null ? "" : " (" + source.name().toLowerCase(java.util.Locale.ROOT) + ")");
	}
}
