// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.scores;

public class Score {
	private final Objective objective;
	private final String owner;
	private int count;

	public Score(Scoreboard scoreboard, Objective objective, String owner) {
		this.objective = objective;
		this.owner = owner;
	}

	public int m_83400_() {
		return count;
	}

	public String m_83405_() {
		return owner;
	}

}
