// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class StatType<T> implements Iterable<Stat<T>> {
	final String name;
	private final Map<T, Stat<T>> map = new IdentityHashMap<>();

	public StatType(String name) {
		this.name = name;
	}

	public Stat<T> m_12899_(T value, StatFormatter formatter) {
		synchronized (map) {
			return map.computeIfAbsent(value, v -> new Stat<>(this, v, formatter));
		}
	}

	public Stat<T> get(T value, StatFormatter formatter) {
		return m_12899_(value, formatter);
	}

	public Stat<T> m_12902_(T value) {
		return m_12899_(value, StatFormatter.f_12873_);
	}

	public Stat<T> get(T value) {
		return m_12902_(value);
	}

	@Override
	public Iterator<Stat<T>> iterator() {
		return map.values().iterator();
	}
}
