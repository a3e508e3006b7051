// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** The values of a 16x16x16 section, read through a lookup by local position. */
public class PalettedContainer<T> {
	private final Lookup<T> lookup;

	public PalettedContainer(Lookup<T> lookup) {
		this.lookup = lookup;
	}

	public T m_63087_(int x, int y, int z) {
		return lookup.get(x & 15, y & 15, z & 15);
	}

	public T get(int x, int y, int z) {
		return m_63087_(x, y, z);
	}

	public boolean m_63109_(Predicate<T> predicate) {
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) if (predicate.test(lookup.get(x, y, z))) return true;
			}
		}
		return false;
	}

	@FunctionalInterface
	public interface Lookup<T> {
		T get(int x, int y, int z);
	}
}
