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

	@Override
	public String toString() {
		return "Stat{name=" + type.name + ":" + value + ", formatter=" + formatter + "}";
	}
}
