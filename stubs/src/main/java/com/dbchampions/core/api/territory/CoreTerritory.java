// Replacement for the core mod's API: a territory a resolver reports for a spot.
package com.dbchampions.core.api.territory;

import net.minecraft.network.chat.Component;

/** A territory with a denial message cannot be claimed by a base core. */
public record CoreTerritory(String key, Component label, Component denial) {
	public boolean claimable() {
		return denial == null;
	}
}
