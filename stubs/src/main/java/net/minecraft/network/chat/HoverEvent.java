// Stand-in for the game (Minecraft): what hovering over a piece of chat text shows.
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

public class HoverEvent {
	private final Action<?> action;
	private final Object value;

	public <T> HoverEvent(Action<T> action, T value) {
		this.action = action;
		this.value = value;
	}

	@Override
	public String toString() {
		return "HoverEvent{action=" + action + ", value=" + value + "}";
	}

	public static class Action<T> {
		public static final Action<Component> f_130831_ = new Action<>("show_text");

		private final String name;

		public Action(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "<action " + name + ">";
		}
	}
}
