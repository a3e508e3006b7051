// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.SampledFloat;

public class Sound {
	private final ResourceLocation location;
	private final Type type;

	public Sound(String location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream, boolean preload, int attenuationDistance) {
		this(new ResourceLocation(location), volume, pitch, weight, type, stream, preload, attenuationDistance);
	}

	/**
	 * Drops every argument but location and type, unlike the game client, which keeps and exposes
	 * them all.
	 */
	public Sound(ResourceLocation location, SampledFloat volume, SampledFloat pitch, int weight, Type type, boolean stream, boolean preload, int attenuationDistance) {
		this.location = location;
		this.type = type;
	}

	public ResourceLocation m_119790_() {
		return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
	}

	public enum Type {
		FILE, SOUND_EVENT
	}
}
