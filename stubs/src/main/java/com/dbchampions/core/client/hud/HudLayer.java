// Replacement for the core mod's API: one layer of the core's HUD, a tree of interface nodes.
package com.dbchampions.core.client.hud;

import com.dbchampions.core.client.ui.UiNode;

public record HudLayer(String id, UiNode root) {
}
