// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.data.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** What data generation hands a bootstrap method: a registry being filled. */
public interface BootstapContext<T> {
	Holder.Reference<T> m_255272_(ResourceKey<T> key, T value);
}
