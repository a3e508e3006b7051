// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface WritableRegistry<T> extends Registry<T> {
	Holder.Reference<T> m_255290_(ResourceKey<T> key, T value);

	default Holder.Reference<T> register(ResourceKey<T> key, T value) {
		return m_255290_(key, value);
	}

}
