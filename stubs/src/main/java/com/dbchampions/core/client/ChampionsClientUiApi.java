// Replacement for the core mod's API: the client interface settings other mods read.
package com.dbchampions.core.client;

import com.dbchampions.core.client.ui.UiMotionStyle;

public final class ChampionsClientUiApi {
	private ChampionsClientUiApi() {
	}

	public static boolean reducedMotion() {
		return UiMotionStyle.reducedMotion();
	}
}
