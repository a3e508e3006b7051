// Replacement for the core mod's API: screen areas other mods reserve on the core's HUD (plain stand-in).
package com.dbchampions.core.client.hud;

/** The core's HUD planner, which holds the reservations, is not part of this replacement: nothing is reserved. */
public final class HudLayout {
	private HudLayout() {
	}

	public static void clearExternal(String owner) {
	}
}
