// Replacement for the core mod's API: posted on the Forge bus when a base core changes.
package com.dbchampions.core.api.event;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public class BaseCoreEvent extends Event {
	private final UUID core;

	public BaseCoreEvent(String action, UUID core) {
		this.core = core;
	}

	public UUID core() {
		return core;
	}
}
