// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
	Stream<Holder.Reference<T>> m_214062_();

	default Stream<ResourceKey<T>> m_214030_() {
		return m_214062_().map(Holder.Reference::m_205785_);
	}

	interface RegistryLookup<T> extends HolderLookup<T> {
		ResourceKey<? extends Registry<? extends T>> m_254879_();
	}
}
