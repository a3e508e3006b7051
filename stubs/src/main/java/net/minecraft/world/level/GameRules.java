// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** The game rules: each key holds a boolean or an int; unset keys read their default. */
public class GameRules {
	public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true);
	public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);

	private final Map<Key<?>, BooleanValue> values = new HashMap<>();

	public <T extends BooleanValue> T m_46170_(Key<T> key) {
		@SuppressWarnings("unchecked")
		T v = (T) values.computeIfAbsent(key, k -> new BooleanValue(k.defaultValue));
		return v;
	}

	public boolean m_46207_(Key<BooleanValue> key) {
		return m_46170_(key).m_46223_();
	}

	public static final class Key<T> {
		final String id;
		final boolean defaultValue;

		public Key(String id, boolean defaultValue) {
			this.id = id;
			this.defaultValue = defaultValue;
		}

		@Override
		public String toString() {
			return id;
		}
	}

	public static class BooleanValue {
		private boolean value;

		public BooleanValue(boolean value) {
			this.value = value;
		}

		public boolean m_46223_() {
			return value;
		}

		public boolean get() {
			return m_46223_();
		}

	}
}
