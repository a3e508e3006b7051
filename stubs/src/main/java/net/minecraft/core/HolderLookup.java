// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {

	interface RegistryLookup<T> extends HolderLookup<T> {
	}
}
