/*
 * Immutable Forge event reporting an instance lifecycle change as one of the Type constants. It
 * comes with a ChampionsInstanceSnapshot, the acting UUID and a free-form cause string. Fields are
 * stored as passed with no null checks, and the event cannot be canceled.
 */
package com.dragonminez.champions.api.event;

import com.dragonminez.champions.api.instance.ChampionsInstanceSnapshot;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public final class ChampionsInstanceEvent extends Event {
	private final Type type;
	private final ChampionsInstanceSnapshot snapshot;
	private final UUID actor;
	private final String cause;

	public ChampionsInstanceEvent(Type type, ChampionsInstanceSnapshot snapshot, UUID actor, String cause) {
		this.type = type;
		this.snapshot = snapshot;
		this.actor = actor;
		this.cause = cause;
	}

	public Type type() {
		return type;
	}

	public ChampionsInstanceSnapshot snapshot() {
		return snapshot;
	}

	public UUID actor() {
		return actor;
	}

	public String cause() {
		return cause;
	}

	public enum Type {
		CREATED,
		MEMBERSHIP_CHANGED,
		ENTITY_BOUND,
		ENTITY_UNBOUND,
		DESTROYED
	}
}
