// Replacement for the core mod's API: the core's HUD layers by id (plain stand-in: the core registers none here).
package com.dbchampions.core.client.hud;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HudManager {
	private static final Map<String, HudLayer> LAYERS = new LinkedHashMap<>();

	private HudManager() {
	}
}
