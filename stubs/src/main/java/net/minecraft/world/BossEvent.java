// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
	private final UUID id;

	public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
		this.id = id;
	}

	/**
	 * This setter has an empty body, and so do the progress and colour setters below, while the
	 * darken setter only returns this; the game's boss event stores each value so its getters
	 * return it.
	 */
	public void m_6456_(Component name) {
	}

	public void m_142711_(float progress) {
	}

	public void m_6451_(BossBarColor color) {
	}

	public BossEvent m_7003_(boolean darken) {
		return this;
	}

	public enum BossBarColor {
		PINK("pink"),
		BLUE("blue"),
		RED("red"),
		GREEN("green"),
		YELLOW("yellow"),
		PURPLE("purple"),
		WHITE("white");

		private final String name;

		BossBarColor(String name) {
			this.name = name;
		}

	}

	public enum BossBarOverlay {
		PROGRESS("progress"),
		NOTCHED_6("notched_6"),
		NOTCHED_10("notched_10"),
		NOTCHED_12("notched_12"),
		NOTCHED_20("notched_20");

		private final String name;

		BossBarOverlay(String name) {
			this.name = name;
		}

	}
}
