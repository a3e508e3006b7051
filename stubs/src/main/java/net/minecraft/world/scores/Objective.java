// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class Objective {
	private final String name;
	private Component displayName;

	/**
	 * The scoreboard is ignored, and no criteria or render type is kept.
	 */
	public Objective(Scoreboard scoreboard, String name, Component displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String m_83320_() {
		return name;
	}

	public String getName() {
		return m_83320_();
	}

	public Component m_83322_() {
		return displayName;
	}

}
