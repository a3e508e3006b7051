package com.dragonminez.common.stats.character;

/** How the character is moving right now, as the server tracks it: whether it is air dashing. */
public class Movement {
	private boolean airDashing;

	public boolean isAirDashing() { return airDashing; }
}
