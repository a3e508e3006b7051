// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.stats;

public class Stat<T> {
	private final StatType<T> type;
	private final T value;
	private final StatFormatter formatter;

	protected Stat(StatType<T> type, T value, StatFormatter formatter) {
		this.type = type;
		this.value = value;
		this.formatter = formatter;
	}

	public StatType<T> m_12859_() {
		return type;
	}

	public StatType<T> getType() {
		return m_12859_();
	}

	public T m_12867_() {
		return value;
	}

	public T getValue() {
		return m_12867_();
	}

	@Override
	public String toString() {
		return "Stat{name=" + type.name + ":" + value + ", formatter=" + formatter + "}";
	}
}
