// Stand-in for the game (Minecraft): a registry with a default entry, handed out for an id it does not hold.
package net.minecraft.core;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> {
	private final ResourceLocation defaultKey;

	public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
		super(key);
		this.defaultKey = new ResourceLocation(defaultKey);
	}

	/** The entry of that id; the default entry for an id not held. */
	@Override
	public T m_7745_(@Nullable ResourceLocation id) {
		T value = super.m_7745_(id);
		return value == null ? super.m_7745_(defaultKey) : value;
	}

	/** The entry of that id, if held (no default here). */
	@Override
	public Optional<T> m_6612_(@Nullable ResourceLocation id) {
		return Optional.ofNullable(super.m_7745_(id));
	}
}
