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

	/** The entries of a tag. */
	final class Named<T> implements HolderSet<T> {
		private final List<Holder<T>> contents;

		public Named(List<Holder<T>> contents) {
			this.contents = List.copyOf(contents);
		}

		public int m_203632_() {
			return contents.size();
		}

		@Override
		public java.util.Iterator<Holder<T>> iterator() {
			return contents.iterator();
		}
	}
}
