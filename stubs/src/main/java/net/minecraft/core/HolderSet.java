// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.List;

/** A fixed set of registry entries. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
	@SafeVarargs
	static <T> HolderSet<T> m_205809_(Holder<T>... holders) {
		List<Holder<T>> list = List.of(holders);
		return list::iterator;
	}
}
