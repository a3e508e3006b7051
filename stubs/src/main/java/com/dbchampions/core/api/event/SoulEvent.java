// Replacement for the core mod's API: posted on the Forge bus for soul actions.
package com.dbchampions.core.api.event;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public class SoulEvent extends Event {
	private final String action;
	private final UUID actor;
	private final String operation;

	public SoulEvent(String action, UUID actor, String operation) {
		this.action = action;
		this.actor = actor;
		this.operation = operation;
	}

	public String action() {
		return action;
	}

	public UUID actor() {
		return actor;
	}

	public String operation() {
		return operation;
	}
}
