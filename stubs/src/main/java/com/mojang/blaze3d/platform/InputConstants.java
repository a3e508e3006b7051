// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class InputConstants {
	public static final int PRESS = 1;
	public static final int RELEASE = 0;
	public static final int KEY_1 = 49;
	public static final int KEY_9 = 57;
	public static final int KEY_E = 69;
	public static final int KEY_Q = 81;
	public static final int KEY_SPACE = 32;
	public static final int KEY_TAB = 258;
	public static final int KEY_ENTER = 257;
	public static final int KEY_NUMPADENTER = 335;
	public static final int KEY_RIGHT = 262;
	public static final int KEY_LEFT = 263;
	public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);
	public static final Key UNKNOWN = f_84822_;
	private static final Set<Integer> DOWN = new HashSet<>();

	public static Key m_84827_(int keyCode, int scanCode) {
		return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
	}

	/**
	 * The key of that name: "key.keyboard." followed by a letter or digit, or one of escape, tab, enter, space,
	 * left.shift, left.control, left.alt; the unknown key for any other name.
	 */
	public static Key m_84851_(String name) {
		String prefix = "key.keyboard.";
		if (name == null || !name.startsWith(prefix)) return f_84822_;
		String rest = name.substring(prefix.length());
		if (rest.length() == 1 && Character.isLetterOrDigit(rest.charAt(0))) {
			return Type.KEYSYM.m_84895_(Character.toUpperCase(rest.charAt(0)));
		}
		int code = switch (rest) {
			case "escape" -> 256;
			case "tab" -> KEY_TAB;
			case "enter" -> KEY_ENTER;
			case "space" -> KEY_SPACE;
			case "left.shift" -> 340;
			case "left.control" -> 341;
			case "left.alt" -> 342;
			default -> -1;
		};
		return Type.KEYSYM.m_84895_(code);
	}

	/** Whether a key is held down in the given window: the state the host sets through {@link #setDown}. */
	public static boolean m_84830_(long window, int key) {
		return DOWN.contains(key);
	}

	public static void setDown(int key, boolean down) {
		if (down) {
			DOWN.add(key);
		} else {
			DOWN.remove(key);
		}
	}

	public enum Type {
		KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

		private final Map<Integer, Key> keys = new HashMap<>();
		private final String prefix;

		Type(String prefix) {
			this.prefix = prefix;
		}

		public Key m_84895_(int value) {
			return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v));
		}

	}

	public static final class Key {
		private final String name;
		private final Type type;
		private final int value;

		Key(String name, Type type, int value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public int m_84873_() {
			return value;
		}

		public Type m_84868_() {
			return type;
		}

		public String m_84874_() {
			return name;
		}

		public String getName() {
			return name;
		}

		public Component m_84875_() {
			return Component.m_237113_(name);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
