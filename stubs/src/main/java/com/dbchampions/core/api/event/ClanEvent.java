// Replacement for the core mod's API: posted on the Forge bus when a clan changes.
package com.dbchampions.core.api.event;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public class ClanEvent extends Event {
	private final UUID player;

	public ClanEvent(String action, UUID clan, UUID player) {
		this.player = player;
	}

	public UUID player() {
		return player;
	}
}
