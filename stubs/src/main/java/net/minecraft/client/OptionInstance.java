// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

/** One option value: kept as set. */
public class OptionInstance<T> {
	private final String key;
	private T value;

	public OptionInstance(String key, T value) {
		this.key = key;
		this.value = value;
	}

	public T m_231551_() {
		return value;
	}

	public T get() {
		return m_231551_();
	}

	public void m_231514_(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return key;
	}
}
