// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
	SURVIVAL(0, "survival"),
	CREATIVE(1, "creative"),
	ADVENTURE(2, "adventure"),
	SPECTATOR(3, "spectator");

	private final int id;
	private final String name;

	GameType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int m_46392_() {
		return id;
	}

	public int getId() {
		return m_46392_();
	}

	public String m_46405_() {
		return name;
	}

	public String getName() {
		return m_46405_();
	}

	@Override
	public String m_7912_() {
		return name;
	}

	public boolean m_46407_() {
		return this == ADVENTURE || this == SPECTATOR;
	}

	public boolean m_46408_() {
		return this == CREATIVE;
	}

	public boolean m_46410_() {
		return this == SURVIVAL || this == ADVENTURE;
	}

	public static GameType m_46393_(int id) {
		return m_46395_(id, SURVIVAL);
	}

	public static GameType m_46395_(int id, GameType fallback) {
		for (GameType t : values()) if (t.id == id) return t;
		return fallback;
	}

}
